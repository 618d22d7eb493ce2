/*
 * A view that shows photos stacked over a background bitmap. One finger drags the touched photo,
 * and two fingers rotate and zoom it. A touch-down picks the topmost photo under the finger and
 * moves it to the end of photoList, which onDraw paints in order, so that photo ends up on top.
 * Move events apply incremental deltas and report changes through OnChangedListener. getOutBitmap
 * renders the result, redrawing each photo at a larger scale when the application ratio is above
 * 1.
 */
package com.oppo.jigsaw.togetherfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.jigsaw.forActivity.MyBitmapApplication;

import java.util.ArrayList;

public class OperateView extends View {
	private static final String TAG = "OperateView";
	private Bitmap backgroundBitmap; // Base paper
	private ArrayList<SinglePhoto> photoList; // All pictures
	public final static int DRAWING = 0;
	public final static int DRAWOVER = 1;
	private int curPhotoIndex = -1;  // Index of the picture selected by the user
	private SinglePhoto curPhoto; // Picture selected by the user
	/**
	 * Set to DRAWING while onDraw paints the photos and back to DRAWOVER when it ends.
	 */
	int drawPhotoState = DRAWOVER;
    private boolean isChanged = false;

	public OperateView(Context context) {
		super(context);
	}

	private OnChangedListener mOnChangedListener;
	public static interface OnChangedListener {
		void OnViewChanged();
	}

	public void setChangedListener(OnChangedListener onChanged) {
		mOnChangedListener = onChanged;
	}

