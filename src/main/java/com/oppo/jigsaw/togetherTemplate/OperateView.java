/*
 * Arranges SinglePhoto tiles over a background and lets the user press and hold one tile and drag
 * it onto another to swap their pictures, or tap a tile to hand it to a listener. setPhoto
 * supplies the path array, the ParseXml shapes and the photo list, which drawing, hit testing and
 * swapping all index by the same position. A touch-down picks the tile under the finger and posts
 * a runnable that turns on drag mode after SINGLE_CLICK_TIMEOUT; moves then add to movedX/movedY,
 * and release either reports a quick tap to the DoubleClickListener (the hosting Context) or swaps
 * paths with the tile under the finger. onDraw paints the pressed tile last so it is on top, and
 * when IsAdjust is set it rebuilds that tile once from the values given to
 * setMovedX/setMovedY/setRatio. getOutBitmap renders the layout for export, at higher resolution
 * when the application ratio exceeds 1.01.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.forActivity.MyBitmapApplication;
import com.oppo.jigsaw.util.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OperateView extends View {
	private String TAG = "OperateView" ;

	/**
	 * Same indexing as photoList and the ParseXml shapes; exchangePath swaps entries in the very
	 * array passed to setPhoto.
	 */
	private String[] pathList;
	private ArrayList<ArrayList<HashMap<String, Integer>>> areaList;
	private ArrayList<SinglePhoto> photoList;
	private ParseXml parseXml ;
	
	private Bitmap backgroundBitmap;//背景素材底图
	private DoubleClickListener dClickListener;
	private int viewWidth;//该view对应宽度
	private int viewHeight;//该view对应高度

	// 单个图片整体移动的距离
	private int movedX = 0;
	private int movedY = 0;
	// 单个图片中图片的移动距离
	private int picMovedX = 0;
	private int picMovedY = 0;
	// 单个图片的缩放比例值
	private float ratio = 1.0F;
	// 单个图片是否进入可拖动状态
	private boolean IsDrag = false;
	// 表示是否为编辑大图的状态
	public boolean IsAdjust = false;
	// 单双击的时间点
	private long down_time;
	/** 正按下图片的索引值 照片从下往上，数字从小到大*/
	private int pressedPhotoIndex = -1;
	/**
	 * One 150 ms value serves both as the hold time before drag mode and as the tap limit at
	 * release.
	 */
	private static final int SINGLE_CLICK_TIMEOUT = 150;
	private static final int DOUBLE_CLICK_TIMEOUT = 500;
	private long mFirstDownTime = -1;
	private int oldX = 0;
	private int oldY = 0;
	private int dx = 0;
	private int dy = 0;
	private int lastPointX;
	private int lastPointY;
	private int[] coord = new int[2];
	private boolean isMove = false;

	public OperateView(Context context){
		super(context);
		// The Context must implement DoubleClickListener or the cast throws ClassCastException.
		dClickListener = (DoubleClickListener) context;
		setLongClickable(true);
	}
	
    public OperateView(Context context,AttributeSet attrs){
		super(context, attrs);
		dClickListener = (DoubleClickListener) context;
		this.setLongClickable(true);
		final TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TogetherFree);
		// Falls back to 240 for either dimension when the attribute is absent.
		viewWidth = (int)(a.getDimension(0,240));
		viewHeight = (int)(a.getDimension(1,240));
		Debugger.v(TAG,"OperateView viewWidth="+viewWidth+" viewHeight="+viewHeight);
		a.recycle();
	}

	/**
	 * @param paths 各图片的路径名称
	 * @param myxml xml解析类数据管理
	 * */
	public void setPhoto(String[] paths,ParseXml myxml,ArrayList<SinglePhoto> photos) {
		Debugger.v(TAG,"setPhoto");
		pathList = paths;
		parseXml = myxml;
		// areaList only bounds the hit-test loop.
		areaList = parseXml.getAreaList();
		photoList = photos;
		this.invalidate();
	}

	/**导入底纹或者壁纸*/
	public void setBasePaper(Bitmap bitmap) {
		Debugger.v(TAG,"setBasePaper");
		backgroundBitmap = bitmap;
		setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	Debugger.v(TAG,"onMeasure");
        setMeasuredDimension(viewWidth,viewHeight);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		Debugger.v(TAG,"onDraw");
		super.onDraw(canvas);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG));
		if (photoList != null) {
			// With no tile pressed (index -1) every tile is drawn in the loop and this stays 0, so
			// the branches below act on tile 0.
			int currentRealPhotoList = 0 ;
			for (int i = 0; i < photoList.size(); i++) {
				if(i != pressedPhotoIndex){
					SinglePhoto tempPhoto = photoList.get(i);
					tempPhoto.drawCanvas(canvas);
				}else{
					currentRealPhotoList = i;
				}
			}
			// The tile is rebuilt from its path and shape with the edited offset and ratio, drawn
			// with the drag offset and stored back; IsAdjust is cleared below, so this happens
			// once per request.
			if (IsAdjust) {//如果切换到大图编辑界面，为变换的图片重新初始化参数并绘制
				ArrayList<HashMap<String, Integer>> curPointList = parseXml
						.getPointList(currentRealPhotoList);        //重新初始当前图片的形状
				// A failing recycle is only logged, so the replacement still happens.
				try {
					SinglePhoto temp = photoList.get(currentRealPhotoList);
					temp.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
				SinglePhoto tempPhoto = new SinglePhoto(
						pathList[currentRealPhotoList], curPointList);
				tempPhoto.setPicMovedX(picMovedX);              //设置图片的参数
				tempPhoto.setPicMovedY(picMovedY);
				tempPhoto.setRatio(ratio);
				tempPhoto.drawCanvas(canvas, movedX, movedY);   //设置重新绘制了的图片
				photoList.set(currentRealPhotoList, tempPhoto);
			} else if(isInPhotoList(currentRealPhotoList)) {
				SinglePhoto tempPhoto = photoList.get(currentRealPhotoList);
				tempPhoto.drawCanvas(canvas, movedX, movedY);    //最后绘制按下的图片，使其位于最上层
			}
			IsAdjust = false;
		}
	}

	/**
	 * Tiles are tested in index order and the first whose polygon holds the point wins; -1 means
	 * none or no shapes yet.
	 */
	public int getCurrentSinglePhoto(int x, int y) {
		Debugger.v(TAG,"getCurrentSinglePhoto");
		if (areaList == null) {
			return -1;
		}
		for (int i = 0; i < areaList.size(); i++) {
			if (isInPhotoList(i)) {
				SinglePhoto tempPhoto = photoList.get(i);
				if (tempPhoto.pointIsInPolygon(x, y)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Debugger.v(TAG,"onTouchEvent");
		final int action = event.getAction();
		getLocationOnScreen(coord);
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				down_time = System.currentTimeMillis();
				oldX = (int) event.getX();
				oldY = (int) event.getY();
				pressedPhotoIndex = getCurrentSinglePhoto(oldX, oldY);
				// If the finger is still down after the timeout, the runnable enables drag mode;
				// ACTION_UP removes it.
				postDelayed(runnable, SINGLE_CLICK_TIMEOUT);
				break;
			case MotionEvent.ACTION_UP:
				int oldup_x = (int) event.getX();
				int oldup_y = (int) event.getY();
				long up_time = System.currentTimeMillis();
				// A release within 150 ms counts as a tap, and that single tap is what reaches
				// onDoubleClick.
				if (up_time - down_time < SINGLE_CLICK_TIMEOUT) {
					// 是一次单击操作组成
					if(isInPhotoList(pressedPhotoIndex)){
                        //回调方法，处理双击事件
						dClickListener.onDoubleClick(photoList.get(pressedPhotoIndex));
					}
				}

				int moved_up_photoIndex = getCurrentSinglePhoto(oldup_x, oldup_y);
				// Swapping needs drag mode, a different tile under the release point and both
				// indices valid.
				if (IsDrag && (pressedPhotoIndex != moved_up_photoIndex) && isInPhotoList(moved_up_photoIndex) && isInPhotoList(pressedPhotoIndex)) {
					refreshPhotoList(pressedPhotoIndex, moved_up_photoIndex);
					// The pressed index follows the moved picture, so resetParams clears isDrag on
					// the tile at the release point.
					pressedPhotoIndex = moved_up_photoIndex;
				}
				resetParams();
				this.invalidate();
				// Removing the runnable stops drag mode from switching on after a quick release.
				this.removeCallbacks(runnable);
				break;
			case MotionEvent.ACTION_MOVE:
				Debugger.v(TAG,"onTouchEvent ACTION_MOVE");
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				dx += x - oldX;
				dy += y - oldY;
				
				if (IsDrag) {
					// Before drag mode starts, finger motion only updates oldX/oldY and the dx/dy
					// totals.
					movedX += (x - oldX);//记录该图片移动的距离
					movedY += (y - oldY);
					this.invalidate();
				}
				
				oldX = (int) event.getX();
				oldY = (int) event.getY();
				break;
		}
		return true;
	}
	
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Sets both the tile's own isDrag flag and the view's IsDrag; postInvalidate repaints
			// with the tile on top.
			if (isInPhotoList(pressedPhotoIndex)) {
				photoList.get(pressedPhotoIndex).isDrag = true;
				IsDrag = true;
				postInvalidate();
			}
		}
	};
	
	private boolean isInPhotoList(int index) {
		Debugger.v(TAG,"isInPhotoList");
		// photoList must already be set by setPhoto, since its size is read.
		if (index >= 0 && index < photoList.size()) {
			return true;
		} else {
			return false;
		}
	}

	private void refreshPhotoList(int OriItem, int CurItem) {
		Debugger.v(TAG,"refreshPhotoList");
		SinglePhoto stemp2 = photoList.get(OriItem);
		SinglePhoto ctemp2 = photoList.get(CurItem);
		int oriTempMovedX = stemp2.getPicMovedX();
		int oriTempMovedY = stemp2.getPicMovedY();
		float oriTempRatio = stemp2.getRatio();
		int cenTempMovedX = ctemp2.getPicMovedX();
		int cenTempMovedY = ctemp2.getPicMovedY();
		float cenTempRatio = ctemp2.getRatio();
		exchangePath(OriItem, CurItem);
		// ratioFlag = target ratio / pressed ratio; each tile's offset moves to the other slot,
		// rescaled, along with its own ratio. E.g. pressed ratio 1.0 offset (20,10), target ratio
		// 2.0 offset (30,0): target gets (40,20) at 1.0, pressed gets (15,0) at 2.0.
		float ratioFlag = cenTempRatio / oriTempRatio;
		refreshSinglePhoto(CurItem,((int) (oriTempMovedX * ratioFlag)),((int) (oriTempMovedY * ratioFlag)),oriTempRatio);
		refreshSinglePhoto(OriItem,((int) (cenTempMovedX / ratioFlag)),((int) (cenTempMovedY / ratioFlag)),cenTempRatio);
	}

	private void refreshSinglePhoto(int index, int x, int y, float ratio) {
		Debugger.v(TAG,"refreshSinglePhoto ratio="+ratio);
		// The shape is taken by slot while the path was swapped, so pictures trade slots but each
		// slot keeps its outline.
		ArrayList<HashMap<String, Integer>> pointList = parseXml.getPointList(index);
		try {
			SinglePhoto temp = photoList.get(index);
			temp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SinglePhoto temp = new SinglePhoto(pathList[index], pointList);
		temp.setPicMovedX(x);
		temp.setPicMovedY(y);
		temp.setRatio(ratio);
		photoList.set(index, temp);
	}

	private void exchangePath(int index1, int index2) {
		Debugger.v(TAG,"exchangePath");
		if(index1 >= 0 && index2 >= 0){
			String temp = pathList[index1];
		    pathList[index1] = pathList[index2];
		    pathList[index2] = temp;
		}
	}

	private void resetParams() {
		Debugger.v(TAG,"resetParams");
		dx = 0;
		dy = 0;
		movedX = 0;
		movedY = 0;
		IsDrag = false;
		isMove = false;
		if (isInPhotoList(pressedPhotoIndex)) {
			photoList.get(pressedPhotoIndex).isDrag = false;
		}
	}

	public void setMovedX(int movedx) {
		Debugger.v(TAG,"setMovedX");
		picMovedX = movedx;
	}
	
	public void setMovedY(int movedy) {
		Debugger.v(TAG,"setMovedY");
		picMovedY = movedy;
	}
	
	public void setRatio(float ratio) {
		Debugger.v(TAG,"setRatio");
		this.ratio = ratio;
	}
	
	public interface DoubleClickListener{
		public void onDoubleClick(SinglePhoto temp);
	}
	
	/**
	 * 导出图片
	 */
	public Bitmap getOutBitmap() {
		Debugger.v(TAG,"getOutBitmap");
		// Export size is the view size times MyBitmapApplication.Ratio, e.g. 240 x 2 = 480.
		int width = (int) (viewWidth * MyBitmapApplication.Ratio);
		int height = (int) (viewHeight * MyBitmapApplication.Ratio);
		Debugger.v(TAG,"getOutBitmap width=" + width + " height=" + height);
		Bitmap bmpOut = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpOut);
		// 设置画布的绘制方式
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawColor(Color.WHITE);
		
		//导出比例大于1的情况
		if(MyBitmapApplication.Ratio > 1.01f){
			if(backgroundBitmap != null){
				Rect rectBg = new Rect(0, 0, width, height);
				canvas.drawBitmap(backgroundBitmap, null, rectBg, null);
			}
			drawHDCanvas(canvas);
		}else{
			//导出比例不大于1的情况
		    draw(canvas);
		}

		return bmpOut;
	}
	
	private void drawHDCanvas(Canvas canvas){
		Debugger.v(TAG,"drawHDCanvas");
		Iterator<SinglePhoto> iter = photoList.iterator();
		while (iter.hasNext()) {
			SinglePhoto element = iter.next();
			element.drawHDCanvas(canvas,MyBitmapApplication.Ratio);
		}
	}
	
	public void recycle(){
		Debugger.v(TAG,"recycle");
		// The field is nulled after recycling so a second call skips it and the high-resolution
		// export draws no background.
		if (backgroundBitmap != null) backgroundBitmap.recycle();
		backgroundBitmap = null;
	}
}
