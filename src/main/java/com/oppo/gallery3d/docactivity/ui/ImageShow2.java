/*
 * A custom View that shows the loaded bitmap with pinch zoom, pan and double-tap zoom. All three
 * are held by a PositionController, whose zeroX, zeroY and scale map bitmap pixels to the screen.
 * When an enabled LandMarks is attached, its markers are drawn over the image. A long press on a
 * marker starts a drag mode in which a FacePointCarrier follows the finger and a circular
 * magnifier shows the bitmap around it. Every touch goes to the gesture and scale detectors first,
 * then to the carrier in drag mode; the first non-move event ends the drag.
 */
package com.oppo.gallery3d.docactivity.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.docactivity.data.ImageLoader2;
import android.view.ScaleGestureDetector;

public class ImageShow2 extends View implements ImageLoader2.Listener {
	private static final String TAG = "ImageShow2";
	
	private Context mContext = null;

	private LandMarks mLandMarks;
	private FacePointCarrier mFacePointCarrier;
	private ImageLoader2 mLoader;
	private Bitmap mCurrentBitmap;
	private PositionController mPositionController;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private final Bitmap mPointBitmap;
	private final Bitmap mCircleBitmap;
	private boolean mLandMarksMode;
	private final Thread mUiThread;
	private final Vibrator mVibrator;
	private Path mCirclePath;
	private int mCircleRadius;
	private Rect mSrcRect;
	private float mFingerX;
	private float mFingerY;

	public ImageShow2(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
        
        // drawHint clips to a circular Path, and a software layer supports clipPath regardless of
        // hardware-acceleration limits.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mPointBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_point_tag);
		mCircleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc_circle);

		// Stored so the controller's invalidate callback can tell whether it runs on the thread
		// that built the view.
		mUiThread = Thread.currentThread();

		mPositionController = new PositionController(new PositionController.Listener() {

			@Override
			public void invalidate() {
				// View.invalidate must run on the UI thread, so calls from any other thread are
				// queued with postInvalidate.
				if (Thread.currentThread() != mUiThread) {
					postInvalidate();
				}
				else {
					ImageShow2.this.invalidate();
				}
			}
		});

		mGestureDetector = new GestureDetector(context, new MyGestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
	}

