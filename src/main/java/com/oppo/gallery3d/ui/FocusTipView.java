/*
 * Draws an animated focus indicator centred on a point, built from a "focusing" texture and two
 * result textures (focused or failed). The trigger methods set the state and restart the scale
 * animation, and triggerFocusingResult records the outcome, either at once or 300 ms later on the
 * main looper. render advances both animations on the same animation clock, then picks the
 * continue or single drawing mode and returns whether frames remain. In single mode, if the scale
 * animation ends with no result yet, the view enters a waiting state. It holds the icon at normal
 * size and falls back to a failed result after a 1 s timeout.
 */
package com.oppo.gallery3d.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AnimationUtils;

import com.oppo.gallery3d.anim.FloatAnimation;

public class FocusTipView {
	
	/**
	 * Bound to the main looper, so the delayed results and the waiting timeout run on the main
	 * thread.
	 */
	private Handler mTimedOutHandler = null;
	/**
	 * Kept so that starting a new timeout can remove the one still pending.
	 */
	private Runnable mWaitingTimeoutRunnable = null;
	/**
	 * Built with ANIM_MAX_SCALE first and ANIM_MIN_SCALE second, and render treats a value within
	 * ANIM_SCALE_ERROR of 1.0 as its end.
	 */
	private FloatAnimation mScaleAnimationer = null;
	private FloatAnimation mDyingAnimationer = null;
	
	private ResourceTexture mFocusingTexture   = null;
	private ResourceTexture mFocusedTexture    = null;
	private ResourceTexture mFocuslessedTexture = null;
	
	/**
	 * Holds one of the ANIM_STATE_* values. Continue mode reads it to choose the result texture
	 * and draws nothing for FOCUS_NONE.
	 */
	private int mAnimationState = 0;
	private int mViewWidth      = 0;
	private int mViewHeight     = 0;
	private int mViewCenterX    = 0;
	private int mViewCenterY    = 0;
	
	private AnimationMode mAnimationMode = AnimationMode.ANIM_MODE_CONTINUE;
	
	/**
	 * Drives single mode. A new result only starts the result animation when this is Focusing or
	 * FocusWaiting.
	 */
	private FocusingResult mFocusingResult = FocusingResult.FocusCanceled;  
	
	public static enum AnimationMode {
		ANIM_MODE_CONTINUE,
		ANIM_MODE_SINGAL,
	}
	
	public static enum FocusingResult {
		Focusing,
		FocusWaiting,
		FocusFailed,
		FocusSuccessed,
		FocusCanceled,
	}
	
	private static final float ANIM_MIN_SCALE   = 1.0f;
	private static final float ANIM_MAX_SCALE   = 1.3f;
	/**
	 * A scale below 1.05 counts as finished: 1.04 ends the scale phase, while 1.06 keeps it
	 * running.
	 */
	private static final float ANIM_SCALE_ERROR = 0.05f;
	private static final int   ANIM_SCALE_DURATION   = 150;
	
	private static final float ANIM_MIN_DYING   = 0.0f;
	private static final float ANIM_MAX_DYING   = 1.0f;
	/**
	 * Single mode resets mAnimationState to none while the dying value is below 0.05.
	 */
	private static final float ANIM_DYING_ERROR = 0.05f;
	private static final int   ANIM_DYING_DURATION   = 300;
	
	private static final int ANIM_STATE_FOCUS_FAILED    = -1;
	private static final int ANIM_STATE_FOCUS_NONE      = 0;
	private static final int ANIM_STATE_FOCUS_SUCCESSED = 1;
	
	private static final int TRIGGER_RESULT_DELAY = 300;
	private static final int ANIM_WAIT_STATE_TIMEDOUT = 1000;
	
	public FocusTipView(ResourceTexture focusingTexture, ResourceTexture focusedTexture, ResourceTexture focuslessedTexture) {
		mTimedOutHandler = new Handler(Looper.getMainLooper());
		mScaleAnimationer = new FloatAnimation(ANIM_MAX_SCALE, ANIM_MIN_SCALE, ANIM_SCALE_DURATION);
		mDyingAnimationer = new FloatAnimation(ANIM_MIN_DYING, ANIM_MAX_DYING, ANIM_DYING_DURATION);
		mFocusingTexture   = focusingTexture;
		mFocusedTexture    = focusedTexture;
		mFocuslessedTexture = focuslessedTexture;
		
		// The view size is the largest dimension of the three textures, so all three must be
		// non-null. For widths 80, 100 and 90 the width is 100.
		mViewWidth  = Math.max(Math.max(mFocusingTexture.getWidth(),    mFocusedTexture.getWidth()),    mFocuslessedTexture.getWidth());
		mViewHeight = Math.max(Math.max(mFocusingTexture.getHeight(), mFocusedTexture.getHeight()), mFocuslessedTexture.getHeight());
	}
	
