/*
 * Java handle to a native GIF decoder loaded from the gifdecoder library. Instances come only from
 * the native openInputStream, which passes its handle to the private constructor. Size limits are
 * kept in Java and pushed to native code with setLimitSize just before each frame decode in
 * getBitmap. close releases the GIF data through closeGif, while finalize frees the native object
 * with nativeDestructor.
 */
package com.oppo.Decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.InputStream;

public class Movie {
	static {
		System.loadLibrary("gifdecoder");
	}
	
	private static final String TAG = "Movie";
	private final int mNativeMovie;
	
	private int mWidthLimit;
	
	private int mHeightLimit;

    private Bitmap mBitmap;
    
    private Movie(int nativeMovie){
        // A zero handle means native creation failed, so construction throws instead of producing
        // an unusable object.
        if (nativeMovie == 0) {
            throw new RuntimeException("native movie creation failed");
        }
        mNativeMovie = nativeMovie;
        
        // -1 marks a limit as unset; getBitmap later replaces it with the natural width or height.
        mWidthLimit = -1;
        mHeightLimit = -1;
    }
    
    public void close() {
        closeGif();
        
        if (mBitmap != null) {
        	mBitmap.recycle();
        	mBitmap = null;
        }
    }
    
	public native static Movie openInputStream(InputStream is);

	public native int getTotalFrameCount();
		
	public native boolean isGifStream();
	
	public native int width();
	
    public native int height();
    
    public native int getFrameDuration(int index);
    
    public native Bitmap getFrameBitmap(int index);
    
    public native void closeGif();
    
    public native void setLimitSize(int width, int height);
    
    private static native void nativeDestructor(int nMovie);
    
    /**
     * Scales each axis down on its own to fit the target and never scales up. Example: 400x100
     * into 200x200 gives sx 0.5 and sy 1, a 200x100 result.
     */
    private static final Bitmap createBitmap(Bitmap bitmap, int destWidth, int destHeight, boolean recycle) {
    	
    	int srcWidth = bitmap.getWidth();
    	int srcHeight = bitmap.getHeight();
    	
    	float sx = 1.0f;
    	float sy = 1.0f;
    	
    	destWidth = destWidth < 1 ? 1 : destWidth;
    	destHeight = destHeight < 1 ? 1 : destHeight;
    	
    	if (srcWidth <= destWidth)
    		sx = 1.0f;
    	else
    		sx = destWidth * 1.0f / srcWidth;
    	
		if (srcHeight <= destHeight)
			sy = 1.0f;
		else
			sy = destHeight * 1.0f / srcHeight;
    	
		srcWidth *= sx;
		srcHeight *= sy;

		Bitmap retBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(retBitmap);
		
		canvas.scale(sx, sy);
		
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		canvas.drawBitmap(bitmap, 0, 0, paint);
    	
    	if (recycle) {
    		bitmap.recycle();
    	}
    	
    	return retBitmap;
    }
    
    public void setLimit(int widthLimit, int heightLimit) {
    	mWidthLimit = widthLimit < 1 ? 1 : widthLimit;
    	
    	mHeightLimit = heightLimit < 1 ? 1 : heightLimit;
    }
    
    /**
     * Fits the frame inside a square of limit by limit while keeping its aspect ratio. Example:
     * 800x400 with limit 200 gives sx 0.25, sy 0.5, scale 0.25 and a 200x100 result. A frame
     * already within the limit keeps its own size, and a limit below 1 leaves the previous limits
     * unchanged.
     */
    public void setLimit(int limit) {
    	if (limit < 1) {
    		return;
    	}
    	
    	int srcWidth = width();
    	int srcHeight = height();
    	
    	if (limit < srcWidth || limit < srcHeight) {
    		
    		float sx = limit / (1.0f * srcWidth);
        	float sy = limit / (1.0f * srcHeight);
        	
        	float scale = sx <= sy ? sx : sy;
        	
        	srcWidth *= scale;
        	srcHeight *= scale;
    	}
    	
    	mWidthLimit = srcWidth;
    	mHeightLimit = srcHeight;
    }
    
    public Bitmap getBitmap(int index) {
    	mHeightLimit = mHeightLimit == -1 ? height() : mHeightLimit;
    	mWidthLimit = mWidthLimit == -1 ? width() : mWidthLimit;
    	
    	// Limits are pushed on every call, so a setLimit made between frames takes effect on the
    	// next decode.
    	setLimitSize(mWidthLimit, mHeightLimit);
    	
    	Bitmap bitmap = getFrameBitmap(index);
		
    	return bitmap;
    }
    
    @Override
    protected void finalize() throws Throwable {
    	try {
    		if (mBitmap != null) {
    			mBitmap.recycle();
    			mBitmap = null;
    		}
    		nativeDestructor(mNativeMovie);
    	} finally {
    		super.finalize();
    	}
    }
}
