/*
 * Draws a bar across the middle third of the view with a thumb the user drags to pan the wallpaper
 * preview. onLayout fixes the bar's start and width and centres the thumb; onDraw recomputes the
 * clip geometry from the current width, draws bar and thumb, and stores the thumb bounds as the
 * hit area for the next touch. A drag that starts inside that area moves the thumb and passes its
 * place, 0 at the left stop to 1 at the right, to SetWallpaperView.previewImageScroll, while
 * CropImage shows or hides its clip text. SetWallpaperView and SetWallpaperViewText must be called
 * before touch input arrives.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.CropImage;

/**
 * A horizontal clip bar whose thumb can be dragged to scroll the wallpaper preview.
 */

public class WallpaperClipView extends View  {
	private boolean mbTouchLeft = true;
	/**
	 * True only while the current gesture began on the thumb; ACTION_MOVE is ignored otherwise.
	 */
	private boolean mbClipTouched;
	private Drawable mBubbleLeft;
	private Drawable mBubbleRight;
	private Drawable mProgressBg;
	private Drawable mProgressClip;
	private Drawable mProgressHigh;
	/**
	 * Left margin of the clip range in pixels, reset to a sixth of the view width on each draw.
	 */
	private int miOneEighth;
	private int miBubbleWidth;
	private int miBubbleHeight;
	private int miProgressHeight;
	/**
	 * Thumb bounds from the last onDraw, used as the hit area on ACTION_DOWN.
	 */
	private Rect mTouchTimeRect = new Rect();
	private Paint mPaint;
	private SetWallpaperView mSetWallpaperView;
	private WallpaperClipListenner mWallpaperClipListenner;
	
	public static final int PROGRESS_PLAYING  = 0;
	public static final int PROGRESS_CLIP_BEGIN = 1;
	public static final int PROGRESS_CLIP_END = 2;
	/**
	 * Minimum clip length in units of mMax; checkClip converts it to pixels under a local name.
	 */
	public static final int MIN_CLIP_LENGTH = 40000;
	private static final int MIN_PLAY_PROGRESS = 7;
	
	/**
	 * Starts at 1000 and setMax accepts only positive values, so this divisor is never zero.
	 */
	private long mMax = 1000L;
	private final String TAG = "WallpaperClipView";
	private Rect mRect;
	private boolean mbShowProgress = true;
	private CropImage mCropImage;
	/**
	 * mStartPosition is the bar's left edge, mScrollWidth its width and mMiddlePosition the
	 * thumb's centre x.
	 */
	private int mStartPosition = 0;
	private int mMiddlePosition = 0;
	private int mScrollWidth = 0;
	private Toast mToast;
	/**
	 * Pixel length that the whole mMax range maps onto, two thirds of the view width once drawn.
	 */
	public int miProgressLength;
	/**
	 * miClipBegin and miClipEnd are the clip range as x coordinates in pixels.
	 */
	private int miClipBegin;
	private int miClipEnd;
	private long mlUserProgress;
	/**
	 * mlUserBeginPos and mlUserEndPos are the same range in units of mMax.
	 */
	private long mlUserBeginPos;
	private long mlUserEndPos;
	private float mfLastX;
	
