/*
 * Abstract region decoder plus factories that choose a concrete subclass from the input.
 * decodeFile tries MPO first, then UbiFocusRegionDecoder. Failing both, it sniffs the MIME type
 * with a bounds-only decode and accepts only JPEG or PNG. The byte-array and file-descriptor
 * factories accept only JPEG or PNG.
 */
package com.oppo.Decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 区域剪切编码器，提供这一大类图片的接口封装类
 */

public abstract class RegionDecoder {
	private static final String TAG = "RegionDecoder";
	
	private static final String TYPE_JPEG = "image/jpeg";
	private static final String TYPE_PNG = "image/png";
	private static final String TYPE_UBIFOCUS = "image/ubifocus";
	private static final String TYPE_MPO = "image/mpo";
	
	/**
	 * 根据图片路径，获取相应的图片裁剪编码器
	 * 若不支持指定格式，返回null。
	 * @param pathName 图片路径
	 * @return 图片区域裁剪编码类
	 * @throws IOException 默认异常
	 */
	public static RegionDecoder decodeFile(String pathName) throws IOException {
		// A null path yields null before isMpo or the bounds decode can see it.
		if (pathName == null) {
			return null;
		}
		
		RegionDecoder decoder = null;
		// The special formats are checked before the MIME sniff, so an MPO or UbiFocus file never
		// falls through to OriginalRegionDecoder.
		if (MpoRegionDecoder.isMpo(pathName)) {
			decoder = MpoRegionDecoder.newInstance(pathName);
		} else if (UbiFocusRegionDecoder.isUbiFocus(pathName)) {
			decoder = UbiFocusRegionDecoder.newInstance(pathName);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding reads the header to fill outMimeType without allocating pixels.
			options.inJustDecodeBounds = true;
			
			try {
				BitmapFactory.decodeFile(pathName, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// If the bounds decode failed, outMimeType stays null and equalsIgnoreCase returns
			// false, so no decoder is created and null is returned.
			if (TYPE_JPEG.equalsIgnoreCase(options.outMimeType) || TYPE_PNG.equalsIgnoreCase(options.outMimeType)) {
				decoder = OriginalRegionDecoder.newInstance(pathName);
			}
		}
		
		return decoder;
	}
	
	/**
	 * 根据图片字节数据，获取相应的图片裁剪编码器
	 * 若不支持指定格式，返回null。
	 * @param data 图片数据
	 * @param offset 数据偏移量
	 * @param length 数据长度
	 * @return 图片区域裁剪编码类
	 * @throws IOException 默认异常
	 */
	public static RegionDecoder decodeByteArray(byte[] data, int offset, int length) throws IOException {
		RegionDecoder decoder = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		try {
			BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TYPE_JPEG.equalsIgnoreCase(options.outMimeType)
			|| TYPE_PNG.equalsIgnoreCase(options.outMimeType)) {
			decoder = OriginalRegionDecoder.newInstance(data, offset, length);
		} else if (!TYPE_MPO.equalsIgnoreCase(options.outMimeType)) {
			
		} else {
			
		}
		
		return decoder;
	}
	
	/**
	 * 根据文件句柄，获取相应的图片裁剪编码器
	 * 若不支持指定格式，返回null。
	 * @param fd 文件描述符类
	 * @return 图片区域裁剪编码类
	 * @throws IOException 默认异常
	 */
	public static RegionDecoder decodeFileDescriptor(FileDescriptor fd) throws IOException {
		RegionDecoder decoder = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		try {
			Rect rect = new Rect();
			// The rect only receives padding output and is then discarded.
			BitmapFactory.decodeFileDescriptor(fd, rect, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TYPE_JPEG.equalsIgnoreCase(options.outMimeType)
			|| TYPE_PNG.equalsIgnoreCase(options.outMimeType)) {
			decoder = OriginalRegionDecoder.newInstance(fd);
		} else if (!TYPE_MPO.equalsIgnoreCase(options.outMimeType)) {
			
		} else {
			
		}
		
		return decoder;
	}
	
	/**
	 * 获取pathindex的图片
	 * pathIndex:
	 * jpeg、png:0
	 * mpo:图片下标
	 * @param pathIndex 路径下标
	 * @param rect 区域方框
	 * @param options BitmapFactory.Options
	 * @return 指定方框的Bitmap
	 */
	public abstract Bitmap decodeRegion(int pathIndex, Rect rect, BitmapFactory.Options options);
	
	/**
	 * Shorthand for index 0, the only index OriginalRegionDecoder serves.
	 */
	public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
		return decodeRegion(0, rect, options);
	}
	
	public abstract int getWidth();
	
	public abstract int getHeight();
	
	public abstract void recycle();
	
	public abstract boolean isRecycled();
}
