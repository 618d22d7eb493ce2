/*
 * Shows one picture inside a crop window where the user can drag it with one finger and pinch-zoom
 * it with two, then animates it back toward the window on release. initView must run first: it
 * fits the bitmap to the screen width, builds a polygon path from the point list scaled from
 * original-image coordinates, sizes the crop window to the given aspect and centres the picture.
 * onTouchEvent changes centerX/centerY and ratio, onDraw paints the bitmap around that centre at
 * that ratio, and on release either zoomAnim or overAnim animates toward the window.
 * getPicX/getPicY turn the centre offset back into original-image pixels, and getBlockBitmap
 * renders an overlay everywhere outside the path plus its outline.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MagnifyView extends View{
	private Bitmap bitmap;
	private Path mPath;
	/**
	 * Only the width has paddingSpace removed; screenWidth is the display size that the bitmap,
	 * path scale and crop window are all derived from.
	 */
	private int screenWidth ,screenHeight ;
	private int paddingSpace; //大图编辑界面边距
	private int cropWidth,cropHeight;
	private int centerX,centerY;//剪切图的中心位置
	private int bitmap_width,bitmap_height;//适配屏幕后图片的宽高
	private int orgSize;//未经压缩缩放的原图尺寸
	private int curSize;//当前放大显示的图片尺寸
	
	/**
	 * Kept within 0.5 to 3 by zoom.
	 */
	private float ratio = 1.0F;     //缩放比例
	/**
	 * Last touch position, updated after every move so each move applies only the delta since the
	 * previous event.
	 */
	private int oldX = 0;
	private int oldY = 0;
	private int curX = 0;
	private int curY = 0;
	/**
	 * disX1/disY1 hold the previous vector between pointers 0 and 1; disX2/disY2 hold the current
	 * one.
	 */
	private float disX1;
	private float disY1;
	private float disX2;
	private float disY2;
	/**
	 * Each map carries "x" and "y" keys in original-image pixels.
	 */
	private ArrayList<HashMap<String, Integer>> mPointList;
	
	/**
	 * Turns false when a second pointer goes down and stays false until the next ACTION_DOWN, so
	 * lifting one finger of a pinch does not turn into a drag.
	 */
	private boolean isSinglePoint = true;		/* 是否为单触点 */
	
	public MagnifyView(Context context) {
		super(context);
		// paddingSpace is still 0 here, so screenWidth is the full display width.
		getScreenParams(context);
	}
	
	public MagnifyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MagnifyView);
        paddingSpace = (int)a.getDimension(0, 0.0F);
        a.recycle();
        getScreenParams(context);
	}
	
	private void getScreenParams(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = screenWidth-paddingSpace;
	}
	
	/**
	 * mPointList must be set before setViewParams, because getLargePath reads it; layout sizes the
	 * view to the crop window right away.
	 */
	public void initView(int picSize,int width,int height,Bitmap b,ArrayList<HashMap<String, Integer>> pointList){
		this.mPointList = pointList;
		setViewParams(picSize,b);
		setCropSize(width,height);
		layout(0, 0, cropWidth, cropHeight);
		invalidate();
	}
	
	/**
	 * 图片数据初始化
	 * @param picSize 原图尺寸
	 * @param b 大图编辑界面的单个图片
	 * */
	private void setViewParams(int picSize,Bitmap b) {
		curSize = screenWidth;
		// curSize later serves as the denominator in getPicX/getPicY.
		bitmap = BitmapUtil.fitBmp2Win(b,curSize);
		orgSize = picSize;
		bitmap_height = bitmap.getHeight();
		bitmap_width = bitmap.getWidth();
		mPath = getLargePath();
	}
	
	private void setCropSize(int width,int height){
		// The longer side becomes screenWidth and the other keeps the aspect with integer
		// truncation, e.g. width 400, height 300, screenWidth 1000 gives 1000 x 750.
		if(width >= height){
			cropWidth = screenWidth;
			cropHeight = ((screenWidth*height)/width);
		}else{
			cropHeight = screenWidth;
			cropWidth = ((screenWidth*width)/height);
		}
		centerX = cropWidth/2;
		centerY = cropHeight/2;
	}
	
	private Path getLargePath() {

		// Points are shifted by the minimum x and minimum y, so the bounding box starts at the
		// origin, then scaled by screenWidth/orgSize. E.g. (100,50),(300,50),(300,250) with
		// orgSize 1000 and screenWidth 500 become (0,0),(200,0),(200,200) and then
		// (0,0),(100,0),(100,100).
		int[] offsetCoord = getCoordArray();
		Matrix matrix = new Matrix();
		float scale = screenWidth / (float) orgSize;
		matrix.setScale(scale, scale);
		Path path = new Path();
		for (int i = 0; i < mPointList.size(); i++) {
			int x = mPointList.get(i).get("x") - offsetCoord[0];
			int y = mPointList.get(i).get("y") - offsetCoord[1];
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.transform(matrix);
		return path;
	}
	
	private int[] getCoordArray() {
		// The list needs at least one point, since index 0 of the sorted arrays is read; sorting
		// copies leaves mPointList order untouched.
		int[] arrayX = new int[mPointList.size()];
		int[] arrayY = new int[mPointList.size()];
		for (int i = 0; i < mPointList.size(); i++) {
			arrayX[i] = mPointList.get(i).get("x");
			arrayY[i] = mPointList.get(i).get("y");
		}
		Arrays.sort(arrayX);
		Arrays.sort(arrayY);
		return new int[] { arrayX[0], arrayY[0] };
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null && mPath != null) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			// The bitmap is stretched into a rect centred on (centerX, centerY) and scaled by
			// ratio, e.g. 1000 x 750 at ratio 2 with centre (500,375) spans -500..1500 by
			// -375..1125.
			int left = (int) (centerX - bitmap_width * ratio / 2);
			int right = (int) (centerX + bitmap_width * ratio / 2);
			int top = (int) (centerY - bitmap_height * ratio / 2);
			int bottom = (int) (centerY + bitmap_height * ratio / 2);
			Rect rect = new Rect(left, top, right, bottom);// 缩放图片
			canvas.drawBitmap(bitmap,null,rect,null);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(cropWidth, cropHeight);
	}
	
	/** 响应触摸事件 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int pointerCount = event.getPointerCount();
		// ACTION_MASK strips the pointer index bits, so a second finger matches
		// ACTION_POINTER_DOWN whichever pointer it is.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				oldX = (int) event.getX();
				oldY = (int) event.getY();
				isSinglePoint = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				disX1 = event.getX(0) - event.getX(1);
				disY1 = event.getY(0) - event.getY(1);
				isSinglePoint = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(pointerCount == 1 && isSinglePoint){
					curX = (int) event.getX();
					curY = (int) event.getY();
					int dx = curX - oldX;
					int dy = curY - oldY;
					
					centerX += dx;
					centerY += dy;
					invalidate();
					oldX = (int) event.getX();
					oldY = (int) event.getY();
				}else if(pointerCount == 2 && !isSinglePoint){
					disX2 = event.getX(0) - event.getX(1);
					disY2 = event.getY(0) - event.getY(1);
					// The distance helper returns old length minus new, so the negation makes
					// spreading fingers positive, e.g. 200 px growing to 260 px adds 0.6 to ratio.
					double movedDis = getDistanceByPoint(disX1, disY1, disX2, disY2);
					zoom(-movedDis);
					invalidate();
					// The baseline is reset each move so the zoom stays incremental.
					disX1 = event.getX(0) - event.getX(1);
					disY1 = event.getY(0) - event.getY(1);
				}
				break;
			case MotionEvent.ACTION_UP:
				if(ratio < 1){
					zoomAnim();
				}else{
					overAnim();
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * 缩小时还原到初始状态
	 * */
	private void zoomAnim() {
		if(ratio < 1.0F){
			// State jumps to ratio 1 and the window centre at once; the ScaleAnimation only shows
			// the transition from the old ratio around the crop centre.
			Animation animation = new ScaleAnimation(ratio,1f, ratio, 1f,cropWidth/2,cropHeight/2);
			animation.setDuration(500);
			animation.setInterpolator(new DecelerateInterpolator());
			startAnimation(animation);
			ratio = 1.0F;
			centerX = cropWidth/2;
			centerY = cropHeight/2;
		}
	}
	
	/**根据手指滑动，移动的距离改变图片的缩放比例
	 * @param distance就是手指滑动移动后的距离前后位置的差
	 * */
	public void zoom(double distance) {
		// Every 100 px of change in finger spread alters ratio by 1.0 before the clamp.
		ratio = (float) (ratio + (distance / 100));
		if (ratio > 3.0F) {
			ratio = 3f;
		} else if (ratio < 0.5) {
			ratio = 0.5f;
		}
	}
	
	/**
	 * 根据触摸点的坐标来处理手指缩放大小
	 * @param 根据一个点在屏幕的横纵坐标和另外一个点的坐标获得移动的距离
	 * */
	private double getDistanceByPoint(float disX1,float disY1,float disX2,float disY2){
		double dis2 = Math.sqrt(Math.pow(disX1, 2) + Math.pow(disY1, 2))
                       - Math.sqrt(Math.pow(disX2, 2) + Math.pow(disY2, 2));
		return dis2;
	}
	
	/**
	 * 检查边缘
	 * */
	public void overAnim(){
		// If the scaled image is at least as wide as the window, startX is the gap of an edge
		// pulled inside it (left gap positive, right gap negative), otherwise the centre's offset
		// from the window centre; y works alike. E.g. cropWidth 1000, width 2000, centerX 1200:
		// left 200, so startX 200 and the centre returns to 1000.
		int bitmap_width_cur = (int) (ratio * bitmap_width);
		int bitmap_height_cur = (int) (bitmap_height * ratio);
		
		int left = centerX - bitmap_width_cur / 2;
		int right = centerX + bitmap_width_cur / 2;
		int top = centerY - bitmap_height_cur / 2;
		int bottom = centerY + bitmap_height_cur / 2;
		
		int border_left = 0;
		int border_right = cropWidth;
		int border_top = 0;
		int border_bottom = cropHeight;
		
		int startX = 0;
	    int startY = 0;
	    int endX = 0;
	    int endY = 0;
		if(bitmap_width_cur >= cropWidth){
			if(left > border_left){
				startX = left - border_left;
			}
			if(right < border_right){
				startX = right - border_right;
			}
		}else{
			startX = centerX - cropWidth / 2; 
		}
		if(bitmap_height_cur >= cropHeight){
			if(top > border_top){
				startY = top - border_top;
			}
			if(bottom < border_bottom){
				startY = bottom - border_bottom;
			}
		}else{
			startY = centerY - cropHeight / 2; 
		}
		// An image smaller than the window always has some edge inside it, so it is always
		// recentred.
		if(left > border_left || top > border_top || right < border_right || bottom < border_bottom){
			startAnima(startX,endX,startY,endY);
		}
	}
	
	public void startAnima(int startX, int endX, int startY, int endY) {
		// endX/endY come in as 0 from overAnim; the centre is moved at once and the animation
		// starts at the old offset, so the picture slides into its new position.
		Animation mAnimation = new TranslateAnimation(startX, endX, startY, endY);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new DecelerateInterpolator());
		startAnimation(mAnimation);
		centerX = centerX - startX;
		centerY = centerY - startY;
	}
	
	public int getPicX() {
		// The centre's offset from the window centre in display pixels, scaled by orgSize/curSize
		// with integer math and not divided by ratio, e.g. offset 50, orgSize 2000, curSize 1000
		// gives 100.
		return (centerX - cropWidth/2) * orgSize / curSize;
	}
	
	public int getPicY() {
		return (centerY - cropHeight/2) * orgSize / curSize;
	}
	
	public float getRatio() {
		return ratio;
	}
	
	public int getCropWidth() {
		return cropWidth;
	}
	
	public int getCropHeight() {
		return cropHeight;
	}
	
	/** 获取当前Bitmap的canvas */
	public Bitmap getBlockBitmap() {
		Bitmap bmpCanvas = Bitmap.createBitmap(cropWidth, cropHeight,Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bmpCanvas);

		// 设置画布的绘制方式
		mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		mCanvas.save();
		
		// The DIFFERENCE clip lets the nine-patch cover only the area outside the polygon; restore
		// comes before the stroke so the outline itself is not clipped.
		mCanvas.clipPath(mPath, Region.Op.DIFFERENCE);
		// 设置选中后的透明效果
		NinePatchDrawable c = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.magnify_selected);
		c.setBounds(0, 0, cropWidth, cropHeight);
		c.draw(mCanvas);

		mCanvas.restore();
		// 绘制选区轨迹
		Paint tPaint = new Paint();
		tPaint.setColor(0xB5000000);
		tPaint.setStyle(Paint.Style.STROKE);
		mCanvas.drawPath(mPath, tPaint);

		return bmpCanvas;
	}
	
	public void recycle(){
		// Releases the fitted bitmap; onDraw still reads the field, so this belongs at the end of
		// the view's use.
		BitmapUtil.recycleBitmap(bitmap);
	}

}
