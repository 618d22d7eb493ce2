/*
 * Wraps the platform BitmapRegionDecoder for single-image JPEG and PNG sources. Each static
 * factory maps one source type, a path, a byte range or a file descriptor, to a private
 * constructor. Construction throws IOException when the platform decoder cannot open the data. All
 * other methods forward to the wrapped decoder.
 */
package com.oppo.Decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 普通的jpeg、png图片裁剪的包装类
 */
public class OriginalRegionDecoder extends RegionDecoder {
	private static final String TAG = "OriginalRegionDecoder";
	
	private final BitmapRegionDecoder mBitmapRegionDecoder;
	
	public static OriginalRegionDecoder newInstance(String pathName) throws IOException {
		return new OriginalRegionDecoder(pathName);
	}
	
	public static OriginalRegionDecoder newInstance(byte[] data, int offset, int length) throws IOException {
		return new OriginalRegionDecoder(data, offset, length);
	}
	
	public static OriginalRegionDecoder newInstance(FileDescriptor fd) throws IOException {
		return new OriginalRegionDecoder(fd);
	}
	
	private OriginalRegionDecoder(String pathName) throws IOException {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(pathName, false);
	}
	
	private OriginalRegionDecoder(byte[] data, int offset, int length) throws IOException {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(data, offset, length, false);
	}
	
	private OriginalRegionDecoder(FileDescriptor fd) throws IOException {
		mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(fd, false);
	}
	
	@Override
	public Bitmap decodeRegion(int index, Rect rect, BitmapFactory.Options options) {
		// A single image has only index 0; any other index yields null instead of an error.
		if (index == 0) {
			return mBitmapRegionDecoder.decodeRegion(rect, options);
		}
		
		return null;
	}

	@Override
	public int getWidth() {
		return mBitmapRegionDecoder.getWidth();
	}

	@Override
	public int getHeight() {
		return mBitmapRegionDecoder.getHeight();
	}
	
	@Override
	public void recycle() {
		mBitmapRegionDecoder.recycle();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Recycling here frees the wrapped decoder's native memory even when the owner never calls
		// recycle.
		recycle();
		
		super.finalize();
	}
	
	@Override
	public boolean isRecycled() {
		return mBitmapRegionDecoder.isRecycled();
	}
}
