/*
 * Holds editable copies of a face's eye and mouth landmarks. The constructor copies three index
 * ranges of the shared PointI array into FacePoint lists, and drags change only those copies.
 * While enabled, onDraw paints each visible point and outlines the highlighted group, mapping
 * bitmap to screen as zero plus coordinate times scale. apply(true) writes the copies into the
 * shared array; apply(false) reloads them from it, discarding edits. setPointBitmap and
 * setPositionController must be called before drawing, hit tests or enable toggles.
 */
package com.oppo.gallery3d.docactivity.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.oppo.gallery3d.docactivity.image.PointI;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;

public class LandMarks {

	private static final String TAG = "LandMarks";
	private ArrayList<FacePoint> mLeftEye;
	private ArrayList<FacePoint> mRightEye;
	private ArrayList<FacePoint> mMouth;
	private ArrayList<FacePoint> mHighlight;

	private final PointI[] mFullPointIs;

	private Bitmap mPointBitmap;

	private PositionController mPositionController;

	/**
	 * Stays false until startFbAdjust runs. ImageShow2 draws and hit-tests landmarks only while it
	 * is true.
	 */
	private boolean mEnable = false;

	private boolean mIsChange;

	/**
	 * The array must hold at least 44 entries, since the mouth range reaches index 43.
	 */
	public LandMarks(final PointI[] pointIs) {
		mFullPointIs = pointIs;
		init();
	}

	private void init() {
		mLeftEye = new ArrayList<FacePoint>();
		mRightEye = new ArrayList<FacePoint>();
		mMouth = new ArrayList<FacePoint>();

		initFaceDetail(mLeftEye, FacePoint.TYPE_LEFT_EYE, FacePoint.LEFT_EYE_START_INDEX, FacePoint.LEFT_EYE_END_INDEX);
		initFaceDetail(mRightEye, FacePoint.TYPE_RIGHT_EYE, FacePoint.RIGHT_EYE_START_INDEX, FacePoint.RIGHT_EYE_END_INDEX);
		initFaceDetail(mMouth, FacePoint.TYPE_MOUTH, FacePoint.MOUTH_EYE_START_INDEX, FacePoint.MOUTH_EYE_END_INDEX);
	}

	public void endFbAdjust()
	{
		mEnable = false;
		mPositionController.invalidate();
	}

	/**
	 * Each adjustment session starts with no changes recorded and no group highlighted.
	 */
	public void startFbAdjust()
	{
		mEnable = true;
		mIsChange = false;
		mHighlight = null;
		mPositionController.invalidate();
	}

	public void notifyPointChange() {
		mIsChange = true;
	}

	public boolean isChange() {
		return mIsChange;
	}

	public boolean getEnable() {
		return mEnable;
	}

	private void initFaceDetail(final ArrayList<FacePoint> eyes, final int type, final int startIndex, final int endIndex) {
		
		Debugger.d(TAG, "initFaceDetail:*******");
		
		for (int i = startIndex; i <= endIndex; i++) {
			
			// Each point gets its own Point copy, so dragging leaves the shared array untouched
			// until apply.
			Point point = new Point(mFullPointIs[i].x, mFullPointIs[i].y);
			eyes.add(new FacePoint(type, i, point));
			
			Debugger.d(TAG, "initFaceDetail: point["+ i +"] = " + point);
		}
		
		Debugger.d(TAG, "initFaceDetail:*******");
	}

	public void onDraw(final Canvas canvas) {
		
		// The outline is drawn first so the point markers sit on top of its lines.
		if (mHighlight != null) {
			drawHighlight(canvas, mHighlight);
		}
		
		drawFaceDetail(canvas, mLeftEye);
		drawFaceDetail(canvas, mRightEye);
		drawFaceDetail(canvas, mMouth);
	}

	private void drawHighlight(final Canvas canvas, final ArrayList<FacePoint> facePoints) {
		
		if(facePoints != null && mPositionController != null && mPointBitmap != null) {
			
			final int pointSize 				= facePoints.size();
			
			final float zeroX 					= mPositionController.getZeroX();
			final float zeroY 					= mPositionController.getZeroY();
			final float scale 					= mPositionController.getImageScale();
			final Paint p						= new Paint();
			
			p.setColor(0xff0ec78b);
			canvas.save();
			
			for (int i = 0; i < pointSize; i++) {
				final FacePoint item1 	= facePoints.get(i);
				final float x1 			= zeroX + item1.point.x * scale;
				final float y1 			= zeroY + item1.point.y * scale;

				// The last point connects back to the first, closing the loop. Six eye points give
				// six segments.
				final int second 		= (i != pointSize - 1) ? i + 1 : 0;
				final FacePoint item2 	= facePoints.get(second);
				final float x2 			= zeroX + item2.point.x * scale;
				final float y2 			= zeroY + item2.point.y * scale;
				
				canvas.drawLine(x1, y1, x2, y2, p);
			}
			canvas.restore();
		}
	}

	private void drawFaceDetail(final Canvas canvas, final ArrayList<FacePoint> facePoints) {
		if(facePoints != null && mPositionController != null && mPointBitmap != null) {
			
			final int halfWidth 				= mPointBitmap.getWidth() / 2;
			final int halfHeight 				= mPointBitmap.getHeight() / 2;
			final int pointSize 				= facePoints.size();
			
			final float zeroX 					= mPositionController.getZeroX();
			final float zeroY 					= mPositionController.getZeroY();
			final float scale 					= mPositionController.getImageScale();
			// Points whose marker would be wholly off the canvas are skipped. The half-marker
			// margin still lets partly visible markers draw.
			final RectF expandRect 				= new RectF(-halfWidth, -halfHeight, canvas.getWidth() + halfWidth, canvas.getHeight() + halfHeight);
			
			canvas.save();
			
			for (int i = 0; i < pointSize; i++) {
				final FacePoint item		= facePoints.get(i);
				
				// A point being dragged is hidden here because the carrier draws it.
				if (item.drawable)
				{
					final float x 			= zeroX + item.point.x * scale;
					final float y 			= zeroY + item.point.y * scale;
					
					if (expandRect.contains(x, y)) 
					{
						canvas.drawBitmap(mPointBitmap, x - halfWidth, y - halfHeight, null);
					}
				}
			}
			canvas.restore();
		}
	}

