/*
 * Draws a full-width band filled with a background colour, with a location caption from a
 * LocaleTip centred in it, and fades the band in and out. The LocaleTip is built from the same
 * text paint used for measuring. Each state change it reports invalidates the view, so the caption
 * is redrawn once its text is ready. show and hide only set the target; each render then moves the
 * current alpha a step toward that target.
 */
package com.oppo.gallery3d.map;

import android.graphics.Paint;
import android.text.TextPaint;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.ui.GLCanvas;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.StringTexture;

public class LocaleTipView extends GLView {
	private float mHideAlpha = 0.0f;
	private float mShowAlpha = 1f;
	/**
	 * Starts fully shown, so the first frames need no fade-in.
	 */
	private float mCurrentAlpha = mShowAlpha;
	/**
	 * Once alpha is within this distance of its target, the fade counts as finished and no more
	 * frames are requested.
	 */
	private float mErrorAlpha = 0.01f;
	/**
	 * Each frame closes 7% of the gap that remains, which gives an ease-out curve.
	 */
	private float mVisibleAnimFactor  = 0.07f;
	private boolean mIsShown = true;

	private final LocaleTip mTip;
	private int mBgColor;
	private TextPaint mPaint;
	private int mPadding;
	


	public LocaleTipView(GalleryActivity activity) {
		mPaint = StringTexture.getDefaultPaint(activity.getResources().getDimensionPixelSize(
				R.dimen.timer_album_page_map_title_size), activity.getResources().getColor(
				R.color.timer_album_page_map_title_text_color));
		mBgColor = activity.getResources().getColor(R.color.timer_album_page_map_title_bg_color);
		mPadding = activity.getResources().getDimensionPixelSize(R.dimen.timer_album_page_map_title_padding);
		mTip = new LocaleTip(activity,mPaint);
		// Redraw when the tip's location state changes, so a newly loaded caption appears.
		mTip.setStateListener(new Location.StateListener() {
			public void OnStateChange() {
				invalidate();
			}			
		});
	}

	public void setAlbum(MediaSet album) {
		mTip.setAlbum(album);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		Paint.FontMetricsInt metric = mPaint.getFontMetricsInt();
		// The height is one text line (bottom minus top of the font metrics) plus padding above
		// and below; the width is passed through from widthSpec.
		int height = metric.bottom -metric.top + 2*mPadding;
		setMeasuredSize(widthSpec, height);
	}


	public void pause() {
		mTip.cancel();
	}

	@Override
	protected void render(GLCanvas canvas) {
		// The alpha is advanced before it is applied, so this frame already uses the new value.
		updateAnimation(canvas);
		canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
		canvas.setAlpha(mCurrentAlpha);	
		canvas.fillRect(0, 0, getWidth(), getHeight(), mBgColor);
		StringTexture t = mTip.getStringTexture();
		if (t != null) {
			// The caption is centred horizontally, with its top at the padding inset.
			t.draw(canvas, (getWidth() - t.getWidth()) / 2, mPadding);
		}
		super.render(canvas);
		canvas.restore();
	}
	/**
	 * Moves mCurrentAlpha toward the target by a fixed fraction of the remaining gap. When fading
	 * in from 0, alpha goes to 0.07, then about 0.135, and so on, and stops once the gap is 0.01
	 * or less. It returns true and invalidates while frames are still needed.
	 */
	private boolean updateAnimation(GLCanvas canvas) {
		boolean more = false;
		if (mIsShown) {
			if ((mShowAlpha - mCurrentAlpha) > mErrorAlpha) {
			    more = true;
			    float factor = (mShowAlpha - mCurrentAlpha) * mVisibleAnimFactor;
		    	mCurrentAlpha += factor;
			} 
		} else {
			// When hiding, the gap is negative, so the test compares it against the negated
			// threshold.
			if ((mHideAlpha - mCurrentAlpha) < -mErrorAlpha) {
				more = true;
			    float factor = (mHideAlpha - mCurrentAlpha) * mVisibleAnimFactor;
				mCurrentAlpha += factor;
			}	
		}
		if (more) {
			invalidate();
		}
		return more;
	}

	public void show(boolean isInstantly) {
		if (!mIsShown) {
			mIsShown = true;
			if (isInstantly) {
				// An instant show jumps straight to full alpha. Otherwise render eases toward it.
				mCurrentAlpha = mShowAlpha;
			}
			invalidate();
		}
	}

	public void hide(boolean isInstantly) {
		if (mIsShown) {
			mIsShown = false;
			if (isInstantly) {
				mCurrentAlpha = mHideAlpha;
			}
			invalidate();
		}
	}
}
