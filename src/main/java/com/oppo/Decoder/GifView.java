/*
 * ImageView that plays a GIF by driving GifDecoder from a Handler loop. Each MSG_UPDATA tick shows
 * the prefetched nextBitmap, decodes the following frame and reposts itself after the frame's
 * duration, raised to at least mMinDelay. Attach, focus and visibility callbacks start the loop by
 * sending MSG_UPDATA and stop it by removing that message. drawingBitmap is the frame on screen
 * and nextBitmap is the prefetched one.
 */
package com.oppo.Decoder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GifView extends ImageView {

	public final static int STATE_UNKNOWN_ERROR = 0;
	public final static int STATE_NOT_GIF_ERROR = 1;
	public final static int STATE_READ_IMAGE_ERROR = 2;
	
	public interface StateListener {
		void onListener(int state);
	}
	
	private static final String TAG = "GifView";

	private static final int MINIMAL_DURATION = 50;

	private GifDecoder mDecoder;

	private Bitmap drawingBitmap;
	private Bitmap nextBitmap;

	private int mTotal;
	private int mIndex;
	private int mMinDelay = MINIMAL_DURATION;
	private int MSG_UPDATA = 0x0001;

	/**
	 * -1 means no explicit limit, so loading sizes frames by the view's larger side.
	 */
	private int mLimitSize = -1;
	
	private StateListener mStateListener;

	public void setStateListener(StateListener listener) {
		mStateListener = listener;
	}
	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dropping pending copies of the same message first merges overlapping triggers from
			// attach, focus and visibility into one chain. Without it, several loops would run at
			// once.
			removeMessages(msg.what);

			if (msg.what == MSG_UPDATA) {
				updataGif();
			}
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public void setGifDecoderImage(String filePath) {
		setGifDecoderImage(filePath, true);
	}

	public void setMinDelay(int minDelay) {
		// Delays at or below MINIMAL_DURATION become MINIMAL_DURATION: 20 gives 50, while 80 stays
		// 80.
		this.mMinDelay = minDelay <= MINIMAL_DURATION ? MINIMAL_DURATION : minDelay;
	}

	private void setGifDecoderImage(String filePath, boolean tryAgain) {
		setImageBitmap(null);

		// Stopping the loop before the old decoder is closed keeps a queued tick from reading a
		// closed decoder.
		mHandler.removeMessages(MSG_UPDATA);

		if (mDecoder != null) {
			mDecoder.close();
			mDecoder = null;
		}

		mDecoder = new GifDecoder(filePath);

		if (mDecoder.isGifStream()) {
			if (mLimitSize != -1) {
				mDecoder.setLimit(mLimitSize);
			} else {
				// Before layout both sizes are 0, and Movie.setLimit ignores a limit below 1, so
				// frames then decode at full size.
				mDecoder.setLimit(Math.max(getWidth(), getHeight()));
			}

			mTotal = mDecoder.getTotalFrameCount();
			mIndex = 0;

			if (nextBitmap != null) {
				nextBitmap.recycle();
				nextBitmap = null;
			}

			if (drawingBitmap != null) {
				drawingBitmap.recycle();
				drawingBitmap = null;
			}

			nextBitmap = mDecoder.getFrameBitmap(mIndex);

			// Shows frame 0 at once and, for multi-frame files, schedules the next tick.
			updataGif();

		} else {
			Log.e(TAG, "setGifDecoderImage\t not gif");
			if (mStateListener != null) {
				mStateListener.onListener(STATE_NOT_GIF_ERROR);
			}
			
			setImageBitmap(null);
			mDecoder.close();
			mDecoder = null;
		}
	}

	public void pause() {
		mHandler.removeMessages(MSG_UPDATA);
	}

	public void play() {
		mHandler.removeMessages(MSG_UPDATA);

		if (mDecoder != null) {
			int duration = mDecoder.getFrameDuration(mIndex);

			mHandler.sendEmptyMessageDelayed(MSG_UPDATA,
					duration < mMinDelay ? mMinDelay : duration);
		}
	}

	@Override
	public void setVisibility(int visibility) {

		if (visibility == VISIBLE) {
			mHandler.sendEmptyMessage(MSG_UPDATA);
		} else {
			mHandler.removeMessages(MSG_UPDATA);
		}
		super.setVisibility(visibility);
	}

	/**
	 * Example with mTotal 3 and mIndex 0: frame 0's duration is read and mIndex becomes 1. The
	 * prefetched frame 0 is shown, frame 1 is decoded into nextBitmap, and the next tick is posted
	 * after max(duration, mMinDelay). From mIndex 2 the index wraps to 0.
	 */
	protected void updataGif() {
		if (mDecoder != null) {
			int duration = mDecoder.getFrameDuration(mIndex);
			mIndex += 1;
			if (mIndex < 0 || mIndex >= mTotal) {
				mIndex = 0;
			}

		    int nextIndex = mIndex;

			// For a single-frame GIF, nextBitmap is never replaced, so it equals drawingBitmap on
			// later ticks. It must not be recycled while it is still displayed.
			if (drawingBitmap != null && drawingBitmap != nextBitmap) {
				drawingBitmap.recycle();
			}

			drawingBitmap = nextBitmap;
			
	        setImageBitmap(drawingBitmap);
			
	        invalidate();
			
			nextIndex = nextIndex >= mTotal ? 0 : nextIndex;
			// With one frame or none, nothing is rescheduled and the image stays still.
			if (mTotal > 1) {
				nextBitmap = mDecoder.getFrameBitmap(nextIndex);

				mHandler.sendEmptyMessageDelayed(MSG_UPDATA,
						duration < mMinDelay ? mMinDelay : duration);
			}
		}
	}

	@Override
	protected void onDisplayHint(int hint) {
		if (hint != VISIBLE) {
			mHandler.removeMessages(MSG_UPDATA);
		} else {
			mHandler.sendEmptyMessage(MSG_UPDATA);
		}

		super.onDisplayHint(hint);
	}

	@Override
	protected void onAttachedToWindow() {
		mHandler.sendEmptyMessage(MSG_UPDATA);

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(MSG_UPDATA);

		super.onDetachedFromWindow();
	}

	public void setLimitSize(int limitSize) {
		mLimitSize = limitSize;

		if (mDecoder != null) {
			mDecoder.setLimit(mLimitSize);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {

		if (hasWindowFocus) {
			mHandler.sendEmptyMessage(MSG_UPDATA);
		} else {
			mHandler.removeMessages(MSG_UPDATA);
		}
		
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == VISIBLE) {
			mHandler.sendEmptyMessage(MSG_UPDATA);
		} else {
			mHandler.removeMessages(MSG_UPDATA);
		}
		super.onWindowVisibilityChanged(visibility);
	}
	


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Stops the loop before the decoder and both frames are released, so no pending tick touches
	 * them.
	 */
	public void recycle() {
		mHandler.removeMessages(MSG_UPDATA);
		
		if (mDecoder != null) {
			mDecoder.close();
			mDecoder = null;
		}

		if (drawingBitmap != null) {
			setImageBitmap(null);
			drawingBitmap.recycle();
			drawingBitmap = null;
		}

		if (nextBitmap != null) {
			nextBitmap.recycle();
			nextBitmap = null;
		}
		
		System.gc();
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		recycle();
		
		super.finalize();
	}

}