	public void setPositionController(final PositionController positionController) {
		mPositionController = positionController;
	}

	/**
	 * Searches the left eye, right eye and mouth in that order; the first hit wins and becomes the
	 * highlight. A miss returns null and keeps the current highlight.
	 */
	public FacePoint findFacePoint(final float x, final float y) {

		FacePoint touchPoint = null;

		if ((touchPoint = findFacePoint(mLeftEye, x, y)) != null) {
			mHighlight = mLeftEye;
		}
		else if ((touchPoint = findFacePoint(mRightEye, x, y)) != null) {
			mHighlight = mRightEye;
		}		
		else if ((touchPoint = findFacePoint(mMouth, x, y)) != null) {
			mHighlight = mMouth;
		}
		return touchPoint;
	}

	private FacePoint findFacePoint(final ArrayList<FacePoint> faceDetail, final float x, final float y) {
		
		// The full marker size is used as a half-extent, so a 40 px marker gives an 80x80 touch
		// box around the finger.
		final int halfWidth 				= mPointBitmap.getWidth();		// double for touch
		final int halfHeight 				= mPointBitmap.getHeight();		// double for touch
		final int pointSize 				= faceDetail.size();
	
		final float zeroX 					= mPositionController.getZeroX();
		final float zeroY 					= mPositionController.getZeroY();
		final float scale 					= mPositionController.getImageScale();
		final RectF touchRect 				= new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);

		// Returns the first point in list order inside the box, not the nearest one.
		for (int i = 0; i < pointSize; i++) {
			final FacePoint item			= faceDetail.get(i);
			final float itemX 				= zeroX + item.point.x * scale;
			final float itemY 				= zeroY + item.point.y * scale;
			
			if (touchRect.contains(itemX, itemY)) 
			{
				return item;
			}
		}
		
		return null;
	}

	public void setPointBitmap(final Bitmap pointBitmap) {
		mPointBitmap = pointBitmap;
	}

	public PointI[] getPointIs() {
		return mFullPointIs;
	}

	/**
	 * Writes into the existing PointI objects, so any holder of the shared array sees the new
	 * values.
	 */
	private void copyNewLandMarks(final ArrayList<FacePoint> facePoints) {
		for (int i = 0; i < facePoints.size(); i++) {
			FacePoint item = facePoints.get(i);
			mFullPointIs[item.index].x = item.point.x;
			mFullPointIs[item.index].y = item.point.y;
		}
	}

	public void apply(final boolean changed) {
		if (changed) {
			copyNewLandMarks(mLeftEye);
			copyNewLandMarks(mRightEye);
			copyNewLandMarks(mMouth);
		}
		else {
			resetFaceDetail(mLeftEye, FacePoint.LEFT_EYE_START_INDEX, FacePoint.LEFT_EYE_END_INDEX);
			resetFaceDetail(mRightEye, FacePoint.RIGHT_EYE_START_INDEX, FacePoint.RIGHT_EYE_END_INDEX);
			resetFaceDetail(mMouth, FacePoint.MOUTH_EYE_START_INDEX, FacePoint.MOUTH_EYE_END_INDEX);
		}
	}

	private void resetFaceDetail(final ArrayList<FacePoint> faceDetail, final int startIndex, final int endIndex) {
		// j walks the list from 0 while i walks the array range, which relies on the list being
		// built from that same range.
		for (int i = startIndex, j = 0; i <= endIndex; i++, j++) {
			FacePoint item = faceDetail.get(j);
			if (item != null) {
				item.point.x = mFullPointIs[i].x;
				item.point.y = mFullPointIs[i].y;
			}
		}
	}

	public void setHighlightType(final int faceType) {
		findHighlight(faceType);
		mPositionController.invalidate();
	}

	/**
	 * Any unknown type clears the highlight, and then nothing is recentred.
	 */
	private void findHighlight(final int faceType) {
		
		switch (faceType) {
			case FacePoint.TYPE_LEFT_EYE: {
				mHighlight = mLeftEye;
			}
			break;
			case FacePoint.TYPE_RIGHT_EYE: {
				mHighlight = mRightEye;
			}
			break;
			case FacePoint.TYPE_MOUTH: {
				mHighlight = mMouth;
			}
			break;
			default: {
				mHighlight = null;
			}
			break;
		}

		if(mHighlight != null) {
			FacePoint item = mHighlight.get(0);
			int minX = item.point.x;
			int maxX = item.point.x;
			int minY = item.point.y;
			int maxY = item.point.y;
			for (int i = 1; i < mHighlight.size(); i++) {
				item = mHighlight.get(i);
				minX = Math.min(minX, item.point.x);
				minY = Math.min(minY, item.point.y);
				maxX = Math.max(maxX, item.point.x);
				maxY = Math.max(maxY, item.point.y);
			}
			// Centres on the bounding box of the group: x from 100 to 160 gives 130.
			int centreX = minX + (maxX - minX) / 2;
			int centreY = minY + (maxY - minY) / 2;
			mPositionController.moveToBitmapPoint(centreX, centreY);
		}
	}
}
