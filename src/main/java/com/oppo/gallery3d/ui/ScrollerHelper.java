package com.oppo.gallery3d.ui;

import android.content.Context;
import android.widget.OverScroller;

// A one-axis animated scroll position: moves by a distance over a time, or flings between limits.
public class ScrollerHelper {
    private final OverScroller mScroller;

    public ScrollerHelper(Context context) {
        mScroller = new OverScroller(context);
    }

    // Returns true while the position is still moving.
    public boolean advanceAnimation(long currentTimeMillis) {
        return mScroller.computeScrollOffset();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void forceFinished() {
        mScroller.forceFinished(true);
    }

    public int getPosition() {
        return mScroller.getCurrX();
    }

    public void setPosition(int position) {
        mScroller.startScroll(position, 0, 0, 0, 0);
        mScroller.abortAnimation();
    }

    // Moves by delta from where the position is now; a duration of 0 moves at once.
    public void startScroll(int delta, int durationMs) {
        int current = getPosition();
        mScroller.startScroll(current, 0, delta, 0, durationMs);
        if (durationMs <= 0) mScroller.abortAnimation();
    }

    public void fling(int velocity, int min, int max) {
        mScroller.fling(getPosition(), 0, velocity, 0, min, max, 0, 0);
    }
}
