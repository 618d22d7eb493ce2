/*
 * Shows a filtered photo at a fixed crop size, optionally clipped to a window and covered by a
 * frame bitmap, and renders the same layout into a 512x512 bitmap. The constructor reads the size
 * and the gesture flags from layout attributes. setBorder swaps the frame bitmap and the image and
 * clip rectangles. onDraw and getBitmap both draw through drawBmp, which applies the shared degree
 * and ratio around the image rectangle's center. While the view is pressed, the unfiltered
 * original is drawn instead.
 */
package com.oppo.jigsaw.defView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.border.BorderItem;
import com.oppo.jigsaw.utils.BitmapUtil;

public class BorderView extends View{
	
	private Rect borderRect;
	/**
	 * Where the photo is drawn in view coordinates; setBorder replaces it and movePhoto offsets it
	 * in place.
	 */
	private Rect orgBmpRect;
	private int cropWidth;
	private int cropHeight;
	
	private boolean canRotate;
	private boolean canZoom;
	private boolean canMove;
	
	private int screenWidth;
	private int screenHeight;
	private boolean isFillScreen;
	
	private final boolean onlyTouch = true;
	private boolean showOriginal = false;
	
	private Bitmap orgBmp;
	private Bitmap filterBmp;
	private Bitmap borderBmp;
	
	/**
	 * Copies of the view rectangles scaled to the 512 output, rebuilt by resizeOrgBmpRect on each
	 * getBitmap call.
	 */
	private Rect bigOrgBmpRect;
	private Rect bigClipRect;
	private Rect bigBorderRect;
	/**
	 * Stays null until setBorder runs; onDraw only clips with it when borderBmp is set, and only
	 * setBorder sets both.
	 */
	private Rect clipRect;
	
	public BorderView(Context context){
		super(context);
	}
	
	public BorderView(Context context,AttributeSet attrs){
		super(context,attrs);
        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        
		// Attributes are read by index (0 width, 1 height, 2 fill screen, 3 to 5 gesture flags);
		// fill screen then overrides the crop size with the screen size.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.AdvanceZoomView);
		cropWidth = (int)a.getDimension(0,0.0f);
		cropHeight = (int)a.getDimension(1, 0.0f);
		canRotate = a.getBoolean(3, false);
		canZoom = a.getBoolean(4, false);
		canMove = a.getBoolean(5, false);
		isFillScreen = a.getBoolean(2, false);
        if(isFillScreen){
        	cropWidth = screenWidth;
        	cropHeight = screenHeight;
        }
		a.recycle();
		
		borderRect = new Rect(0,0,cropWidth,cropHeight);
		orgBmpRect = new Rect(0,0,cropWidth,cropHeight);
	}
	
	/**
	 * No invalidate here, since orgBmp is only drawn while the view is pressed.
	 */
	public void setOrgBmp(Bitmap bmp){
		this.orgBmp = bmp;
	}
	
	public void setFilterBmp(Bitmap bmp){
		this.filterBmp = bmp;
		invalidate();
	}
	
	public void setBorder(BorderItem item){
		if(item == null){
			borderBmp = null;
			orgBmpRect = new Rect(0,0,cropWidth,cropHeight);
			clipRect = new Rect(orgBmpRect); 	
			invalidate();
		}
		else {
			borderBmp = item.getBorderBmp();
			orgBmpRect = item.getOrgBmpRect();
			// The clip is a separate copy, so offsetting orgBmpRect in movePhoto leaves the frame
			// window where it was.
			clipRect = new Rect(orgBmpRect);
			invalidate();
		}
	}
	public void setCanRotate(boolean flag){
		canRotate = flag;
	}
	
	public void setCanZoom(boolean flag){
		canZoom = flag;
	}
	
	public void setCanMove(boolean flag){
		canMove = flag;
	}
	
	/**
	 * Redraws the current layout at 512x512. For example, cropWidth 1024 gives scale 0.5, so an
	 * image rect of (100,200,900,1000) becomes (50,100,450,500).
	 */
	public Bitmap getBitmap(){
		resizeOrgBmpRect();
		Bitmap targetBmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		Canvas targetCanvas = new Canvas(targetBmp);
		targetCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if(borderBmp == null){
			drawBmp(targetCanvas,bigOrgBmpRect);
		}else {
			targetCanvas.save();
			// Clipping keeps the photo inside the frame window. After restore, the frame is drawn
			// unclipped over it.
			targetCanvas.clipRect(bigClipRect);
			drawBmp(targetCanvas,bigOrgBmpRect);
			targetCanvas.restore();
			targetCanvas.drawBitmap(borderBmp, null, bigBorderRect, null);
		}
		return targetBmp;
	}
	
	public int getCropSize(){
		return cropWidth;
	}
	
	private void drawBmp(Canvas canvas){
		drawBmp(canvas,orgBmpRect);
	}
	
	private void drawBmp(Canvas canvas, Rect rect){
		drawBmp(canvas,filterBmp, degree, ratio,rect);
	}
	
