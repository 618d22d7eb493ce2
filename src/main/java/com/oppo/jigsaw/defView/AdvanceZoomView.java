/*
 * Shows one bitmap inside a fixed crop area. The bitmap is centred at (centerX, centerY), rotated
 * by degree and scaled by ratio. One finger drags it; two fingers rotate it and pinch-zoom it.
 * When fingers lift, the view animates ratio back into [minRatio, maxRatio] and slides the image
 * so its edges cover the crop area. getBitmap snapshots the view. getCropBitmapPath reloads the
 * source file, redraws it into a 512×512 bitmap from the pan, zoom and rotateDegree state, and
 * saves it as a JPEG through SaveFile.
 */
package com.oppo.jigsaw.defView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.model.TranAnimItem;
import com.oppo.jigsaw.utils.BitmapUtil;
import com.oppo.jigsaw.utils.SaveFile;

public class AdvanceZoomView extends View {
	private float maxRatio = 2.f;
	private float minRatio = 1.f;
	/**
	 * Gesture rotation applied at draw time; rotateDegree instead counts the 90° turns built into
	 * bitmap by rotateBitmap.
	 */
	public float degree;
	public float ratio = 1.f;
	private Bitmap bitmap;
	private String filePath;
	private int rotateDegree = 0;

	/**
	 * disX1/disY1 hold the vector from pointer 0 to pointer 1 at the last step; disX2/disY2 hold
	 * it at the current step.
	 */
	float disX1;
	float disX2;
	float disY1;
	float disY2;

	int rawX = 0;
	int rawY = 0;
	int curX = 0;
	int curY = 0;
	int dx = 0;
	int dy = 0;
	/**
	 * False while zoomAnim's animation runs, so ACTION_UP does not start a bounce at the same
	 * time.
	 */
	boolean isZoomEnd = true;

	/**
	 * Set false when a second finger goes down, and reset only on the next ACTION_DOWN, so lifting
	 * one finger of a pinch does not start a drag.
	 */
	boolean isSinglePoint = true;
	int pointDis = 0;

	private int screenWidth;
	private int screenHeight;

	private int cropWidth;
	private int cropHeight;

	/**
	 * Centre of the drawn bitmap in view coordinates; dragging and bounce animations move it.
	 */
	private int centerX;
	private int centerY;

	private boolean canRotate;
	private boolean canZoom;

	private boolean isFillScreen;

	/**
	 * Leaves the crop and screen sizes at 0 and canRotate/canZoom false.
	 */
	public AdvanceZoomView(Context context) {
		super(context);
	}

