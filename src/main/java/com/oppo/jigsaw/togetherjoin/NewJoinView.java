/*
 * Custom View that stacks a list of bitmaps in one column over a nine-patch background, and can
 * render the same stack at full resolution into a JPEG file. The constructor reads spacing from
 * XML attributes. setPhoto and setBasePaper then set the bitmaps and the paper and re-measure, and
 * onDraw scales each bitmap to picWidth. getOutBitmapPath builds a separate bitmap sized from the
 * bitmaps' own pixels and saves it. bmpList, spaceLeft, spaceTop and mBackgroundId are shared by
 * measuring, drawing and export.
 */
package com.oppo.jigsaw.togetherjoin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.forActivity.MyBitmapApplication;
import com.oppo.jigsaw.util.Debugger;
import com.oppo.jigsaw.utils.BitmapUtil;
import com.oppo.jigsaw.utils.SaveFile;

import java.util.ArrayList;

/*
 * 合照view的类
 */
public class NewJoinView extends View {
	
	private String TAG = "NewJoinView";
	private Paint paint;// 画笔
	private int picWidth;// 照片的宽度
	private int spaceLeft;// 照片左边框距离背景左边的距离
	private int spaceTop;// 第一张照片的上边框距离背景上边框的距离
	private int spaceY;// 竖排照片之间，上面一张照片的下边框距离下面一张照片的上边框距离
	private int shade_height;
	/**
	 * -1 means no paper; getOutBitmapPath skips drawing the nine-patch only in that case.
	 */
	private int mBackgroundId=-1;//背景图（合照纸）
	private int spaceLeft_side,spaceTop_side;//合照纸在侧边的时候用的值
	private int spaceLeft_bottom,spaceTop_bottom;//合照纸在底部的时候用的值
	private Context mContext;

	private ArrayList<Bitmap> bmpList;//刷新时用的bitmap列表
	
	public NewJoinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext=context;
		// Attributes are read by position in the TogetherJoinView styleable, not by name; each
		// default is a pixel value, and the cast truncates the float.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TogetherJoinView);
		picWidth = (int) a.getDimension(5, 240);//照片的宽度
		spaceLeft_side = (int) a.getDimension(2, 1);
		spaceTop_side = (int) a.getDimension(3, 2);
		spaceLeft_bottom = (int) a.getDimension(0, 0);
		spaceTop_bottom = (int) a.getDimension(1, 0);
		spaceY = (int) a.getDimension(7, 2);
		shade_height = (int) a.getDimension(4, 0);
		a.recycle();
		initParams();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParams() {
		Debugger.v(TAG,"initParams");
		bmpList = new ArrayList<Bitmap>();
		mBackgroundId=R.drawable.pic_togetherphoto_bg;
		// Starts with the bottom spacing and an empty list, so getViewHeight returns 2*spaceTop
		// before any photo is set.
		spaceLeft=spaceLeft_bottom;
		spaceTop=spaceTop_bottom;
		setPaint();// 设置抗锯齿
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Debugger.v(TAG,"onDraw");
		super.onDraw(canvas);
		// Bitmap filtering smooths the photos, which drawBmpList scales to picWidth on screen.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		drawBmpList(canvas,false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int height) {
		Debugger.v(TAG,"onMeasure");
		// Ignores the parent's specs and always sizes the view to its content.
		setMeasuredDimension(getViewWidth(), getViewHeight());
	}

	private void setPaint(){
		Debugger.v(TAG,"setPaint");
		paint=new Paint();
		paint.setAntiAlias(true);
	}
	
	/**
	 * 所有要合的照片都准备好后在回调中调用此方法将图片传入view
	 * @param bmpList：传入的图片列表
	 */
	public void setPhoto(final ArrayList<Bitmap> bmpList) {
		Debugger.v(TAG,"setPhoto");
		// Keeps the caller's list object itself; recycle() later recycles these same bitmaps.
		this.bmpList=bmpList;
		measure(getViewWidth(), getViewHeight());
		setBackgroundResource(mBackgroundId);
		invalidate();
	}
	
	public void setBasePaper(int maxImageId){
		Debugger.v(TAG,"setBasePaper");
		mBackgroundId=maxImageId;
		//如果是在边上
		if(inArray(mBackgroundId,JoinUnit.hasTemplate2Ids)){
			spaceLeft=spaceLeft_side;
			spaceTop=spaceTop_side;
		}
		else if(inArray(mBackgroundId,JoinUnit.hasTemplate2Ids)){
			spaceLeft=spaceLeft_bottom;
			spaceTop=spaceTop_bottom;
		}
		// Spacing has changed, so the size is recomputed before the new paper is applied.
		measure(getViewWidth(), getViewHeight());
		setBackgroundResource(mBackgroundId);
	}
	
	/**
	 * Linear scan; an empty array returns false.
	 */
	private boolean inArray(int _value,int[] _valueArr){
		Debugger.v(TAG,"inArray");
		for(int i=0;i<_valueArr.length;i++){
			if(_value==_valueArr[i])
				return true;
		}
		return false;
	}

