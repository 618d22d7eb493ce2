/*
 * Draws a menu button over images whose decoder is an MpoRegionDecoder and tracks which sub-image
 * is selected. setRegionDecoder enables the bar only for that decoder type, resets or restores the
 * index, and reports index and decoder changes through the Listener. judgePosition asks the
 * decoder, on the thread pool, for the sub-image at a point and keeps only the newest task's
 * answer. saveStatus and setRegionDecoder work as a pair, so reopening the same photo restores the
 * saved index once. A touch on the menu button becomes a click on release, while a progress track
 * and finger share the layout and hit-testing math.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import com.oppo.Decoder.MpoRegionDecoder;
import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.ThreadPool;

public class MpoControlBarView extends GLView {
    private static final boolean DEBUG_LAYOUT = false;

    private static final String TAG = "MpoControlBarView";

    private final ResourceTexture mMenuButton;
    private final ResourceTexture mProgressFinger;
    private final NinePatchTexture mProgressBg;

    private final Context mContext;

    /**
     * Shared scratch rect. getMenuButtonRect and getProgressFingerRect both write into it, so each
     * result holds only until the next call.
     */
    private Rect mTmpRect = new Rect(); // the bounds use relative position
    /**
     * Track bounds, set in onLayout relative to the view.
     */
    private Rect mProgressBgRect = new Rect();
    
    private boolean mTouchProgress;

    private boolean mTouchMenuButton;

    /**
     * Selected sub-image, from 0 to mTotal.
     */
    private int mIndex;

    /**
     * Highest sub-image index, which is the decoder size minus one.
     */
    private int mTotal;

    /**
     * Touch coordinate along the track axis (x in portrait, y otherwise) at the start of a drag;
     * with mMotionCurrent, the difference shifts the finger away from mIndex's position.
     */
    private float mMotionDown;

    private float mMotionCurrent;

    private boolean mPortrait;

    private Listener mListener;
    
    private MpoRegionDecoder mDecoder;
    
    /**
     * Written by saveStatus and consumed once by setRegionDecoder.
     */
    private Status mStatus;
    
    private boolean mIsMenuVisible;
    
    /**
     * Height kept free below the menu button while the menu is visible; it also adds to the
     * portrait measured height.
     */
    private int mIgnoreHeight;

    private Future<?>    mTask;
    
    private JudgePositionListener mJobListener;
    
    private ThreadPool mThreadPool;
    
    /**
     * The hint toast appears only on the first change to visible.
     */
    private boolean mIsNeedShowToast;
    public interface Listener {

        public void onClickMenuButton();

        public void onIndexChange(int i);

        public MediaItem getCurrentPhoto();

        public void onDecoderChange(boolean isMpo);

    }

    public MpoControlBarView(GalleryActivity activity) {
        mThreadPool = activity.getThreadPool();
        mContext = activity.getAndroidContext();
        mMenuButton = new ResourceTexture(mContext, R.drawable.mpo_control_menu);
        mProgressFinger = new ResourceTexture(mContext,
                R.drawable.mpo_control_finger);
        mProgressBg = new NinePatchTexture(mContext,
                R.drawable.mpo_control_progress_bg);
        mIsNeedShowToast = true;
        setVisibility(GLView.INVISIBLE);
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(mIsNeedShowToast && visibility == GLView.VISIBLE) {
            mIsNeedShowToast = false;
            Toast.makeText(mContext, R.string.mpo_operate_toast,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    public void setRegionDecoder(RegionDecoder decoder) {
        if(decoder instanceof MpoRegionDecoder) {
            mDecoder = (MpoRegionDecoder) decoder;
            // For example, a decoder holding 3 images gives mTotal 2, so indices run 0..2.
            mTotal = mDecoder.size() - 1;
            mIndex = 0;
            // A saved index is restored only if it was saved with a decoder and the listener's
            // current photo is the same item. The status is then marked used, so later decoders
            // start at 0.
            if(mStatus != null && mStatus.isValid) {
                if(mListener != null && mListener.getCurrentPhoto() == mStatus.item) {
                    mIndex = mStatus.index;
                    mStatus.isValid = false;
                }
            }
            // The listener hears about the index before it hears about the decoder change.
            notifyIndex(mIndex);
            invalidate();
        } else {
            mDecoder = null;
        }
        
        // Also called for any other decoder type, with false.
        if(mListener != null) {
            mListener.onDecoderChange(mDecoder != null);
        }
    }
    
    public void judgePosition(int x, int y) {
        if(mDecoder != null) {
            // The previous lookup is cancelled and dropped, so only the task held in mTask can
            // update the index.
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
            if(mJobListener == null) {
                mJobListener = new JudgePositionListener();
            }
            mTask = mThreadPool.submit(new JudgePositionJob(x, y), mJobListener);
        } 
    }
    
    private class JudgePositionJob implements ThreadPool.Job<Integer> {
        private int mX;

        private int mY;
        
        public JudgePositionJob(int x, int y) {
            mX = x;
            mY = y;
        }
        @Override
        public Integer run(ThreadPool.JobContext jc) {
            // The decoder field is read again on the worker, so a decoder cleared in the meantime
            // yields -1.
            return mDecoder != null? mDecoder.judgePosition(mX, mY): -1;
        }
        
    }
    
    private class JudgePositionListener implements FutureListener<Integer> {

        @Override
        public void onFutureDone(Future<Integer> future) {
            // Results from superseded tasks fail the identity check, and -1 means no sub-image at
            // that point; neither changes the index.
            if(future != null && mTask == future) {
                if(future.get() != -1) {
                    mIndex = future.get();
                    notifyIndex(mIndex);
                    invalidate();
                }
            }
        }
    }
    
    public int getIndex() {
        return mIndex;
    }

    public boolean isUserControlValid() {
        return mDecoder != null && !mIsMenuVisible;
    }

    public boolean isValid() {
        return mDecoder != null;
    }

    private class Status {
        public boolean isValid;
        public MediaItem item;
        public int index;
    }
    
    public void saveStatus() {
        // A pending lookup is cancelled so it cannot change mIndex after the status is saved.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if(mStatus == null) {
            mStatus = new Status();
        }
        // Item and index are written only while a decoder is present. Otherwise isValid is false,
        // and setRegionDecoder ignores the old values.
        mStatus.isValid = isValid();
        if(mStatus.isValid) {
            mStatus.item = mListener != null? 
                    mListener.getCurrentPhoto() : null;
            mStatus.index = mIndex;
        }
    }
    
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void measure(int widthSpec, int heightSpec) {
        // Calls onMeasure directly instead of going through the base class measure.
        onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int wantW = 0;
        int wantH = 0;
        // Orientation comes from the configuration; the measure specs are not read.
        mPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if(mPortrait) {
            // Portrait asks for the larger of two heights: the ignored height plus 8dp plus the
            // button, or 35dp plus the button, 15dp and the thicker of finger and track. Width is
            // 0.
            int top_preference = mIgnoreHeight + GalleryUtils.dpToPixel(8) + mMenuButton.getHeight();
            int bottom_preference = GalleryUtils.dpToPixel(35) + mMenuButton.getHeight() + 
                GalleryUtils.dpToPixel(15) +  Math.max(mProgressFinger.mHeight, mProgressBg.mHeight);
            wantW = 0;
            wantH = Math.max(top_preference, bottom_preference);
        } else {
            // Landscape mirrors this in width: 35dp, the wider of finger and track, 15dp and the
            // button. Height is 0.
            wantW = GalleryUtils.dpToPixel(35) + Math.max(mProgressFinger.mWidth, mProgressBg.mWidth)
                    + GalleryUtils.dpToPixel(15) + mMenuButton.getWidth();
            wantH = 0;
        }
        setMeasuredSize(wantW, wantH);
    }

    @Override
    protected void onLayout(boolean changeSize, int left, int top, int right,
            int bottom) {
        super.onLayout(changeSize, left, top, right, bottom);
        mPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        
        int w = right - left;
        int h = bottom - top;
        
        int mpo_Height= GalleryUtils.dpToPixel(27);
        int mpo_Gaph=GalleryUtils.dpToPixel(85);
        int mpo_Gapw=GalleryUtils.dpToPixel(34);
        // When the view is taller than wide, the track is horizontal, 27dp thick, inset 34dp left
        // and right, with its bottom 85dp above the view's bottom. Otherwise it is vertical, 27dp
        // thick, with its right edge 85dp in from the view's right and 34dp insets top and bottom.
        if(h > w) {
           int mpo_l=GalleryUtils.dpToPixel(34);
            mProgressBgRect.left = mpo_l;
            mProgressBgRect.top = h - mpo_Height - mpo_Gaph;
            mProgressBgRect.right = w - mpo_Gapw;
            mProgressBgRect.bottom = h - mpo_Gaph;
        } else {
        	int portTop = GalleryUtils.dpToPixel(85);
            int portRight = GalleryUtils.dpToPixel(34);
            mProgressBgRect.left = w - mpo_Height - portTop;
            mProgressBgRect.top = portRight;
            mProgressBgRect.right = w - portTop;
            mProgressBgRect.bottom = h - portRight;
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        if (getWidth() > 0 && getHeight() > 0) {
            // The rect is recomputed every frame because it depends on mIsMenuVisible and the
            // current size.
            getMenuButtonRect();
            mMenuButton.draw(canvas, mTmpRect.left, mTmpRect.top);
            if(mIsMenuVisible) {
            }
        }        
    }

    public void setState(boolean b) {
        // While true, the menu button moves up and isUserControlValid reports false.
        mIsMenuVisible = b;
        invalidate();
    }
    
    public void setIgnoreHeight(int height) {
        mIgnoreHeight  = height;
    }
    
    private Rect getMenuButtonRect() {
        // The button is right-aligned 13dp from the edge. Its bottom sits 35dp above the view
        // bottom when the menu is hidden, and 8dp above the ignored height when it is visible.
        int offset = GalleryUtils.dpToPixel(13);
        int vertical = GalleryUtils.dpToPixel(mIsMenuVisible ? 8 : 35);
        mTmpRect.left = getWidth() - mMenuButton.getWidth() - offset;
        mTmpRect.top = getHeight() - mMenuButton.getHeight() - (mIsMenuVisible? mIgnoreHeight: 0) - vertical; 
        mTmpRect.right = mTmpRect.left + mMenuButton.getWidth();
        mTmpRect.bottom = mTmpRect.top + mMenuButton.getHeight();
        return mTmpRect;
    }

    private Rect getProgressFingerRect() {
        int distance = 0;
        if (mPortrait) {
            // Travel is the track length minus the finger size along the track axis.
            distance = mProgressBgRect.width() - mProgressFinger.getWidth();
        } else {
            distance = mProgressBgRect.height() - mProgressFinger.getHeight();
        }

        // Integer division of mIndex by mTotal scaled to the travel places the finger, then the
        // drag delta moves it and the result is clamped to the track. For example, travel 400,
        // mTotal 4 and mIndex 1 give 100, and a 30px drag makes it 130.
        int offset = (int) (mIndex * distance / mTotal + mMotionCurrent - mMotionDown);
        if (offset < 0) {
            offset = 0;
        } else if (offset > distance) {
            offset = distance;
        }

        if (mPortrait) {
            mTmpRect.left = mProgressBgRect.left + offset;
            // The finger is centred across the track using the two textures' natural sizes.
            mTmpRect.top = mProgressBgRect.top
                    + (mProgressBg.mHeight - mProgressFinger.mHeight) / 2;
        } else {
            mTmpRect.left = mProgressBgRect.left
                    + (mProgressBg.mWidth - mProgressFinger.mWidth) / 2;
            mTmpRect.top = mProgressBgRect.top + offset;
        }
        mTmpRect.right = mTmpRect.left + mProgressFinger.getWidth();
        mTmpRect.bottom = mTmpRect.top + mProgressFinger.getHeight();
        return mTmpRect;
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // The menu button is tested first; the finger test then overwrites mTmpRect.
                if (getMenuButtonRect().contains(x, y)) {
                    mTouchMenuButton = true;
                    return true;
                }

                if (getProgressFingerRect().contains(x, y)) {
                    mTouchProgress = true;
                    // Only the coordinate along the track's axis is recorded.
                    if (mPortrait) {
                        mMotionDown = event.getX();
                    } else {
                        mMotionDown = event.getY();
                    }
                    mMotionCurrent = mMotionDown;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves and releases are claimed only when the press landed on the button or the
                // finger, and a move after pressing the button is consumed.
                if (!mTouchProgress && !mTouchMenuButton) {
                    return false;
                }
                if (mTouchMenuButton) {
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: 
            // A release or a cancel after pressing the button both count as a click.
            case MotionEvent.ACTION_CANCEL: {
                if (!mTouchProgress && !mTouchMenuButton) {
                    return false;
                }
                if (mTouchMenuButton) {
                    notifyClickMenuButton();
                    return true;
                }
                break;
            }
        }
        return super.onTouch(event);
    }

    private void notifyIndex(int index) {
        if (mListener != null) {
            mListener.onIndexChange(index);
        }
    }

    private int calculateIndex() {
        int distance = 0;
        if (mPortrait) {
            distance = mProgressBgRect.width() - mProgressFinger.mWidth;
        } else {
            distance = mProgressBgRect.height() - mProgressFinger.mHeight;
        }
        // Uses the same offset as the drawn finger, mapped back to the nearest index. For example,
        // travel 400, mTotal 4, mIndex 1 and an 80px drag give 180, and 180*4/400 = 1.8 rounds to
        // 2.
        float offset = mIndex * distance / mTotal + mMotionCurrent
                - mMotionDown;
        if (offset < 0) {
            offset = 0;
        } else if (offset > distance) {
            offset = distance;
        }
        int index = Math.round(offset * mTotal / (float) distance);
        return index;
    }

    private void moveProgress(MotionEvent event) {
        // mIndex itself does not change here. The listener gets the computed index, while the
        // finger keeps following the drag delta from mIndex.
        if (mPortrait) {
            mMotionCurrent = event.getX();
        } else {
            mMotionCurrent = event.getY();
        }
        notifyIndex(calculateIndex());
        invalidate();
    }

    private void clearTouchFlag() {
        mTouchProgress = false;
        mTouchMenuButton = false;
        // Zeroing both motion values removes the drag delta from later finger and index math.
        mMotionDown = 0;
        mMotionCurrent = 0;
    }

    private void notifyClickMenuButton() {
        // Flags are cleared first, so the next press starts without a stale button or drag state.
        clearTouchFlag();
        invalidate();
        if (mListener != null) {
            mListener.onClickMenuButton();
        }
    }

}