	/**
	 * Reads the styleable by index: 0 width, 1 height (default 160 px), 2 fill-screen, 3
	 * canRotate, 4 canZoom.
	 */
	public AdvanceZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AdvanceZoomView);
		cropWidth = (int) typedArray.getDimension(0, 0);
		cropHeight = (int) typedArray.getDimension(1, 160);
		canRotate = typedArray.getBoolean(3, true);
		canZoom = typedArray.getBoolean(4, true);

		isFillScreen = typedArray.getBoolean(2, false);

		if (isFillScreen) {
			cropWidth = screenWidth;
			cropHeight = screenHeight;
		}

		centerX = cropWidth / 2;
		centerY = cropHeight / 2;

		typedArray.recycle();
	}

	public int getCropWidth() {
		return cropWidth;
	}

	public int getCropHeight() {
		return cropHeight;
	}

	/**
	 * Decoding runs on ImageTask's worker thread; the view redraws when it finishes.
	 */
	public void setDrawBitmap(String path) {
		filePath = path;

		new ImageTask().execute(path);
	}

	public void setDrawBitmap(Bitmap bmp, String filePath) {
		this.bitmap = bmp;
		this.filePath = filePath;

		this.invalidate();
	}

	/**
	 * Creates a bitmap turned 90° anticlockwise, so its width and height swap, then bounces it
	 * back into the crop area or fades it in.
	 */
	public void rotateBitmap() {
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(-90, centerX, centerY);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);

			rotateDegree -= 90;
			overAnim(true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		if (bitmap != null) {
			drawRotateAndScaleBitmap(canvas, bitmap, centerX, centerY, degree,
					ratio, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(cropWidth, cropHeight);
	}

	/**
	 * 建立合併繪圖的方法(旋轉, 縮放)
	 * 
	 * @param c
	 *            繪圖用的畫布
	 * @param bmp
	 *            繪製位圖的來源
	 * @param cx
	 *            繪製後x軸的位置
	 * @param cy
	 *            繪製後y軸的位置
	 * @param degree
	 *            旋轉角度
	 * @param zoomSize
	 *            縮放倍率
	 * @param p
	 *            ,畫筆
	 */
	private void drawRotateAndScaleBitmap(Canvas c, Bitmap bmp, float cx,
			float cy, float degree, float zoomSize, Paint p) {
		// Without rotation or zoom it draws directly. Otherwise save/restore keeps the rotate and
		// scale around (cx, cy) out of later drawing. Example: a 200×100 bitmap at (160, 80) is
		// drawn from (60, 30).
		if (bmp != null) {
			if (degree == 0f && zoomSize == 1f) {
				drawBitmap(c, bmp, cx - (bmp.getWidth() >> 1), cy
						- (bmp.getHeight() >> 1), p);
			} else {
				c.save();
				if (degree != 0) {
					c.rotate(degree, cx, cy);
				}
				if (zoomSize != 1) {
					c.scale(zoomSize, zoomSize, cx, cy);
				}
				drawBitmap(c, bmp, cx - (bmp.getWidth() >> 1), cy
						- (bmp.getHeight() >> 1), p);
				c.restore();
			}
		}
	}

	public void drawBitmap(Canvas c, Bitmap bmp, float x, float y, Paint p) {
		if (bmp != null && !bmp.isRecycled()) {
			// An x of 9999 becomes the offset that centres the bitmap in the crop width; 8888
			// right-aligns it. y works the same way.
			if (x == 9999) {
				x = ((cropWidth - bmp.getWidth()) >> 1);
			} else if (x == 8888) {
				x = (cropWidth - bmp.getWidth());
			}
			if (y == 9999) {
				y = ((cropHeight - bmp.getHeight()) >> 1);
			} else if (y == 8888) {
				y = (cropHeight - bmp.getHeight());
			}

			c.drawBitmap(bmp, x, y, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		int pointCount = event.getPointerCount();

		// Masking removes the pointer-index bits, so secondary pointer events match their cases.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			rawX = x;
			rawY = y;

			isSinglePoint = true;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			disX1 = event.getX(0) - event.getX(1);
			disY1 = event.getY(0) - event.getY(1);

			isSinglePoint = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// Each move adds only the delta since the previous event, because rawX/rawY are
			// updated afterwards. Example: from (100, 50) to (110, 45), centerX gains 10 and
			// centerY loses 5.
			if (pointCount == 1 && isSinglePoint == true) {

				curX = x;
				curY = y;
				dx = curX - rawX;
				dy = curY - rawY;
				movePhoto(dx, dy);

				rawX = (int) event.getX();
				rawY = (int) event.getY();

			} else if (pointCount == 2 && isSinglePoint == false) {

				disX2 = event.getX(0) - event.getX(1);
				disY2 = event.getY(0) - event.getY(1);

				rotateAndZoom(disX1, disY1, disX2, disY2);

				// Stores the current vector so the next move rotates and zooms only by the new
				// change.
				disX1 = event.getX(0) - event.getX(1);
				disY1 = event.getY(0) - event.getY(1);
			}

			break;

		case MotionEvent.ACTION_POINTER_UP:
			zoomAnim();
			break;

		case MotionEvent.ACTION_UP:
			if (isZoomEnd)
				overAnim();
			break;
		}

		return true;
	}

	/**
	 * Sets ratio to the clamped value at once. The view scale then animates from ratio/endRatio to
	 * 1, so the view eases from the unclamped size. Example: ratio 2.6 with maxRatio 2 starts at
	 * 1.3 and ends at 1. The image is also recentred.
	 */
	private void zoomAnim() {
		float endRatio = getAnimRatio();
		Animation animation = new ScaleAnimation(ratio / endRatio, 1, ratio
				/ endRatio, 1, cropWidth / 2, cropHeight / 2);
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isZoomEnd = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isZoomEnd = true;
			}
		});

		ratio = endRatio;
		centerX = cropWidth / 2;
		centerY = cropHeight / 2;
	}

	private float getAnimRatio() {
		return ratio > maxRatio ? maxRatio : (ratio < minRatio ? minRatio
				: ratio);
	}

	/**
	 * Slides the image back if any crop edge shows a gap; otherwise it optionally fades the image
	 * in.
	 */
	public void overAnim(boolean isShouldAlpha) {
		TranAnimItem tranAnimItem = isOutOfBounds();

		if (tranAnimItem.isShoudWorking()) {
			startTranslateAnim(tranAnimItem.getStartX(),
					tranAnimItem.getEndX(), tranAnimItem.getStartY(),
					tranAnimItem.getEndY());
		} else if (isShouldAlpha) {
			startAlphaAnim();
		}
	}

	public void overAnim() {
		// 不执行透明动画
		overAnim(false);
	}

	/**
	 * Bounds use the scaled size without the gesture rotation. If the image is wider than the
	 * crop, startX is the gap, positive at the left edge and negative at the right. Example: crop
	 * 320, width 400, centerX 220 gives left 20 and startX 20. If the image is narrower, startX is
	 * its offset from centre, so it recentres. endX/endY stay 0.
	 */
	private TranAnimItem isOutOfBounds() {
		int bmpWidth = getBitmapWidth();
		int bmpHeight = getBitmapHeight();

		int left = centerX - bmpWidth / 2;
		int right = centerX + bmpWidth / 2;
		int top = centerY - bmpHeight / 2;
		int bottom = centerY + bmpHeight / 2;

		int border_left = 0;
		int border_right = cropWidth;
		int border_top = 0;
		int border_bottom = cropHeight;

		int startX = 0, startY = 0, endX = 0, endY = 0;

		if (bmpWidth >= cropWidth) {
			if (left > border_left) {
				startX = left - border_left;
			}
			if (right < border_right) {
				startX = right - border_right;
			}
		} else {
			startX = centerX - cropWidth / 2;
		}

		if (bmpHeight >= cropHeight) {
			if (top > border_top) {
				startY = top - border_top;
			}
			if (bottom < border_bottom) {
				startY = bottom - border_bottom;
			}
		} else {
			startY = centerY - cropHeight / 2;
		}

		TranAnimItem tranAnimItem = new TranAnimItem();
		tranAnimItem.setStartX(startX);
		tranAnimItem.setStartY(startY);
		tranAnimItem.setEndX(endX);
		tranAnimItem.setEndY(endY);
		tranAnimItem.setShoudWorking(false);
		// An image narrower or shorter than the crop always has an edge inside it, so the
		// translate branch is taken even when the offset is 0.
		if (left > border_left || top > border_top || right < border_right
				|| bottom < border_bottom) {
			tranAnimItem.setShoudWorking(true);
		}

		return tranAnimItem;
	}

	private void startTranslateAnim(int startX, int endX, int startY, int endY) {
		// Moves the centre to its final place first; the view-level animation then starts
		// displaced by startX/startY and eases to 0, so the image appears to slide there.
		centerX -= startX;
		centerY -= startY;

		Animation a = new TranslateAnimation(startX, endX, startY, endY);
		a.setDuration(500);
		a.setInterpolator(new DecelerateInterpolator());
		startAnimation(a);
	}

	private void startAlphaAnim() {
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		startAnimation(animation);
	}

	private void movePhoto(int dx, int dy) {
		centerX += dx;
		centerY += dy;

		invalidate();
	}

	public void zoom(double step) {
		// Scales the change by ratio/250. Example: at ratio 1, spreading the fingers 50 px gives
		// zoom(50) and ratio 1.2; at ratio 2 the same spread adds 0.4.
		ratio += step / (250 / ratio);
	}

	public void rotate(double step) {
		degree += step;
	}

	private void rotateAndZoom(float disX1, float disY1, float disX2,
			float disY2) {
		if (canZoom) {
			double movedDis = getDistanceByPoint(disX1, disY1, disX2, disY2);
			// Negated because getDistanceByPoint returns old length minus new, which is negative
			// when the fingers spread.
			zoom(-movedDis);
		}
		if (canRotate) {
			double movedAngle = getAngleByLine(disX1, disY1, disX2, disY2);
			rotate(movedAngle);
		}
		invalidate();
	}

	private double getAngleByPoint(float disX1, float disY1) {
		// Vector's angle from the x axis, from 0 to 90 degrees; a vertical vector gives 90.
		return (disX1 != 0) ? (Math.toDegrees(Math.atan(Math.abs(disY1
				/ disX1)))) : 90;
	}

	private double getDistanceByPoint(float disX1, float disY1, float disX2,
			float disY2) {
		return (Math.sqrt(Math.pow(disX1, 2) + Math.pow(disY1, 2)) - Math
				.sqrt(Math.pow(disX2, 2) + Math.pow(disY2, 2)));
	}

	private double getAngleByLine(float disX1, float disY1, float disX2,
			float disY2) {
		// Unsigned angle between the two vectors, from the dot product; the clamp keeps rounding
		// above 1 out of acos.
		double a = (disX1 * disX2 + disY1 * disY2)
				/ (Math.sqrt(disX1 * disX1 + disY1 * disY1) * Math.sqrt(disX2
						* disX2 + disY2 * disY2));
		if (a > 1) {
			a = 1;
		}
		double result = Math.acos(a);
		double degree = Math.toDegrees(result);

		double angle1 = getAngleByPoint(disX1, disY1);
		double angle2 = getAngleByPoint(disX2, disY2);

		// For vectors with x·y ≥ 0, a falling axis angle makes the rotation negative; otherwise a
		// rising one does.
		if (disX1 * disY1 >= 0) {

			if (angle1 >= angle2) {
				degree = -degree;
			}
		} else {
			if (!(angle1 >= angle2)) {
				degree = -degree;
			}
		}

		return degree;
	}

	private int getBitmapWidth() {
		// Returns 1 instead of 0 with no bitmap, so the bounds check still has a size.
		return bitmap == null ? 1 : (int) (bitmap.getWidth() * ratio);
	}

	private int getBitmapHeight() {
		return bitmap == null ? 1 : (int) (bitmap.getHeight() * ratio);
	}

	public Bitmap getBitmap() {
		// Renders the view's own drawing into a crop-sized bitmap.
		Bitmap b = Bitmap.createBitmap(cropWidth, cropHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		draw(canvas);

		return b;
	}

	public String getCropBitmapPath() {
		// Loads the file at 512·ratio, e.g. 768 at ratio 1.5, so one crop pixel maps to
		// 512/cropWidth output pixels.
		int picSize = (int) (512 * ratio);

		Matrix matrix = new Matrix();
		matrix.setRotate(rotateDegree, centerX, centerY);
		Bitmap orgBitmap = BitmapUtil.loadResizedBitmap(filePath, picSize,
				picSize);

		Bitmap cropBitmap = Bitmap.createBitmap(512, 512,
				Bitmap.Config.ARGB_8888);
		int orgWidth = orgBitmap.getWidth();
		int orgHeight = orgBitmap.getHeight();

		Canvas canvas = new Canvas(cropBitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		int movedX = (centerX - cropWidth / 2) * 512 / cropWidth;
		int movedY = (centerY - cropHeight / 2) * 512 / cropWidth;

		// Centres the longer side and removes half the zoom growth. Example: ratio 1.5 and no pan
		// subtract 128 on the shorter axis.
		if (orgWidth > orgHeight) {
			movedX -= ((orgWidth - orgHeight) / 2 + 512 * (ratio - 1) / 2);
			movedY -= (512 * (ratio - 1) / 2);
		} else {
			movedY -= ((orgHeight - orgWidth) / 2 + 512 * (ratio - 1) / 2);
			movedX -= (512 * (ratio - 1) / 2);
		}

		canvas.save();
		// Applies the 90° turns here around the drawn image's centre, since the reloaded file does
		// not include them.
		canvas.rotate(rotateDegree, orgBitmap.getWidth() / 2 + movedX,
				orgBitmap.getHeight() / 2 + movedY);
		canvas.drawBitmap(orgBitmap, movedX, movedY, null);
		canvas.restore();

		// Returns SaveFile's result; both bitmaps are recycled after saving.
		String result = SaveFile.saveBmpToFile(cropBitmap,
				Bitmap.CompressFormat.JPEG, true);

		BitmapUtil.recycleBitmap(cropBitmap);
		BitmapUtil.recycleBitmap(orgBitmap);

		return result;
	}

	public void recycle() {
		BitmapUtil.recycleBitmap(bitmap);
	}

	class ImageTask extends AsyncTask<String, Void, Void> {
		/**
		 * Loads the file scaled to the crop size off the UI thread; publishProgress with no values
		 * makes onProgressUpdate invalidate on the UI thread.
		 */
		@Override
		protected Void doInBackground(String... params) {
			bitmap = BitmapUtil.loadResizedBitmap(params[0], cropWidth,
					cropHeight, false);

			publishProgress();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			invalidate();
		}
	}
}