	/**
	 * Skips drawing when the bitmap is null or recycled. Rotation and scale both pivot on the rect
	 * center; the identity case avoids a save and restore.
	 */
	private void drawBmp(Canvas canvas, Bitmap bmp, float degree, float ratio, Rect rect){
		if(canvas != null && bmp != null && !bmp.isRecycled()){
			if(degree == 0.0f && ratio == 1.0f){
				canvas.drawBitmap(bmp, null, rect, null);
			}else {
				canvas.save();
				if(degree != 0.0f){
					canvas.rotate(degree, rect.centerX(), rect.centerY());
				}
				if(ratio != 1.0f){
					canvas.scale(ratio, ratio, rect.centerX(), rect.centerY());
				}
				canvas.drawBitmap(bmp, null, rect, null);
				canvas.restore();
			}
		}
	}
	private void drawBmp(Canvas canvas, Bitmap bmp, float degree, float ratio){
		drawBmp(canvas,bmp, degree, ratio, orgBmpRect);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if(showOriginal){
			drawBmp(canvas,orgBmp, 0.0f, 1.0f);
		}else if(borderBmp == null){
			//没有mask
			drawBmp(canvas);
		}else {
			canvas.save();
			canvas.clipRect(clipRect);
			drawBmp(canvas);
			canvas.restore();
			// The frame always covers the whole crop area, whatever orgBmpRect is.
			canvas.drawBitmap(borderBmp, null, borderRect, null);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is fixed by the crop size, whatever the parent's measure specs allow.
		setMeasuredDimension(cropWidth, cropHeight);
	}

	int rawX,rawY,curX,curY,dx=0,dy=0;
	boolean isZoomEnd = true,isSinglePoint = true;
	int pointDis = 0;
	float disX1,disY1,disX2,disY2;
	public float degree;
	public float ratio = 1.0f;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int eventX = (int) event.getX();
		final int eventY = (int) event.getY();
		int pointerCount = event.getPointerCount();
		// Masking removes the pointer index bits. Returning true keeps the following move and up
		// events coming to this view.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// show the unfiltered bitmap while the view is pressed
			showOriginal = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showOriginal = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		
		return true;
	}
	
	private void movePhoto(int dx, int dy) {
		if(canMove){
			orgBmpRect.offset(dx, dy);
			invalidate();
		}
	}
	
	private void zoom(double dis){
		// This is the same as ratio += dis * ratio / 250, so each step is proportional. At ratio
		// 2, a dis of 50 adds 0.4.
		ratio += dis/(250.0f/ratio);
	}
	
	private void rotate(double degree){
		this.degree += degree;
	}
	
	private void rotateAndZoom(float x1, float y1, float x2, float y2){
		if(canZoom){
			double dis = getDistanceByPoint(x1, y1, x2, y2);
			// getDistanceByPoint returns |p1| - |p2|, so it is negated: (3,4) to (6,8) gives -5,
			// and zoom(5) enlarges.
			zoom(-dis);
			invalidate();
		}
		
		if(canRotate){
			double degree = getAngleByLine(x1, y1, x2, y2);
			rotate(degree);
			invalidate();
		}
	}

	/**
	 * Gives the vector's angle to the x axis in [0, 90]; a vertical vector gives 90.
	 */
	private double getAngleByPoint(float dx ,float dy){
		if(dx != 0)
			return Math.toDegrees(Math.atan(Math.abs(dy/dx)));
		else 
			return 90;
	}
	
	private double getDistanceByPoint(float x1 ,float y1,float x2 ,float y2){
		return Math.sqrt(Math.pow(x1, 2)+Math.pow(y1, 2))-Math.sqrt(Math.pow(x2, 2)+Math.pow(y2, 2));
	}
	
	private double getAngleByLine(float x1 ,float y1,float x2 ,float y2){
		double cos = (x1*x2+y1*y2)/(Math.sqrt(x1*x1+y1*y1)*Math.sqrt(x2*x2+y2*y2));
		// Rounding can push cos slightly above 1, which would make acos return NaN.
		if(cos > 1){
			cos = 1;
		}
		double degree;
		degree = Math.toDegrees(Math.acos(cos));
		double angle1 = getAngleByPoint(x1, y1);
		double angle2 = getAngleByPoint(x2, y2);
		// Picks the sign from each vector's angle to the axis. For (1,0) to (0,1) the result stays
		// +90; swapping the two vectors gives -90.
		if(x1*y1 >= 0){
			if(angle1 >= angle2)
				degree = -degree;
		}else {
			if(angle1 >= angle2)
				;
			else degree = -degree;
		}
		return degree;
	}

	private void resizeOrgBmpRect(){
		// Both axes use the width factor, so a non-square crop is scaled by width alone. The int
		// *= float steps truncate toward zero.
		float ratio = 512.0f / getCropSize();
		int left = orgBmpRect.left;
		int top = orgBmpRect.top;
		int right = orgBmpRect.right;
		int bottom = orgBmpRect.bottom;
		left *= ratio;
		top *= ratio;
		right *= ratio;
		bottom *= ratio;
		
		bigOrgBmpRect = new Rect(left,top,right, bottom);
		
		if(clipRect != null){
			left = clipRect.left;
			top = clipRect.top;
			right = clipRect.right;
			bottom = clipRect.bottom;
			left *= ratio;
			top *= ratio;
			right *= ratio;
			bottom *= ratio;
			
			bigClipRect = new Rect(left,top,right, bottom);
		}
		
		bigBorderRect = new Rect(0,0,512,512);
	}
	
	public void recycle(){
		// After this, drawBmp skips the photo bitmaps because it checks isRecycled.
		BitmapUtil.recycleBitmap(borderBmp);
		BitmapUtil.recycleBitmap(filterBmp);
		BitmapUtil.recycleBitmap(orgBmp);
	}
}
