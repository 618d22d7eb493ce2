/*
 * Carries one detected face: its rectangle, eye and mouth points, feature flags, 250 landmark
 * points and its own beautify configuration. Sfb.getFaceByIndex hands a new instance to native
 * code to fill. The getters return the live objects, not copies.
 */
package com.oppo.gallery3d.docactivity.beautify;

import com.oppo.gallery3d.docactivity.image.PointI;
import com.oppo.gallery3d.docactivity.image.Rect;

public class SfbFace {
	private static final String TAG = "SfbFace";
	private int id;
	private Rect rcFace = new Rect();
	private PointI ptLeftEye = new PointI();
	private PointI ptRightEye = new PointI();
	private PointI ptMouth = new PointI();
	private int faceFeatures;
	/**
	 * The constructor fills every slot. setLandMarks swaps in the caller's array without copying
	 * it or checking its length.
	 */
	public PointI[] landmarks = new PointI[250];
	private SfbConfiguration sfbConfiguration;
	public SfbFace() {
		for (int i = 0; i < landmarks.length; i++) {
			landmarks[i] = new PointI();
		}
		sfbConfiguration = new SfbConfiguration();
	}

	public int getId() { return this.id; }

	public Rect getFaceRectangle() { return this.rcFace; }

	public PointI getLeftEye() {return this.ptLeftEye; }

	public PointI getRightEye() { return this.ptRightEye; }

	public PointI getMouth() { return this.ptMouth; }

	public int getFaceFeatures() { return this.faceFeatures; }

	public PointI[] getLandmarks() { return this.landmarks; }

	public void setLandMarks(PointI[] landMarks){
		this.landmarks = landMarks;
	}

	public SfbConfiguration getBeautifyConfiguration() { return this.sfbConfiguration; }
}