	/**
	 * 画图
	 * @param canvas：画布
	 * @param isHigh：是否是高清模式（高清模式的每张照片的宽高为原图的宽高，否则宽度为picWidth）
	 */
	private void drawBmpList(Canvas canvas,boolean isHigh) {
		Debugger.v(TAG,"drawBmpList");
		// Each photo's top is the previous top plus the previous drawn height plus spaceY. For
		// example, with spaceTop 2, spaceY 2 and drawn heights 320 and 180, the tops are 2 and
		// 324.
		int mLeft=spaceLeft;
		int mTop=spaceTop;
		for (int i = 0; i < bmpList.size(); i++) {
			int mWidth;
			int mheight;
			if(isHigh){
				mWidth=bmpList.get(i).getWidth();
				mheight=bmpList.get(i).getHeight();
				if(i!=0)
					mTop=mTop+(spaceY+bmpList.get(i-1).getHeight());
			}
			else{
				mWidth=picWidth;
				mheight=getBmpHeight(i);
				if(i!=0)
					mTop=mTop+(spaceY+getBmpHeight(i-1));
			}
			Rect rect=new Rect(mLeft,mTop,mLeft+mWidth,mTop+mheight);
			// A null source rect draws the whole bitmap, stretched into rect.
			canvas.drawBitmap(bmpList.get(i), null, rect, paint);
		}
	}
	
	private int getBmpHeight(int _curPbst){
		Debugger.v(TAG,"getBmpHeight");
		int height=bmpList.get(_curPbst).getHeight();
		// Keeps the aspect ratio at picWidth: a 480x640 bitmap with picWidth 240 gives 640*240/480
		// = 320. Integer division truncates, and a bitmap width of zero throws
		// ArithmeticException.
		return (height*picWidth/bmpList.get(_curPbst).getWidth());
	}
	
	public int getViewWidth(){
		Debugger.v(TAG,"getViewWidth");
		return (picWidth+spaceLeft*2);
	}
	
	public int getViewHeight(){
		Debugger.v(TAG,"getViewHeight");
		// Sums the top margin, each scaled height plus spaceY, the shadow for hasTemplate2Ids
		// papers, then spaceTop again. Heights 320 and 180 with spaceTop 2 and spaceY 2 give
		// 2+322+182+2 = 508.
		int height=spaceTop;
		for(int i=0;i<bmpList.size();i++){
			height=height+getBmpHeight(i)+spaceY;
		}
		if(inArray(mBackgroundId,JoinUnit.hasTemplate2Ids))
			height+=shade_height;
		height+=spaceTop;//最后加上底部的间隔
		return height;
	}
	
	private int getHDViewWidth(){
		Debugger.v(TAG,"getHDViewWidth");
		// Width comes from the first bitmap only, so an empty list throws
		// IndexOutOfBoundsException.
		return (bmpList.get(0).getWidth()+spaceLeft*2);
	}
	
	private int getHDViewHeight(){
		Debugger.v(TAG,"getHDViewHeight");
		int height=spaceTop;
		for(int i=0;i<bmpList.size();i++){
			// Same sum as getViewHeight but with unscaled heights, matching drawBmpList in high
			// mode.
			height=height+bmpList.get(i).getHeight()+spaceY;
		}
		if(inArray(mBackgroundId,JoinUnit.hasTemplate2Ids))
			height+=shade_height;
		height+=spaceTop;//最后加上底部的间隔
		return height;
	}
	
	/**
	 * 生成高清合照并保存
	 * @return 保存的文件路径
	 */
	public String getOutBitmapPath(){
		Debugger.v(TAG,"getOutBitmapPath");
		final int mOutWidth=getHDViewWidth();
		final int mOutHeight=getHDViewHeight();
		Debugger.v(TAG,"getOutBitmapPath width="+mOutWidth+" height="+mOutHeight);
		Bitmap mOutBmp=Bitmap.createBitmap(mOutWidth,mOutHeight,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mOutBmp);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// 设置背景为白色
		canvas.drawColor(Color.WHITE);
		// 画背景
		if(MyBitmapApplication.Ratio>1.01F){
			if(mBackgroundId!=-1){
				NinePatchDrawable mninePatchDrawable = (NinePatchDrawable)mContext.getResources().getDrawable(mBackgroundId);
				mninePatchDrawable.setBounds(0, 0, mOutWidth, mOutHeight);//这里设置背景图片的边界（宽和高）
				mninePatchDrawable.draw(canvas);
			}
			drawHDCanvas(canvas);
		}
		else{
			draw(canvas);
		}
		String encodeFile=SaveFile.saveBmpToFile(mOutBmp, Bitmap.CompressFormat.JPEG, false);
		// The output bitmap is recycled after saving, so only the returned path stays usable.
		BitmapUtil.recycleBitmap(mOutBmp);
		return encodeFile;
	}
	/**
	 * 给出的高清画布
	 * @param mCanvas
	 */
	private void drawHDCanvas(Canvas mCanvas){
		Debugger.v(TAG,"drawHDCanvas");
		drawBmpList(mCanvas,true);
	}
	
	public int getPicWidth(){
		Debugger.v(TAG,"getPicWidth");
		return picWidth;
	}
	
	public void recycle(){
		Debugger.v(TAG,"recycle");
		// Recycles every bitmap but keeps the list, so the view should not be drawn or exported
		// again until setPhoto supplies new bitmaps.
		for(int i=0;i<bmpList.size();i++)
			BitmapUtil.recycleBitmap(bmpList.get(i));
	}
}
