/*
 * Drags one FacePoint on screen while a landmark is being edited. setStart must be called first:
 * it hides the point, converts the point's bitmap position to screen coordinates through
 * PositionController, and records the touch. move and scroll then shift that screen position, and
 * onDraw paints the marker centred on it. leave maps the position back to bitmap pixels, writes it
 * into the point, flags LandMarks if the point moved, and shows the point again.
 */
package com.oppo.gallery3d.docactivity.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.oppo.gallery3d.util.Debugger;

public class FacePointCarrier {
	
	private static final String TAG = "FacePointCarrier";
	private FacePoint mFacePoint;
	private final LandMarks mLandMarks;
	private final PositionController mPositionController;
	
	private final Bitmap mPointBitmap;

	private float mCurrentX;
	private float mCurrentY;

	private float mLastX;
	private float mLastY;
	private int mHalfPointWidth;
	private int mHalfPointHeight;

	public FacePointCarrier(final PositionController positionController, final LandMarks landMarks, final Bitmap pointBitmap) {
		mPositionController = positionController;
		mLandMarks = landMarks;
		mPointBitmap = pointBitmap;
		// Half sizes centre the marker on the current position. For example, a 40x40 marker is
		// drawn 20 px up and 20 px left of it.
		mHalfPointWidth = mPointBitmap.getWidth() / 2;
		mHalfPointHeight = mPointBitmap.getHeight() / 2;
	}

	public void scroll(final int dx, final int dy) {
		mCurrentX += dx;
		mCurrentY += dy;
		
		Debugger.d(TAG, "scroll: dx,y = " + dx + "," + dy + ", mCurrentX,Y = " + mCurrentX + "," + mCurrentY );
	}

	public void onDraw(final Canvas canvas) {
		canvas.save();
		canvas.drawBitmap(mPointBitmap, mCurrentX - mHalfPointWidth, mCurrentY - mHalfPointHeight, null);
		canvas.restore();
	}

	public void setStart(final FacePoint facePoint, final float touchX, final float touchY) {
		mFacePoint = facePoint;
		mFacePoint.drawable = false;
		final Point startPoint = mPositionController.getScreenCoordinates(mFacePoint.point.x, mFacePoint.point.y);
		mCurrentX = startPoint.x;
		mCurrentY = startPoint.y;
		mLastX = touchX;
		mLastY = touchY;
	}

	public void move(final float touchX, final float touchY) {
		// Only the finger's movement since the last event is added, so the marker keeps its
		// starting offset from the finger instead of jumping under it.
		mCurrentX += touchX - mLastX;
		mCurrentY += touchY - mLastY;
		mLastX = touchX;
		mLastY = touchY;
	}

	public void leave() {
		final Point point = mPositionController.getBitmapCoordinates(mCurrentX, mCurrentY);
		// The change flag is raised only when the rounded bitmap position differs. A drag that
		// ends on the same pixel leaves LandMarks unchanged.
		if (mFacePoint.point.x != point.x || mFacePoint.point.y != point.y) {
			mLandMarks.notifyPointChange();
		}
		mFacePoint.point.x = point.x;
		mFacePoint.point.y = point.y;
		mFacePoint.drawable = true;
	}

	public Point getBitmapPoint() {
		return mPositionController.getBitmapCoordinates(mCurrentX, mCurrentY);
	}
}