	public OperateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawPhotoState = DRAWOVER;
		photoList = new ArrayList<SinglePhoto>();
	}

	/**
	 * Sets the photos and limits each to this view's visible range.
	 */
	public void setPhoto(ArrayList<SinglePhoto> l) {
		photoList = l;
		// getWidth and getHeight return 0 until the view has been laid out, so the range passed to
		// each photo is meaningful only after layout.
		for (SinglePhoto singlePhoto : photoList) {
			singlePhoto.setVisibleRange(getWidth(), getHeight());
		}
		invalidate();
	}

	/**
	 * Sets the base paper as the view background.
	 */
	public void setBasePaper(Bitmap tmp) {
		backgroundBitmap = tmp;
		super.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (photoList == null || photoList.size() == 0)
			return;
		
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		canvas.save();
		for (int i = 0; i < photoList.size(); i++) {
			drawPhotoState = DRAWING;
			photoList.get(i).drawCanvas(canvas);
		}
		canvas.restore();
		drawPhotoState = DRAWOVER;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (backgroundBitmap == null) {
			setMeasuredDimension(widthSize, heightSize);
			return;
		}

		// Scales the background to fit inside the available size while keeping its aspect ratio:
		// with 1080x1500 available and a 720x1280 background, px=1.5 and py≈1.17, so the height is
		// 1500 and the width is 720*1.171875 truncated to 843.
		float px = (float) widthSize * 1.0f / (float) backgroundBitmap.getWidth();
		float py = (float) heightSize * 1.0f / (float) backgroundBitmap.getHeight();
		int height;
		int width;
		if (px <= py) {
			width = widthSize;
			height = (int) ((float) backgroundBitmap.getHeight() * px);
		} else {
			height = heightSize;
			width = (int) ((float) backgroundBitmap.getWidth() * py);
		}
		setMeasuredDimension(width, height);
	}

	int rawX = 0;
	int rawY = 0;
	int curX = 0;
	int curY = 0;
	int dx = 0;
	int dy = 0;
	float disX1;
	float disY1;
	float disX2;
	float disY2;
	boolean isMultiEnd = false;
	boolean isSinglePoint = true;
	
	int pointDis=0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		final int pointerCount = event.getPointerCount();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Records the start point for the first move delta. Touching empty space sets curPhoto
			// to null and curPhotoIndex to -1, so later gestures change no photo.
			rawX = x;
			rawY = y;
			curPhoto = pickPhoto(x, y);
			bringCurPhotoToTop();
			isMultiEnd=false;
			isSinglePoint = true; // Single finger
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_POINTER_DOWN: // Second finger pressed
			pointDis=spacing(event);   // Distance between the two fingers
			// The vector from finger 1 to finger 0 at this moment is the reference for the first
			// rotate and zoom step.
			disX1=event.getX(0)-event.getX(1);
			disY1=event.getY(0)-event.getY(1);
			isSinglePoint = false;
			break;
		case MotionEvent.ACTION_POINTER_UP://Multi-touch end
				if (curPhoto != null) {
					invalidate();
				}
			break;
		case MotionEvent.ACTION_MOVE:
			// isSinglePoint stays false after a second finger lifts and is reset only at the next
			// ACTION_DOWN, so a finger left on the screen after a pinch does not move the photo.
			if (pointerCount == 1&&isSinglePoint) {  // Single finger: move
				curX = (int) event.getX();
				curY = (int) event.getY();
				dx = curX - rawX;
				dy = curY - rawY;
				if (dx == 0 && dy == 0) {
		            isChanged = false;
				} else {
		            isChanged = true;
				}
				if (isChanged) {
				    updateSaveButtonUI();
				}
				movePhoto(dx, dy);
				invalidate();
				
				// The base point is reset to the current position, so each move applies only the
				// distance since the previous event.
				rawX = (int) event.getX();
				rawY = (int) event.getY();
			}else if(pointerCount == 2&&!isSinglePoint){ // Multi-touch: rotate and zoom
				disX2 = event.getX(0) - event.getX(1);
				disY2 = event.getY(0) - event.getY(1);
				if (disX2 == 0 && disY2 == 0) {
		            isChanged = false;
				} else {
		            isChanged = true;
				}
				
				if (isChanged) {
					if(curPhoto == null) {
					} else {
				    updateSaveButtonUI();
					}
				}
				if (curPhoto != null) {
					rotateAndZoom(disX1, disY1, disX2, disY2);
					invalidate();
				}
				// The current vector becomes the reference for the next event, so rotation and
				// zoom are applied step by step.
				disX1 = event.getX(0) - event.getX(1);
				disY1 = event.getY(0) - event.getY(1);
			}
			break;
		}
		return true;
	}

	private void updateSaveButtonUI() {
	    // The listener is called without a null check, so setChangedListener must be called before
	    // any move gesture arrives.
	    mOnChangedListener.OnViewChanged();
	}

	/**
	 * Distance between the first two fingers.
	 */
	private int spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (int) Math.sqrt(x * x + y * y);
	}

	private void movePhoto(int dx, int dy) {
		if (curPhoto != null) {
			curPhoto.move(dx, dy);
		}
	}

	private SinglePhoto pickPhoto(int x, int y) {
		SinglePhoto photo = null;
		ArrayList<Integer> indexList = getTouchedPhotoIndex(x, y);

		if (indexList == null) {
			curPhotoIndex = -1;
		} else {
			// The last touched index is the topmost photo, because later entries are drawn over
			// earlier ones.
			curPhotoIndex = indexList.get(indexList.size() - 1);
			photo = photoList.get(curPhotoIndex);
		}
		return photo;
	}

	private ArrayList<Integer> getTouchedPhotoIndex(int x, int y) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < photoList.size(); i++) {
			SinglePhoto singlePhoto = photoList.get(i);

			if (singlePhoto.pointInMe(x, y)){
				list.add(i);
			}
		}

		// Returns null rather than an empty list when no photo contains the point, and pickPhoto
		// relies on this.
		if (list.size() < 1) {
			list = null;
		}
		return list;
	}

	private void bringCurPhotoToTop() {
		// Move the selected picture to the end of the list; the last one is
		// drawn on top.
		if (curPhotoIndex >= 0 && curPhotoIndex < photoList.size()) {
			SinglePhoto curP = photoList.get(curPhotoIndex);
			photoList.remove(curPhotoIndex);
			photoList.add(curP);
		}
	}

	/**
	 * Rotates and zooms the current photo from the change between the
	 * previous and current vector between the two fingers.
	 */
	private void rotateAndZoom(float disX1, float disY1, float disX2, float disY2) {
		/** Change of the finger distance, used to zoom the photo **/
		double movedDis = getDistanceByPoint(disX1, disY1, disX2, disY2); 
		/** Signed angle between the previous and current finger vectors **/
		double movedAngle = getAngleByLine(disX1, disY1, disX2, disY2); 

		// movedDis is the old length minus the new length, so it is negated: fingers spreading
		// from 100 to 130 pixels apart give movedDis -30 and zoom(30).
		curPhoto.zoom(-movedDis);
		curPhoto.rotate(movedAngle);
	}

	private double getAngleByPoint(float disX1, float disY1) {
		// The absolute value folds the vector's angle from the x axis into 0 to 90 degrees; a
		// vertical vector (disX1 is 0) gives 90.
		return disX1 != 0 ? Math.toDegrees(Math.atan(Math.abs(disY1 / disX1)))
				: 90;
	}
	
	private double getDistanceByPoint(float disX1, float disY1, float disX2,
			float disY2) {
		return Math.sqrt(Math.pow(disX1, 2) + Math.pow(disY1, 2))
				- Math.sqrt(Math.pow(disX2, 2) + Math.pow(disY2, 2));
	}

	/**
	 * Signed angle in degrees between the vectors (x1, y1) and (x2, y2).
	 */
	private double getAngleByLine(float x1, float y1, float x2, float y2) {
		double mul = (x1 * x2 + y1 * y2)
				/ (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
		// Float rounding can push the cosine slightly above 1, where acos would return NaN.
		if (mul > 1)
			mul = 1;
		double angle = Math.toDegrees(Math.acos(mul));
		// acos gives only the size of the angle, so the sign comes from comparing the folded
		// angles. For example, from (10,0) to (0,10) the product is 0 and the folded angles are 0
		// and 90; 0 >= 90 is false, so the result stays +90.
		if ((x1 * y1 >= 0)) { // First vector in the first or third quadrant
			if (getAngleByPoint(x1, y1) >= getAngleByPoint(x2, y2))
				angle = -angle;
		} else {
			if (!(getAngleByPoint(x1, y1) >= getAngleByPoint(x2, y2)))
				angle = -angle;
		}
		return angle;
	}

	/**
	 * Creates a bitmap, retrying when an OutOfMemoryError occurs.
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			// Retries once after requesting garbage collection; if that also fails, the result is
			// null and getOutBitmap returns null.
			System.gc();
			try {
				bitmap = Bitmap.createBitmap(width, height, config);
			} catch (OutOfMemoryError e2) {
			}
		}
		return bitmap;
	}
	
	public Bitmap getOutBitmap() {
		// The output is the view size times the application ratio, so a 720x960 view with Ratio 2
		// gives 1440x1920.
		int picWidth = (int)(getWidth()*MyBitmapApplication.Ratio);
		int picHeight = (int)(getHeight()*MyBitmapApplication.Ratio);
		Bitmap bmpOut = createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
		if (bmpOut == null)
			return null;
		Canvas cu = new Canvas(bmpOut);
		cu.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		cu.drawColor(Color.WHITE);
		// Above a ratio of 1.01, the background is stretched to fill the whole output and the
		// photos are redrawn at that scale. Otherwise, the view draws itself onto the bitmap at
		// its own size.
		if(MyBitmapApplication.Ratio>1.01f){
			if(backgroundBitmap!=null){
				cu.drawBitmap(backgroundBitmap, null, new Rect(0, 0, picWidth, picHeight), null);
			}
			drawHDCanvas(cu,MyBitmapApplication.Ratio);
		}else{
	        this.draw(cu);
		}
		return bmpOut;
	}
	
	public void drawHDCanvas(Canvas canvas, float r) {
		// Clip to the view's area scaled by r so the output matches the preview
		Path path = new Path();
		path.addRect(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CCW);
		Matrix matrix = new Matrix();
		matrix.setScale(r, r);
		canvas.save();
		path.transform(matrix);
		canvas.clipPath(path);
		// Photos are drawn in list order, as in onDraw, so the stacking matches the screen.
		for (int i = 0; i < photoList.size(); i++) {
			photoList.get(i).drawHDCanvas(canvas,r);
		}
		canvas.restore();
	}
    
    public void recycle() {
        backgroundBitmap.recycle();
        backgroundBitmap = null;
    }
    
}
