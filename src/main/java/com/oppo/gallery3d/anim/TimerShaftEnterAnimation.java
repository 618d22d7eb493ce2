package com.oppo.gallery3d.anim;

import android.view.animation.DecelerateInterpolator;

import com.oppo.gallery3d.ui.GLCanvas;

// The timeline's entrance: each day slides in from the right edge, one after another.
public class TimerShaftEnterAnimation {
    private static final long NO_ANIMATION = -1;
    private static final long ANIMATION_START = -2;
    private static final int DURATION = 400;
    private static final int CHILD_DELAY = 60;
    // Days after this many start together.
    private static final int MAX_DELAYED_CHILDREN = 8;

    private final int mWidth;
    private final DecelerateInterpolator mInterpolator = new DecelerateInterpolator(1.5f);
    private long mStartTime = NO_ANIMATION;
    private long mCurrentTime;

    public TimerShaftEnterAnimation(int width) {
        mWidth = width;
    }

    public void start() {
        mStartTime = ANIMATION_START;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    // Advances to the frame time; true while another frame is needed.
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) return false;
        if (mStartTime == ANIMATION_START) mStartTime = currentTimeMillis;
        mCurrentTime = currentTimeMillis;
        if (mCurrentTime - mStartTime >= DURATION + CHILD_DELAY * MAX_DELAYED_CHILDREN) {
            mStartTime = NO_ANIMATION;
            return false;
        }
        return true;
    }

    // Moves the canvas for the day at childIndex; the caller saves and restores it.
    public void apply(GLCanvas canvas, int childIndex) {
        if (mStartTime == NO_ANIMATION) return;
        long elapsed = mCurrentTime - mStartTime
                - (long) CHILD_DELAY * Math.min(childIndex, MAX_DELAYED_CHILDREN);
        float progress = Math.max(0f, Math.min(1f, (float) elapsed / DURATION));
        progress = mInterpolator.getInterpolation(progress);
        canvas.translate(mWidth * (1f - progress), 0);
    }
}
