package com.oppo.gallery3d.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.MotionEvent;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

// The fast-scroll bar beside the timeline: a handle whose place along the bar stands for the
// position in the list of days. Dragging the handle picks a day (shown in a label beside the
// handle while dragging); scrolling the list moves the handle along.
public class TouchScrollView extends GLView {
    private static final String TAG = "TouchScrollView";
    private static final int LABEL_TEXT_SIZE = 36;
    private static final int LABEL_TEXT_COLOR = 0xFFFFFFFF;

    private final Context mContext;
    private final ResourceTexture mHandle;
    private final NinePatchTexture mLabelBackground;
    private MonthSlotView.onScrollBarActionListener mListener;
    private StringTexture mLabel;
    private int mItemCount = 0;
    private int mPosition = 0;
    private int mBarY = 0;
    private int mTouchOffset;
    private boolean mDragging = false;

    public TouchScrollView(GalleryActivity activity) {
        mContext = activity.getAndroidContext();
        mHandle = new ResourceTexture(mContext, R.drawable.timer_scroll_bar);
        mLabelBackground = new NinePatchTexture(mContext, R.drawable.timer_toast_backgroud);
    }

    public void setOnScrollBarActionListener(MonthSlotView.onScrollBarActionListener listener) {
        mListener = listener;
    }

    public void setItemCount(int count) {
        mItemCount = count;
        setBarY(mPosition * getUnitHeight());
    }

    // The handle moves to the day at position unless the finger holds it; the label shows the
    // day's date.
    public void setCurrentPosition(int position, long dayStartTime) {
        mPosition = position;
        if (mLabel != null) mLabel.recycle();
        mLabel = StringTexture.newInstance(DateUtils.formatDateTime(mContext, dayStartTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR),
                LABEL_TEXT_SIZE, LABEL_TEXT_COLOR);
        if (!mDragging) setBarY(position * getUnitHeight());
        invalidate();
    }

    // The length of the bar that one day takes.
    public int getUnitHeight() {
        int track = getHeight() - mHandle.getHeight();
        return mItemCount <= 1 || track <= 0 ? 0 : Math.max(1, track / (mItemCount - 1));
    }

    // Follows the list: content moving down by some pixels moves the handle up by delta.
    public void offsetScrollBar(int delta) {
        if (mDragging) return;
        setBarY(mBarY - delta);
        invalidate();
    }

    public void reset() {
        mPosition = 0;
        mBarY = 0;
        mDragging = false;
        if (mLabel != null) mLabel.recycle();
        mLabel = null;
        invalidate();
    }

    private void setBarY(int y) {
        mBarY = Math.max(0, Math.min(y, getHeight() - mHandle.getHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        setBarY(mPosition * getUnitHeight());
    }

    @Override
    protected void render(GLCanvas canvas) {
        int x = getWidth() - mHandle.getWidth();
        mHandle.draw(canvas, x, mBarY);
        if (mDragging && mLabel != null) {
            int w = mLabel.getWidth() + mLabelBackground.getPaddings().left
                    + mLabelBackground.getPaddings().right;
            int h = Math.max(mHandle.getHeight(), mLabel.getHeight());
            // the bar is narrow: the label is drawn out of its bounds, to the left
            mLabelBackground.draw(canvas, x - w, mBarY, w, h);
            mLabel.draw(canvas, x - w + mLabelBackground.getPaddings().left,
                    mBarY + (h - mLabel.getHeight()) / 2);
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (y < mBarY || y > mBarY + mHandle.getHeight()) return false;
                mDragging = true;
                mTouchOffset = y - mBarY;
                if (mListener != null) mListener.onTouchStart();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) return false;
                setBarY(y - mTouchOffset);
                int unit = getUnitHeight();
                int position = unit == 0 ? 0
                        : Math.min(mItemCount - 1, (mBarY + unit / 2) / unit);
                if (position != mPosition && mListener != null) {
                    mListener.onPositionChange(position);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return false;
                mDragging = false;
                if (mListener != null) mListener.onTouchFinish();
                invalidate();
                return true;
        }
        return false;
    }
}