	public int getWidth() {
		return mViewWidth;
	}
	
	public int getHeight() {
		return mViewHeight;
	}
	
	public void setAnimationMode(AnimationMode mode) {
		mAnimationMode = mode;
	}
	
	public void setPosition(int centerX, int centerY) {
		mViewCenterX = centerX;
		mViewCenterY = centerY;
	}
	
	/**
	 * The result is known up front, and mAnimationState chooses which result texture continue mode
	 * shows. Both animations are force-stopped before the scale animation restarts, so a repeated
	 * trigger starts from the full scale again.
	 */
	public void triggerFocusingAnimation(boolean isSuccessed) {
		if (isSuccessed) {
			mAnimationState = ANIM_STATE_FOCUS_SUCCESSED;
		} else {
			mAnimationState = ANIM_STATE_FOCUS_FAILED;
		}
		
		mFocusingResult = FocusingResult.Focusing;
		mDyingAnimationer.forceStop();
		mScaleAnimationer.forceStop();
		mScaleAnimationer.start();
	}
	
	/**
	 * Leaves the outcome open. Single mode waits for triggerFocusingResult, because it draws from
	 * mFocusingResult rather than mAnimationState.
	 */
	public void triggerFocusingAnimationForResult() {
		mAnimationState = ANIM_STATE_FOCUS_SUCCESSED;
		
		mFocusingResult = FocusingResult.Focusing;
		mDyingAnimationer.forceStop();
		mScaleAnimationer.forceStop();
		mScaleAnimationer.start();
	}
	
	/**
	 * Only FocusSuccessed, FocusFailed and FocusCanceled change anything, and passing Focusing or
	 * FocusWaiting does nothing. A result starts the dying animation only after Focusing or
	 * FocusWaiting. So Focusing then FocusSuccessed starts it, and a second FocusSuccessed only
	 * reassigns the field.
	 */
	public void triggerFocusingResult(FocusingResult focusingResult) {
		FocusingResult lastFocusingResult = mFocusingResult;
		if (focusingResult == FocusingResult.FocusSuccessed ||
			focusingResult == FocusingResult.FocusFailed) {
			mFocusingResult = focusingResult;
			if (lastFocusingResult == FocusingResult.Focusing
			 || lastFocusingResult == FocusingResult.FocusWaiting) {
				mScaleAnimationer.forceStop();
				mDyingAnimationer.forceStop();
				mDyingAnimationer.start();
				mAnimationState = focusingResult == FocusingResult.FocusSuccessed ? ANIM_STATE_FOCUS_SUCCESSED : ANIM_STATE_FOCUS_FAILED;
			}
		} else if (focusingResult == FocusingResult.FocusCanceled) {
			// A cancel stops both animations and clears the state, so the next render draws
			// nothing.
			mFocusingResult = FocusingResult.FocusCanceled;
			mDyingAnimationer.forceStop();
			mScaleAnimationer.forceStop();
			mAnimationState = ANIM_STATE_FOCUS_NONE;
		}
	}
	
