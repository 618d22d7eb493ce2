/*
 * Places one picture inside one polygonal area of a template, clips it to the polygon and draws
 * it. The constructor sorts the area's x and y values to find its bounding box, sizes a square
 * side from the box's longer edge and loads a preview bitmap and a larger one scaled by the
 * application's Ratio. drawCanvas paints the preview at screen scale and drawHDCanvas paints the
 * large bitmap for a scaled output canvas. The hit tests, the offset setters and setRatio change
 * what the next draw call shows.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.oppo.jigsaw.forActivity.MyBitmapApplication;
import com.oppo.jigsaw.util.Debugger;
import com.oppo.jigsaw.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SinglePhoto {

	private String TAG = "SinglePhoto";
	private ArrayList<HashMap<String, Integer>> pointList; // 区域列表的核心元素（单个Area）
	/**
	 * Sorted copies of the point coordinates, so index 0 holds the minimum and the last index the
	 * maximum; they no longer line up point for point with pointList.
	 */
	private int[] arrayX;
	private int[] arrayY;
	private Paint mPaint;
	private Paint shadowPaint; // 阴影绘制画笔
	private Bitmap bitmap; // 选中图片的Bitmap
	private Bitmap largeBitmap;
	private String filePath; // 选中图片路径
	private Path mPath;
	private int picSize;

	// 图片左边相比区域左边移动距离
	private int picMovedX;
	private int picMovedY;

	

	private float rect_left;
	private float rect_top;
	private float rect_right;
	private float rect_bottom;
	
	private float ratio = 1.0f; //等比缩放系数；
	
	public boolean isDrag = false; // 图片拖动标记

	public SinglePhoto(String filePath, ArrayList<HashMap<String, Integer>> l) {

		InitSinglePhoto(filePath, l);
	}
	/**
	 * The area needs at least one point, because the bounding-box math reads the first and last
	 * sorted entries. If a bitmap fails to load, a blank ARGB bitmap of the same size is used so
	 * drawing still works.
	 */
	void InitSinglePhoto(String filePath, ArrayList<HashMap<String, Integer>> l) {
		pointList = l;
		Debugger.v(TAG,"pointList.size="+pointList.size());
		this.filePath = filePath;
		getCoordArray();
		// 保存最大边为缩放的尺寸size
		picSize = setPicSize();

		//显示图
		bitmap = BitmapUtil.getBitmap(filePath, picSize, picSize);
		
		//保存的高清图
		largeBitmap = BitmapUtil.getBitmap(filePath,(int) ((float) picSize * MyBitmapApplication.Ratio),(int) ((float) picSize * MyBitmapApplication.Ratio));

		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(picSize, picSize,Bitmap.Config.ARGB_8888);
		}
		if (largeBitmap == null) {
			int largeSize = (int) ((float) picSize * MyBitmapApplication.Ratio);
			largeBitmap = Bitmap.createBitmap(largeSize, largeSize, Bitmap.Config.ARGB_8888);
		}

		initPaint();
	}

	// 获取形状区域的路径
	private Path getPath(int moveX, int moveY) {
		Path path = new Path();
		for (int i = 0; i < pointList.size(); i++) {
			int x = pointList.get(i).get("x");
			int y = pointList.get(i).get("y");
			if (i == 0) {
				path.moveTo(x + moveX, y + moveY);
			} else {
				path.lineTo(x + moveX, y + moveY);
			}
		}
		path.close();
		return path;
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);

		
		// An OUTER blur of radius 5 paints a soft halo only outside the path's edge; it is used as
		// the drag highlight.
		BlurMaskFilter blur = new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER);
		shadowPaint = new Paint();
		shadowPaint.setMaskFilter(blur);
	}

	public void drawCanvas(Canvas canvas) {
		drawCanvas(canvas, 0, 0);
	}

	/*********************************************************************
	 * 函数名：drawCanvas 功能：根据模板的坐标绘制图片
	 ******************************************************************/
	public void drawCanvas(Canvas canvas, int moduleMovedX, int moduleMovedY) {

		mPath = getPath(moduleMovedX, moduleMovedY);

		// 图片视图偏移使图片中心与路径中心重合
		int tmpOffsetX = (bitmap.getWidth() - getSizeAxis(arrayX)) / 2;
		int tmpOffsetY = (bitmap.getHeight() - getSizeAxis(arrayY)) / 2;

		rect_left = arrayX[0] - tmpOffsetX + moduleMovedX + picMovedX;
		rect_top  = arrayY[0] - tmpOffsetY + moduleMovedY + picMovedY;
		rect_right  = rect_left + bitmap.getWidth();
		rect_bottom = rect_top + bitmap.getHeight();

		RectF bitmapTargetRect = new RectF(rect_left, rect_top, rect_right,rect_bottom);

		canvas.save(); // 图片边界裁剪保存状态
		// While dragging, the halo is drawn before clipping so it stays visible outside the area.
		// The bitmap is then placed at the box's top-left corner plus the template offset, without
		// the centring or picture offsets.
		if (isDrag) {
			canvas.drawPath(mPath, shadowPaint); // 带阴影路径

			canvas.clipPath(mPath);

			int l = getPicLeft() + moduleMovedX;
			int t = getPicTop() + moduleMovedY;

			canvas.drawBitmap(bitmap, l, t, null);

		} else {

			canvas.clipPath(mPath);
			canvas.drawBitmap(bitmap, null, bitmapTargetRect, null);

		}
		canvas.restore();

		// Runs after restore, so the white outline is not clipped by the path.
		canvas.drawPath(mPath, mPaint);
	}
	
	//绘制高清图
	public void drawHDCanvas(Canvas canvas, float scale) {
		mPath = getPath(0,0);
		// Scales the path only above 1.01, which treats values near 1 as no scaling.
		if (scale > 1.01f) {
			Matrix matrix = new Matrix();
			matrix.setScale(scale,scale);
			mPath.transform(matrix);
		}
		
		//区域宽高的一半，用于求区域中心点
		int centerX = getSizeAxis(arrayX) / 2;
		int centerY = getSizeAxis(arrayY) / 2;
				
		// Centres the large bitmap on the scaled box centre: with min x 100, box width 200,
		// picture offset 10, scale 2 and bitmap width 600, the result is (100 + 100 + 10) * 2 -
		// 300 = 120.
		rect_left = (arrayX[0] + centerX + picMovedX) * scale - largeBitmap.getWidth() / 2;
		rect_top = (arrayY[0] + centerY + picMovedY) * scale - largeBitmap.getHeight() / 2;

		rect_right = rect_left + largeBitmap.getWidth() ;
		rect_bottom = rect_top + largeBitmap.getHeight() ;

		RectF bitmapTargetRect = new RectF(rect_left, rect_top, rect_right, rect_bottom);
		canvas.save(); // 图片边界裁剪保存状态
		
		canvas.clipPath(mPath);
		canvas.drawBitmap(largeBitmap, null, bitmapTargetRect, null);

		canvas.restore();

		canvas.drawPath(mPath, mPaint);
	}

	// 获取X和Y坐标数组并排序，首尾即为最小最大值
	private void getCoordArray() {
		arrayX = new int[pointList.size()];
		arrayY = new int[pointList.size()];
		for (int i = 0; i < pointList.size(); i++) {

			arrayX[i] = pointList.get(i).get("x");
			arrayY[i] = pointList.get(i).get("y");
		}

		Arrays.sort(arrayX);
		Arrays.sort(arrayY);

	}

	// 设置保存图片的目标大小（边长）
	private int setPicSize() {
		int size = 0;
		int axisX = getSizeAxis(arrayX);
		int axisY = getSizeAxis(arrayY);
		if (axisX > axisY) {
			size = axisX;
		} else {
			size = axisY;
		}
		return size;
	}

	private int getSizeAxis(int[] array) {
		return array[array.length - 1] - array[0];
	}

	// 判断某点是否在多边形(多个点)区域内
	public boolean pointIsInPolygon(int x, int y) {
		int cross = 0;
		int i = 0;
		int j = 0;
		boolean into = false;
		for (i = 0; i < pointList.size(); i++) {
			j++;
			if (j == pointList.size()) {
				j = 0;
			}

			int x1 = pointList.get(i).get("x");
			int y1 = pointList.get(i).get("y");
			int x2 = pointList.get(j).get("x");
			int y2 = pointList.get(j).get("y");

			if (y <= Math.max(y1, y2) && y >= Math.min(y1, y2)
					&& x <= Math.max(x1, x2) && y1 != y2) {
				if ((y - y1) * (x2 - x1) / (y2 - y1) > x - x1) {
					if (!into) {
						cross = 1;
						into = true;
					} else {
						cross = 0;
						into = false;
					}
				}
			}
		}
		if (cross == 1) {
			return true;
		} else {
			return false;
		}
	}

	// 判断某点是否在矩形区域
	public boolean pointInRect(int x, int y) {
		return x > arrayX[0] && x < arrayX[arrayX.length - 1]
				&& y > arrayY[0] && y < arrayY[arrayY.length - 1];
	}

	/*********************************************************************
	 * 函数名：getPointList 功能：获取当前区域的坐标列表
	 * 
	 * @return 区域所在坐标列表
	 ******************************************************************/
	public ArrayList<HashMap<String, Integer>> getPointList() {
		return pointList;
	}

	/*********************************************************************
	 * 函数名：getPicLeft 功能：获取当前图片所在区域的左边位置
	 * 
	 * @return 图片所在区域的左边位置
	 ******************************************************************/
	public int getPicLeft() {
		return arrayX[0];
	}

	/*********************************************************************
	 * 函数名：getPicTop 功能：获取当前图片所在区域的上边位置
	 * 
	 * @return 图片所在区域的上边位置
	 ******************************************************************/
	public int getPicTop() {
		return arrayY[0];
	}

	/*********************************************************************
	 * 函数名：getPicRight 功能：获取当前图片所在区域的右边位置
	 * 
	 * @return 图片所在区域的右边位置
	 ******************************************************************/
	public int getPicRight() {
		return arrayX[arrayX.length - 1];
	}

	/*********************************************************************
	 * 函数名：getPicBottom 功能：获取当前图片所在区域的底边位置
	 * 
	 * @return 图片所在区域的底边位置
	 ******************************************************************/
	public int getPicBottom() {
		return arrayY[arrayY.length - 1];
	}

	public int getPicSize() {
		return picSize;
	}

	public int getSizeX() {
		return arrayX[arrayX.length - 1] - arrayX[0];
	}

	public int getSizeY() {
		return arrayY[arrayY.length - 1] - arrayY[0];
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Holds the path built by the last draw call, and null before any draw.
	 */
	public Path getPath() {
		return mPath;
	}
	
	/**
	 * Reloads both bitmaps from the new file, scaled by the current ratio while picSize stays the
	 * same. With picSize 200, ratio 1.5 and a Ratio of 2, the sizes are 300 and 600.
	 */
	public  void  setFilePath(String path){
		filePath = path;
		int size = (int) ((float) picSize * ratio);
		int largeSize = (int) ((float) picSize * ratio * MyBitmapApplication.Ratio);
		bitmap = BitmapUtil.getBitmap(filePath, size, size);
		largeBitmap = BitmapUtil.getBitmap(filePath, largeSize, largeSize);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		if (largeBitmap == null) {
			largeBitmap = Bitmap.createBitmap(largeSize, largeSize, Bitmap.Config.ARGB_8888);
		}
	}

	public void setPicMovedX(int picMovedX) {

		this.picMovedX = picMovedX;
	}

	public void setPicMovedY(int picMovedY) {
		this.picMovedY = picMovedY;
	}

	/**
	 * Exact float comparison; only a changed value triggers the reload.
	 */
	public void setRatio(float ratio) { 
		// 缩放系数改变时按缩放后的尺寸重新加载图片
		if (this.ratio != ratio) {
			this.ratio = ratio;
			setFilePath(filePath);
		}
	}
	

	public int getPicMovedX() {
		return picMovedX;
	}

	public int getPicMovedY() {
		return picMovedY;
	}
	
	public float getRatio() { return ratio; }

	/**
	 * Releases both bitmaps through BitmapUtil.
	 */
	public void recycle() {
		BitmapUtil.recycleBitmap(bitmap);
		BitmapUtil.recycleBitmap(largeBitmap);
	}
}
