/*
 * One editable face landmark: its slot in the full landmark array, its position in bitmap pixels,
 * and a drawable flag that hides it while it is being dragged. The index constants are inclusive
 * ranges in that array, so the left eye covers 12..17, which is six points.
 */
package com.oppo.gallery3d.docactivity.ui;

import android.graphics.Point;

public class FacePoint {

	private static final String TAG = "FacePoint";
	
	public static final int LEFT_EYE_START_INDEX 	= 12;
	public static final int LEFT_EYE_END_INDEX 		= 17;

	/**
	 * The right eye starts right after the left eye ends, so it covers 18..23.
	 */
	public static final int RIGHT_EYE_START_INDEX 	= LEFT_EYE_END_INDEX + 1;
	public static final int RIGHT_EYE_END_INDEX	 	= 23;

	public static final int MOUTH_EYE_START_INDEX 	= 32;
	public static final int MOUTH_EYE_END_INDEX	 	= 43;
	
	public static final int TYPE_UNKNOWN 			= -1;
	public static final int TYPE_LEFT_EYE 			= 0;
	public static final int TYPE_RIGHT_EYE 			= 1;
	public static final int TYPE_MOUTH	 			= 2;
	private final int type;

	public final int index;
	public final Point point;

	public boolean drawable = true;

	public FacePoint(final int type, final int index, final Point point) {
		this.type = type;
		this.index = index;
		this.point = point;
	}
}
