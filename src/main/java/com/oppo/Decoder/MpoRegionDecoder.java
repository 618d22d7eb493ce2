/*
 * Adapts MultiFocusRegionDecoder to the RegionDecoder interface for multi-image files, where the
 * index passed to decodeRegion picks the sub-image.
 */
package com.oppo.Decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import doc.MultiFocus.MultiFocusRegionDecoder;

/**
 * Mpo格式，的解码类
 */
public class MpoRegionDecoder extends RegionDecoder {
	private static final String TAG = "MpoRegionDecoder";
	/**
	 * 实际使用的解码器MultiFocusRegionDecoder
	 */
	protected MultiFocusRegionDecoder mDecoder;
	
	/**
	 * 文件是否为Mpo格式
	 * @param pathName 文件路径
	 * @return：是否为Mpo格式
	 */
	public static boolean isMpo(String pathName) {
		// The cheap, case-insensitive extension test runs first, so the content check runs only on
		// names ending in .mpo.
		return pathName != null && pathName.toLowerCase().endsWith(".mpo") && MultiFocusRegionDecoder.isMultiFocusImage(pathName);
	}
	
	public static MpoRegionDecoder newInstance(String pathName) {
		return new MpoRegionDecoder(pathName);
	}
	
	public MpoRegionDecoder(String pathName) {
		mDecoder = MultiFocusRegionDecoder.newInstance(pathName);
	}
	
	@Override
	public Bitmap decodeRegion(int index, Rect rect, BitmapFactory.Options options) {
		// Output size is the region divided by inSampleSize: a 400x300 rect with inSampleSize 2
		// asks for 200x150. inSampleSize must be at least 1, or the division throws.
		return mDecoder.getBitmap(index, rect.left, rect.top, options.inSampleSize, 
											rect.width() / options.inSampleSize, rect.height() / options.inSampleSize, 
											options.inBitmap);
	}
	
	public int judgePosition(int x, int y) {
		return mDecoder.getImageIndex(x, y);
	}
	
	@Override
	public int getWidth() {
		return mDecoder.getWidth();
	}
	
	public int size() {
		return mDecoder.size();
	}

	@Override
	public int getHeight() {
		return mDecoder.getHeight();
	}
	
	@Override
	public void recycle() {
		// The isRecycled guard lets recycle run twice, as finalize does after an explicit call.
		if (!mDecoder.isRecycled())
			mDecoder.recycle();
	}
	
	@Override
	protected void finalize() throws Throwable {
		recycle();
		
		super.finalize();
	}
	
	@Override
	public boolean isRecycled() {
		return mDecoder.isRecycled();
	}
}