	public WallpaperClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These defaults must precede init, which seeds miClipBegin from miOneEighth; the first
        // onDraw replaces both from the real width.
        miOneEighth = 60;
        miProgressLength = 360;
        mPaint=new Paint(); 
        mRect = new Rect(); 
        init(context);
    }

    public WallpaperClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        miOneEighth = 60;
        miProgressLength = 360;
        mPaint=new Paint(); 
        mRect = new Rect(); 
        init(context);
    }

    public WallpaperClipView(Context context) {
        super(context);
        miOneEighth = 60;
        miProgressLength = 360;
        mPaint=new Paint(); 
        mRect = new Rect(); 
        init(context);
    }
    
    private void init(Context context){
    	Resources r = context.getResources();
        mProgressBg   = r.getDrawable(R.drawable.clip_progress_bg);
        mProgressClip   = r.getDrawable(R.drawable.clip_progress);
        miProgressHeight = mProgressClip.getIntrinsicHeight();
        mPaint.setColor(0xff000000); 
        mPaint.setAntiAlias(true);
        mlUserBeginPos = 0;
        mlUserEndPos = mlUserBeginPos + 250;
        miClipBegin= miOneEighth;
        // Returns at once here, because the view has no width yet.
        setClipInternal(false);
    }
    
    private void drawingCaclc(int w, int h) {
        // For a 900-wide view this gives a length of 600 and a margin of 150, so a begin position
        // of 0 maps to miClipBegin 150.
        miProgressLength =(w * 2) / 3;
        int oneEighth = w / 6;
        // Only when the margin changes, on the first draw or after a resize, is the pixel start
        // rebuilt from mlUserBeginPos, so an ordinary redraw keeps the dragged place.
        if (miOneEighth != oneEighth) {
        	Log.v(TAG, "drawingCaclc W CHANGED  w =" + w + "oneEighth =" + oneEighth);
        	Log.v(TAG, "drawingCaclc W CHANGED  mlUserBeginPos =" + mlUserBeginPos + "mlUserEndPos =" + mlUserEndPos);
        	miClipBegin = (int) (mlUserBeginPos * miProgressLength  / mMax) + oneEighth;
        	miClipEnd = miClipBegin + 250 ;
        }
        miOneEighth = oneEighth;
        checkClip();
    }


    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For a 900-wide view the bar spans 300 to 600 and the thumb starts centred at 450; each
        // layout recentres it.
        mStartPosition = getWidth() / 3;
        mScrollWidth = getWidth() / 3;
        mMiddlePosition = mStartPosition + mScrollWidth / 2;
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	int viewWidth = getWidth();
    	drawingCaclc(viewWidth, getHeight());
    	Rect r = mRect;
        // The hit area is the thumb's own rectangle, half the bar wide and centred on
        // mMiddlePosition.
        mTouchTimeRect.left = mMiddlePosition - mScrollWidth / 4;
        mTouchTimeRect.top = 0;
        mTouchTimeRect.right = mMiddlePosition+ mScrollWidth / 4 ;
        mTouchTimeRect.bottom = getHeight();
		int iColor = mPaint.getColor();
		float fTextSize = mPaint.getTextSize();
		mPaint.setColor(0xff2182ad);
		mPaint.setTextSize(fTextSize);
		mPaint.setColor(iColor);

		 r.set(mStartPosition, 0, mStartPosition + mScrollWidth, getHeight());
		 mProgressBg.setBounds(r);
         mProgressBg.draw(canvas);
        if (mbShowProgress) {
        	// With bar 300 to 600 and middle 450, the thumb covers 375 to 525; the drag stops keep
        	// it inside the bar.
        	r.set(mMiddlePosition  - mScrollWidth / 4, 0, mMiddlePosition + mScrollWidth / 4, getHeight());
            mProgressClip.setBounds(r);
            mProgressClip.draw(canvas);
            int iProgress = (int) (mlUserProgress * miProgressLength  / mMax);
        }
        
        super.onDraw(canvas);
    }

    public void setMax(long lMax){
    	if (lMax > 0) {
    		mMax = lMax;
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mCropImage.onShowClipText(true);
            mfLastX = event.getX();
            int left = (int) event.getX();
            // A press right of the bar jumps the thumb centre to the right stop.
            if (left > mStartPosition + mScrollWidth) {
                mMiddlePosition = mStartPosition + mScrollWidth * 3 / 4;
            }
            setClipInternal(true);
            // The test uses the rectangle from the last draw, so the jump just above is not yet
            // part of it; returning false on a press means the view gets no further events of this
            // gesture.
            if (mTouchTimeRect.contains((int)(mfLastX), (int)event.getY())) {
                mbClipTouched = true;
                miClipBegin = (int)mfLastX;
                notifyClipChanged();
            } else {
                mbClipTouched = false;
                mCropImage.onShowClipText(false);
                return false;
            }
            break;

        case MotionEvent.ACTION_UP:
        	mCropImage.onShowClipText(false);
            setClipInternal(true);
        	// An up event at x 0 or less returns at once, keeping the last x.
        	if (event.getX() > 0) {
        		mfLastX = event.getX();
        	} else {
        		return true;
        	}
            break;

        case MotionEvent.ACTION_CANCEL:
            mCropImage.onShowClipText(false);
            if (event.getX() <= 0) {
        		return true;
        	}
            break;

        case MotionEvent.ACTION_MOVE:
            if (event.getX() <= 0 || !mbClipTouched) {
                return true;
            }
            int scrolleft = (int) event.getX();
            int endPosition = getWidth();
            int scrollright = scrolleft + mScrollWidth;
            // Right stop: with the 900-wide example a finger at 525 or more pins the thumb centre
            // at 525 and reports 1.
            if (scrolleft >= mStartPosition + mScrollWidth * 3 / 4) {
                miClipBegin = scrollright;
                mMiddlePosition = mStartPosition + mScrollWidth / 2 + mScrollWidth / 4;
                setClipInternal(true);
                mSetWallpaperView.previewImageScroll(1f);
                break;
            } else if (scrolleft <= mStartPosition + mScrollWidth / 4) {
                mMiddlePosition = mStartPosition + mScrollWidth / 4;
                setClipInternal(true);
                mSetWallpaperView.previewImageScroll(0f);
                break;
            }
            // Between the stops the thumb follows the finger; a finger at 450 gives (450 − 300 −
            // 75) / 150 = 0.5 below.
            miClipBegin = (int)event.getX();
            mMiddlePosition = miClipBegin;
            mfLastX = event.getX();
            setClipInternal(true);
            // position of the thumb within its travel range, handed to the preview
            float initX = (float) (mMiddlePosition - mStartPosition - mScrollWidth / 4) / (mScrollWidth / 2);
            mSetWallpaperView.previewImageScroll(initX);
            break;
        }
        return true;
    }
    
    public void SetWallpaperView(SetWallpaperView papaperview) {
    	mSetWallpaperView = papaperview;
    }
    
    public void SetWallpaperViewText(CropImage cropimage) {
    	mCropImage = cropimage;
    }
    private void setClipInternal(boolean bFromDrag) {
        // Before the first layout there is no width to measure against, so nothing is computed.
        if (getWidth() == 0) {
            return;
        } 
        checkClip();
        if (bFromDrag) {
	        // With mMax 400000 and a 900-wide view, miClipBegin 450 gives (450 − 150) × 400000 /
	        // 600 = 200000, and the end becomes 240000.
	        mlUserBeginPos =  (miClipBegin - miOneEighth ) * mMax / miProgressLength ;
	        mlUserEndPos = mlUserBeginPos + MIN_CLIP_LENGTH;
	        // Near the top of the range the end is pinned to mMax and the begin pulled back to
	        // keep the minimum length.
	        if (mlUserEndPos >= mMax) {
	        	mlUserEndPos = mMax;
	        	mlUserBeginPos = mMax - MIN_CLIP_LENGTH;
	        }
        }  
        invalidate();
    }

	private void checkClip() {
    	// Pixel width of the minimum length; with mMax 400000 and a length of 600 it is 40000 ×
    	// 600 / 400000 = 60.
    	final int MIN_CLIP_LENGTH = (int) (40000 * miProgressLength / mMax);
        int viewWidth = getWidth();
        // Latest pixel start that still leaves the minimum length and the right margin; the
        // example gives 900 − 150 − 60 = 690.
        int leftClipMax = viewWidth - miOneEighth - MIN_CLIP_LENGTH;
        // A start left of the margin is pulled to it and the unit begin reset to 0.
        if (miClipBegin < miOneEighth) {
        	miClipBegin = miOneEighth;
            mlUserBeginPos = 0; 
        	miClipEnd =  miClipBegin + MIN_CLIP_LENGTH;
        } 
        // A start at or past the limit is pinned there and the unit range set to its last
        // minimum-length span.
        if (miClipBegin >= leftClipMax) {
        	miClipBegin = leftClipMax;
        	mlUserEndPos = mMax;
        	mlUserBeginPos = mMax - WallpaperClipView.MIN_CLIP_LENGTH;
        }
        miClipEnd =  miClipBegin + MIN_CLIP_LENGTH;
        // The end never passes the right margin, 750 in the example.
        if (miClipEnd >= getWidth() - miOneEighth ) {
        	miClipEnd = getWidth() - miOneEighth;
        }
    }

    public void setWallpaperClipListenner(WallpaperClipListenner wallpaperclipllistenner){
        mWallpaperClipListenner = wallpaperclipllistenner;
    }
    
    public interface WallpaperClipListenner {
    }

	private void showToast(int iId) {
		// One Toast is created on first use and reused, so a later call replaces the shown text
		// instead of stacking toasts.
		if (mToast == null) {
			mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
		}
		Log.v(TAG, "showToast "+iId);
		mToast.setText(iId);
		mToast.show();
	}
    
	public void setIsTrackingLeftThumb(boolean bFromLeftThumb) {
		mbTouchLeft = bFromLeftThumb;
        invalidate();
	}

	private void notifyClipChanged() {
		if (null != mWallpaperClipListenner) {
		}
	}
    
}
