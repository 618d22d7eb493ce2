/*
 * A bitmap screen nail that plays GIF animation. Its first draw starts a GifHandler on a new
 * thread, and each draw uploads the newest decoded frame to the texture. recycle and noDraw stop
 * playback, and a later draw starts a fresh thread.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.HandlerThread;
import android.os.Message;

import com.oppo.Decoder.GifDecoder;
import com.oppo.gallery3d.data.MediaItem;

public class GifScreenNail extends BitmapScreenNail {
	private GifHandler mHandler;
	private HandlerThread mThread;
	private MediaItem mItem = null;
	/**
	 * Written by the GifHandler thread and taken by updateFrame. Access goes through mFrameLock.
	 */
	protected Bitmap mFrameBitmap = null;
	protected Object mFrameLock = new Object();

	public GifScreenNail(int width, int height, MediaItem item) {
		super(width, height);
		initialize(item);
	}

	public GifScreenNail(Bitmap bitmap, MediaItem item) {
		super(bitmap);
		initialize(item);
	}
	
	private void initialize(MediaItem item) {
		mItem = item;
	}
	
	@Override
	public void recycle() {
		stopAnimate();
		super.recycle();
	}

	@Override
	public void noDraw() {
		stopAnimate();
		super.noDraw();
	}

	@Override
	public void draw(GLCanvas canvas, int x, int y, int w, int h) {
		// Starting the animation on every draw costs nothing after the first call, because the
		// handler exists by then.
		startAnimate();
		updateFrame();
		super.draw(canvas, x, y, w, h);
	}

	@Override
	public void draw(GLCanvas canvas, RectF source, RectF dest) {
		startAnimate();
		updateFrame();
		super.draw(canvas, source, dest);
	}

	private void updateFrame() {
		// A quick check outside the lock skips the work when no frame is ready or the texture
		// content is not valid. The frame is checked again under the lock.
		if (mFrameBitmap == null || mTexture == null || !mTexture.isContentValid()) {
			return;
		}
		
		synchronized (mFrameLock) {
			if (mFrameBitmap == null) {
				return;
			}
			mTexture.setBitmap(mFrameBitmap);
			// Clearing the field means each decoded frame is uploaded at most once.
			mFrameBitmap = null;
		}
	}
	
	public MediaItem getItem() {
		return mItem;
	}

	public synchronized void startAnimate() {
		// Only one thread and handler exist at a time, and startAnimate and stopAnimate are
		// synchronized with each other.
		if (mHandler == null) {
			mThread = new HandlerThread("GifThead");
			mThread.start();
			mHandler = new GifHandler(mThread.getLooper(), this);
			mHandler.sendEmptyMessage(GifHandler.START);
		}
	}

	public synchronized void stopAnimate() {
		if (mHandler != null) {
			// The decoder is closed from the calling thread before the STOP message is queued.
			GifDecoder gd = mHandler.getGifDecoder();
			if(gd != null){
				gd.close();
			}
			final Message msg = mHandler.obtainMessage(GifHandler.STOP);
			final HandlerThread thread = mThread;
			// The thread quits only once the handler has processed STOP, so stopPlay still runs on
			// it.
			msg.obj = new Runnable() {
				public void run() {
					if (thread != null) {
						thread.quit();
					}
				}
			};
			mHandler.sendMessage(msg);
			// Clearing the handler lets the next startAnimate create a new thread.
			mHandler = null;
			mThread = null;
		}
	}
}
