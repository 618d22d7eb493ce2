/*
 * Static helpers that draw a bitmap on a canvas over a nine-patch frame, optionally rotated or
 * zoomed about its centre. The rotate and scale variants turn a centre point into a top-left
 * corner. They apply the transform to the canvas around that centre inside save/restore and then
 * delegate to drawBitmap. drawBitmap reads the shared static fields, so TEMPLATE_WIDTH,
 * TEMPLATE_HEIGHT, screenWidth and ninePatchDrawable must be set before any drawing call.
 */
package com.oppo.jigsaw.togetherfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.NinePatchDrawable;

public class FreeUnits {
    public static final int POINT_SCOPE = 20;
	public static Context globalCtx = null;
	public static int screenWidth = 0;
	public static int TEMPLATE_WIDTH;
	public static int TEMPLATE_HEIGHT;
	public static NinePatchDrawable ninePatchDrawable;
	
	/**
	 * Euclidean distance truncated to an int; the distance from (0,0) to (3,4) is 5.
	 */
	public static int getDistance(int oldX, int oldY, int curX, int curY) {
		return (int) Math.sqrt(Math.pow(oldX - curX, 2) + Math.pow(oldY - curY, 2));
	}


	public static void drawBitmap(Canvas canvas, Bitmap bitmap, float dx, float dy,
			Paint mPaint) {
		if(bitmap==null){
			return;
		}
		// (dx, dy) is the top-left corner; 9999 centres the bitmap in the template, 8888 aligns it to the far edge
		if(dx==9999){
			// The integer halving floors: a template width of 720 and a bitmap width of 301 give
			// 419>>1 = 209.
			dx=(TEMPLATE_WIDTH-bitmap.getWidth())>>1;
		}else if(dx==8888){
			dx=TEMPLATE_WIDTH-bitmap.getWidth();
		}
		if(dy==9999){
			dy=(TEMPLATE_HEIGHT-bitmap.getHeight())>>1;
		}else if(dy==8888){
			dy=TEMPLATE_HEIGHT-bitmap.getHeight();
		}
		// The frame's bounds extend past the bitmap by fixed pixel margins, with smaller margins
		// when screenWidth is exactly 480.
		if(screenWidth!=480){
			ninePatchDrawable.setBounds((int)dx-9,(int)dy-6, (int)(bitmap.getWidth()+dx+9), (int)(bitmap.getHeight()+dy+10));        
		}else {//480
			ninePatchDrawable.setBounds((int)dx-6,(int)dy-4, (int)(bitmap.getWidth()+dx+6), (int)(bitmap.getHeight()+dy+6));        
		}
		// The frame is drawn before the bitmap so the bitmap covers its inner area.
		ninePatchDrawable.draw(canvas);
		if(mPaint!=null){
			mPaint.setAntiAlias(true);		
		}
		// Turns on anti-aliasing and bitmap filtering on the canvas, which also applies to later
		// draws on the same canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		canvas.drawBitmap(bitmap,dx, dy,mPaint);
	}

	public static void drawRotateBitmap(Canvas canvas, Bitmap bitmap,
			float toX, float toY, float rotateDegree, Paint mPaint) {
		if(bitmap==null){
			return;
		}
		// drawBitmap takes the top-left corner, so offset the centre by half the bitmap size
		if(rotateDegree==0){
			drawBitmap(canvas, bitmap, toX - (bitmap.getWidth() >> 1), toY
					- (bitmap.getHeight() >> 1), mPaint);
		}else{
			canvas.save();
			canvas.rotate(rotateDegree, toX, toY);// Rotation
			drawBitmap(canvas, bitmap, toX - (bitmap.getWidth() >> 1), toY
					- (bitmap.getHeight() >> 1), mPaint);
			canvas.restore();
		}
		
	}

	public static void drawRotateAndScaleBitmap(Canvas canvas, Bitmap bitmap,
			float toX, float toY, float rotateDegree, float zoomSize,
			Paint mPaint) {
		if(bitmap==null){
			return;
		}
		// The untransformed case skips save/restore. Otherwise the rotation and the uniform scale
		// share the pivot (toX, toY), so their order does not change the result.
		if(rotateDegree==0&&zoomSize==1){
			drawBitmap(canvas, bitmap, toX - (bitmap.getWidth() >> 1), toY
					- (bitmap.getHeight() >> 1), mPaint);
		}else{
			canvas.save();
			if(rotateDegree!=0){
				canvas.rotate(rotateDegree, toX, toY);// Rotation
			}
			if(zoomSize!=1){
				canvas.scale(zoomSize, zoomSize, toX, toY);// Zoom
			}
			drawBitmap(canvas, bitmap, toX - (bitmap.getWidth() >> 1), toY
					- (bitmap.getHeight() >> 1), mPaint);
			canvas.restore();
		}
	}
	
	public static void drawScaleBitmap(Canvas canvas, Bitmap bitmap, float toX, float toY, float zoomSize, Paint mPaint) {
		if(bitmap==null){
			return;
		}
		if(zoomSize==1){
			drawBitmap(canvas, bitmap, toX - (bitmap.getWidth() >> 1), toY
					- (bitmap.getHeight() >> 1), mPaint);
		}else{
			canvas.save();
			canvas.scale(zoomSize, zoomSize, toX, toY);// Zoom 
			drawBitmap(canvas, bitmap, toX - (bitmap.getWidth() >> 1), toY
					- (bitmap.getHeight() >> 1), mPaint);
			canvas.restore();
		}
	}

}