	/**
	 * Posts to the main looper after 300 ms and is never removed, so every call delivers its
	 * result in order.
	 */
	public void triggerFocusingResultDelayed(final FocusingResult focusingResult) {
		mTimedOutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				triggerFocusingResult(focusingResult);
			}
			
		}, TRIGGER_RESULT_DELAY);
	}
	
	// Falls back to a failed result if no result arrives while waiting.
	private void startWaitingTimeout() {
		// Removing the earlier runnable leaves only the most recent timeout pending.
		if (mWaitingTimeoutRunnable != null) {
			mTimedOutHandler.removeCallbacks(mWaitingTimeoutRunnable);
		}
		mWaitingTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// Fails only if the view is still waiting, so a result that arrived within the
				// second is kept.
				if (mFocusingResult == FocusingResult.FocusWaiting) {
					triggerFocusingResult(FocusingResult.FocusFailed);
				}
				
			}
			
		};
		mTimedOutHandler.postDelayed(mWaitingTimeoutRunnable, ANIM_WAIT_STATE_TIMEDOUT);
	}
	
	/**
	 * Both animations are advanced before either mode draws. A true return means something was
	 * drawn this frame and the caller should render again.
	 */
	public boolean render(GLCanvas canvas) {
		mScaleAnimationer.calculate(AnimationUtils.currentAnimationTimeMillis());
		mDyingAnimationer.calculate(AnimationUtils.currentAnimationTimeMillis());
		
		if (mAnimationMode == AnimationMode.ANIM_MODE_CONTINUE) {
			return renderContiuneMode(canvas);
		} else {
			return renderSingalMode(canvas);
		}
	}
	
	private boolean renderContiuneMode(GLCanvas canvas) {
		boolean hasMore = false;
		if (mScaleAnimationer.isActive()) {
			float scale = mScaleAnimationer.get();
			// At scale 1.3 a 100-pixel view is drawn 130 wide, starting 65 pixels left of the
			// centre.
			int scaleViewWidth = (int)(mViewWidth * scale);
			int scaleViewHeight = (int)(mViewHeight * scale);
			mFocusingTexture.draw(canvas, mViewCenterX - scaleViewWidth / 2, mViewCenterY - scaleViewHeight / 2, scaleViewWidth, scaleViewHeight);
			// While the scale stays within tolerance, the dying animation is restarted so that the
			// result texture follows the shrink.
			if ((scale - ANIM_MIN_SCALE) < ANIM_SCALE_ERROR) {
				mDyingAnimationer.forceStop();
				mDyingAnimationer.start();
			}
			hasMore = true;
		}
		
		// The result texture is drawn while the dying animation runs, unless a cancel has set the
		// state to none.
		if (mDyingAnimationer.isActive() && mAnimationState != ANIM_STATE_FOCUS_NONE) {
			if (mAnimationState == ANIM_STATE_FOCUS_SUCCESSED) {
				mFocusedTexture.draw(canvas, mViewCenterX - mViewWidth / 2, mViewCenterY - mViewHeight / 2, mViewWidth, mViewHeight);
			} else {
				mFocuslessedTexture.draw(canvas, mViewCenterX - mViewWidth / 2, mViewCenterY - mViewHeight / 2, mViewWidth, mViewHeight);
			}
			hasMore = true;
		}
		return hasMore;
	}
	
	private boolean renderSingalMode(GLCanvas canvas) {
		Log.w("FocusTrace", "[FocusTipView][renderSingalMode] mFocusingResult = " + mFocusingResult);
		boolean hasMore = false;
		if (mScaleAnimationer.isActive()) {
			float scale = mScaleAnimationer.get();
			int scaleViewWidth  = (int)(mViewWidth  * scale);
			int scaleViewHeight = (int)(mViewHeight * scale);
			Log.w("FocusTrace", "[FocusTipView][renderContiuneMode] ScaleAnimation, scale = " + scale);
			mFocusingTexture.draw(canvas, mViewCenterX - scaleViewWidth / 2, mViewCenterY - scaleViewHeight / 2, scaleViewWidth, scaleViewHeight);
			// At the end of the shrink with no result yet, the view moves to waiting and starts
			// the timeout. If a result already came, its dying animation starts instead.
			if ((scale - ANIM_MIN_SCALE) < ANIM_SCALE_ERROR) {
				mDyingAnimationer.forceStop();
				if (mFocusingResult == FocusingResult.Focusing) {
					mFocusingResult = FocusingResult.FocusWaiting;
					startWaitingTimeout();
				} else {
					mDyingAnimationer.start();
				}
			}
			hasMore = true;
		}
		
		// While waiting, the focusing texture is drawn at scale 1.0 every frame. Returning true
		// keeps frames coming until a result or the timeout arrives.
		if (mFocusingResult == FocusingResult.FocusWaiting) {
			int scaleViewWidth  = (int)(ANIM_MIN_SCALE * mViewWidth );
			int scaleViewHeight = (int)(ANIM_MIN_SCALE * mViewHeight);
			Log.w("FocusTrace", "[FocusTipView][renderSingalMode] KeepScalingAnimation");
			mFocusingTexture.draw(canvas, mViewCenterX - scaleViewWidth / 2, mViewCenterY - scaleViewHeight / 2, scaleViewWidth, scaleViewHeight);
			hasMore = true;
		}
		
		if (mDyingAnimationer.isActive()) {
			if (mFocusingResult == FocusingResult.FocusSuccessed) {
				Log.w("FocusTrace", "[FocusTipView][renderSingalMode] ResultAnimation - FocusSuccessed");
				mFocusedTexture.draw(canvas, mViewCenterX - mViewWidth / 2, mViewCenterY - mViewHeight / 2, mViewWidth, mViewHeight);
			} else if (mFocusingResult == FocusingResult.FocusFailed) {
				Log.w("FocusTrace", "[FocusTipView][renderSingalMode] ResultAnimation - FocusFailed");
				mFocuslessedTexture.draw(canvas, mViewCenterX - mViewWidth / 2, mViewCenterY - mViewHeight / 2, mViewWidth, mViewHeight);
			} else if (mFocusingResult == FocusingResult.FocusCanceled) {
				mAnimationState = ANIM_STATE_FOCUS_NONE;
				mDyingAnimationer.forceStop();
			}
			
			float dying = mDyingAnimationer.get();
			if ((dying - ANIM_MIN_DYING) < ANIM_DYING_ERROR) {
				mAnimationState = ANIM_STATE_FOCUS_NONE;
			} 
			hasMore = true;
		}
		return hasMore;
	}
	
}
