/*
 * Decodes GIF frames on a handler thread and hands each one to its GifScreenNail. START opens a
 * decoder from the item's stream or file path, then UPDATE messages step through the frames at
 * each frame's delay. STOP clears the pending frame, closes the decoder, puts the static bitmap
 * back on the texture and runs an optional Runnable. The screen nail's mFrameLock guards the frame
 * bitmap that the two threads share.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.oppo.Decoder.GifDecoder;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.UriImage;

import java.io.IOException;
import java.io.InputStream;

final class GifHandler extends Handler {
	public static final int STOP = 0;
	public static final int START = 1;
	public static final int UPDATE = 2;
	private GifDecoder mGifDecoder = null;
	private int mCurrentIndex;
	private GifScreenNail mScreenNail;
	private static final int DEFAULT_DELAY = 50;

	public GifHandler(Looper l, GifScreenNail t) {
		super(l);
		mScreenNail = t;
	}

	public GifDecoder getGifDecoder() {
		return mGifDecoder != null ? mGifDecoder : null;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case START:
			startPlay();
			break;
		case STOP:
			stopPlay();
			// The STOP message may carry a Runnable, which runs after playback stops, such as
			// quitting the thread.
			Runnable r = (Runnable) msg.obj;
			if (r != null) {
				r.run();
			}
			break;
		case UPDATE:
			update();
			break;
		}
	}

	private void startPlay() {
		InputStream is = null;
		try {
			// A UriImage is read through its input stream. Any other item is cast to LocalImage
			// and read from its file path.
			if (mScreenNail.getItem() instanceof UriImage) {
				is = ((UriImage) mScreenNail.getItem()).getInputStream();
				mGifDecoder = new GifDecoder(is);
			} else {
				mGifDecoder = new GifDecoder(
						((LocalImage) mScreenNail.getItem()).filePath);
			}
			if (mGifDecoder == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
			return;
		}
		// Runs on the handler's own thread, so only the decoding thread is lowered to the lowest
		// priority.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		mCurrentIndex = 0;
		sendEmptyMessage(UPDATE);
	}

	private void update() {
		// A one-frame GIF does not animate, so the screen nail is asked to stop.
		if (mGifDecoder.getTotalFrameCount() == 1) {
			mScreenNail.stopAnimate();
		} else {
			Bitmap bitmap = reshapeFrame(mGifDecoder
					.getFrameBitmap(mCurrentIndex));
			if (bitmap != null) {
				long delay = mGifDecoder.getFrameDuration(mCurrentIndex);
				// A replaced frame that the GL side has not yet taken is recycled before the new
				// one is stored.
				synchronized (mScreenNail.mFrameLock) {
					if (mScreenNail.mFrameBitmap != null) {
						mScreenNail.mFrameBitmap.recycle();
					}
					mScreenNail.mFrameBitmap = bitmap;
				}
				// Delays are at least 50 ms: a 20 ms frame waits 50, a 100 ms frame waits 100.
				sendEmptyMessageDelayed(UPDATE, delay <= DEFAULT_DELAY ? DEFAULT_DELAY
						: delay);
			} else {
				sendEmptyMessageDelayed(UPDATE, DEFAULT_DELAY);
			}

			mCurrentIndex++;
			// The index wraps to 0 after the last frame, so playback loops. With 3 frames the
			// order is 0, 1, 2, 0.
			if (mCurrentIndex >= mGifDecoder.getTotalFrameCount()) {
				mCurrentIndex = 0;
			}
		}
	}

	private void stopPlay() {
		synchronized (mScreenNail.mFrameLock) {
			mScreenNail.mFrameBitmap = null;
		}
		if (mGifDecoder != null) {
			mGifDecoder.close();
			mGifDecoder = null;
		}

		// Locked on the screen nail itself, the same lock its synchronized start and stop methods
		// use, before the static bitmap is restored to the texture.
		synchronized (mScreenNail) {
			if (mScreenNail.mTexture != null) {
				mScreenNail.mTexture.setBitmap(mScreenNail.mBitmap);
			}
		}

	}

	// Scales a frame to the size of the main screen nail bitmap when they differ.
	private Bitmap reshapeFrame(Bitmap bitmap) {
		Bitmap temp = null;
		if (bitmap == null) {
			return null;
		}
		Bitmap mainScreenNailBmp = mScreenNail.mBitmap;
		if (mainScreenNailBmp == null) {
			return bitmap;
		}
		// A frame of 200x150 over a 400x300 main bitmap is drawn stretched into a new 400x300
		// bitmap, and the source frame is recycled.
		if ((bitmap.getWidth() != mainScreenNailBmp.getWidth())
				|| (bitmap.getHeight() != mainScreenNailBmp.getHeight())) {
			temp = Bitmap.createBitmap(mScreenNail.mBitmap.getWidth(),
					mScreenNail.mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(temp);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Rect rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());
			canvas.drawBitmap(bitmap, null, rect, paint);
			bitmap.recycle();
		} else {
			return bitmap;
		}
		return temp;
	}
}