	/**
	 * Only the bitmap is taken here. mSrcRect stays null and the controller gets no image size
	 * until onImageChange runs. A null source rect makes drawBitmap use the whole bitmap.
	 */
	public void setImageLoader(final ImageLoader2 loader) {
		mLoader = loader;
		if (mLoader != null) {
			mCurrentBitmap = mLoader.getSourceBitmap();
		}
	}

	
	/**
	 * Gives the landmarks the same marker bitmap and controller the view uses, so their screen
	 * mapping matches the drawn image.
	 */
	public void setLandMarks(final LandMarks landMarks) {
		
		mLandMarks = landMarks;
		
		if(mLandMarks != null) {
			
			mLandMarks.setPointBitmap(mPointBitmap);
			mLandMarks.setPositionController(mPositionController);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		if (mCurrentBitmap != null) {
			
			canvas.save();
			float scale = mPositionController.getImageScale();

			float zeroX = mPositionController.getZeroX();
			float zeroY = mPositionController.getZeroY();

			// Destination is the bitmap scaled and offset by the controller. For example, a
			// 2000x1000 bitmap at scale 0.5 with zero at (40,100) fills (40,100)-(1040,600).
			RectF dst = new RectF(zeroX, 
								  zeroY, 
									(scale * mCurrentBitmap.getWidth()) + zeroX, 
									(scale * mCurrentBitmap.getHeight()) + zeroY
								  );
			
			canvas.drawBitmap(mCurrentBitmap, mSrcRect, dst, null);
			
			canvas.restore();
			
			// Drawing order puts landmarks over the image and the dragged marker and magnifier
			// over everything.
			if(mLandMarks != null && mLandMarks.getEnable()) {
				mLandMarks.onDraw(canvas);
			}

			if(mLandMarksMode && mFacePointCarrier != null) {
				mFacePointCarrier.onDraw(canvas);
				drawHint(canvas);
			}
		}
	}

	/**
	 * Draws a magnifier: a circle near the finger shows the bitmap around the dragged point at the
	 * controller's maximum scale. The clip path is built once, with a radius 10 px inside half the
	 * ring bitmap's width.
	 */
	private void drawHint(Canvas canvas) {
		
		if (mCirclePath == null) {
			
			mCircleRadius = mCircleBitmap.getWidth() / 2 - 10;
			mCirclePath = new Path();
			mCirclePath.addCircle(0, 0, mCircleRadius, Path.Direction.CW);
			mCirclePath.close();
		}
		
		// The circle goes one diameter above the finger when there is room, otherwise at the
		// finger. With radius 100, fingerY 500 gives top 300, but fingerY 150 gives top 150.
		final int top = (mFingerY - mCircleRadius * 2 > 0) ? (int) (mFingerY - mCircleRadius * 2) : (int) mFingerY;
		// The circle is centred on the finger horizontally and pinned to either edge. With width
		// 1080 and radius 100, fingerX 1050 gives left 880 and fingerX 50 gives left 0.
		final int left = (mFingerX + mCircleRadius > getWidth()) ? getWidth() - (mCircleRadius * 2) : (mFingerX - mCircleRadius < 0 ? 0 : (int) (mFingerX - mCircleRadius));
		final Point circleCenter = mFacePointCarrier.getBitmapPoint();
		final Rect dst = new Rect(left, top, left + mCircleRadius * 2, top + mCircleRadius * 2);

		// The source half-size is the destination half-size divided by the max scale. A 200 px
		// circle at max scale 4 samples 25 bitmap px each way, a 50 px area enlarged to 200.
		final int halfWidth = (int) (dst.width() / (2 * mPositionController.getMaxScale()));
		final int halfHeight = (int) (dst.height() / (2 * mPositionController.getMaxScale()));
		final Rect src = new Rect(circleCenter.x - halfWidth, circleCenter.y - halfHeight, circleCenter.x + halfWidth, circleCenter.y + halfHeight);

		// The path is centred at the origin, so the canvas is moved to the circle's centre for the
		// clip and moved back before drawing.
		canvas.translate(dst.centerX(), dst.centerY());
		canvas.clipPath(mCirclePath);
		canvas.translate(-dst.centerX(), -dst.centerY());
		canvas.drawBitmap(mCurrentBitmap, src, dst, null);
		canvas.drawBitmap(mPointBitmap, dst.centerX() - mPointBitmap.getWidth() / 2, dst.centerY() - mPointBitmap.getHeight() / 2, null);
		canvas.drawBitmap(mCircleBitmap, dst.centerX() - mCircleBitmap.getWidth() / 2, dst.centerY() - mCircleBitmap.getHeight() / 2 + 3, null);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Sizes are pushed to the controller only when the layout bounds change.
		if (changed) {
			mPositionController.updateViewSize(getWidth(), getHeight());
		}
	}

	/**
	 * Refreshes the bitmap, the full-image source rect and the controller's image size. It redraws
	 * even when the loader now returns null.
	 */
	@Override
	public void onImageChange() {
		if (mLoader != null) {
			mCurrentBitmap = mLoader.getSourceBitmap();
			if (mCurrentBitmap != null)
			{
				mSrcRect = new Rect(0,0,mCurrentBitmap.getWidth(),mCurrentBitmap.getHeight());
				mPositionController.updateImageSize(mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
			}
			invalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
		mGestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		
		if (mLandMarksMode) {

			mFingerX = event.getX();
			mFingerY = event.getY();
			
			// Any action other than a move, such as up or cancel, ends the drag and commits the
			// point's new position through leave.
			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				mLandMarksMode = false;
				mFacePointCarrier.leave();
			}
			else {
				mFacePointCarrier.move(event.getX(), event.getY());
			}
			invalidate();
		}
		
		return true;
	}

	private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			mPositionController.beginScale(detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			mPositionController.scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
			mPositionController.endScale();
		}
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			mPositionController.getBitmapCoordinates(e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			Log.d(TAG, "onDoubleTap");
			// Double tap toggles: from full view it zooms to twice the current scale at the tap,
			// otherwise it returns to full view.
			if (mPositionController.isInFullView()) {
				mPositionController.zoomIn(e.getX(), e.getY(), mPositionController.getImageScale() * 2);
			}
			else {
				mPositionController.resetToFullView();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			
			if (mLandMarksMode) {
				// Distances are negated to get finger movement, then offset by 0.5 and truncated
				// toward zero. For example, -3.6 becomes 4 and 2.4 becomes -1.
				mFacePointCarrier.scroll((int) (-distanceX + 0.5f), (int) (-distanceY + 0.5f));
				invalidate();
			}
			else {
				mPositionController.scroll((int) (-distanceX + 0.5f), (int) (-distanceY + 0.5f));
			}
			return true;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			
			// A second long press during a drag is ignored.
			if (mLandMarksMode) {
				return;
			}
			
			if (mLandMarks != null && mLandMarks.getEnable()) {
				
				// Hit-testing also sets the highlighted group inside LandMarks. The carrier is
				// created on the first hit and reused afterwards.
				FacePoint facePoint = mLandMarks.findFacePoint(e.getX(), e.getY());
				if (facePoint != null) {
					
					mVibrator.vibrate(100);
					
					if (mFacePointCarrier == null) {
						mFacePointCarrier = new FacePointCarrier(mPositionController, mLandMarks, mPointBitmap);
					}

					// Seeds the finger position so the magnifier is placed correctly before the
					// first move event.
					mFingerX = e.getX();
					mFingerY = e.getY();
					
					mFacePointCarrier.setStart(facePoint, e.getX(), e.getY());
					
					mLandMarksMode = true;
					invalidate();
				}
			}
		}
	}
	
	
	public void resetToFullView() {
		mPositionController.resetToFullView();
	}
}
