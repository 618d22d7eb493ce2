package com.oppo.gallery3d.anim;

import android.view.animation.DecelerateInterpolator;

import com.oppo.gallery3d.ui.GLCanvas;

// The timeline's entrance: each day slides in from the right edge, one after another.
public class TimerShaftEnterAnimation extends Animation {
    private static final int DURATION = 400;
    private static final int CHILD_DELAY = 60;
    // Days after this many start together.
    private static final int MAX_DELAYED_CHILDREN = 8;

    private final int mWidth;
    private final DecelerateInterpolator mInterpolator = new DecelerateInterpolator(1.5f);
    private long mElapsed;

    public TimerShaftEnterAnimation(int width) {
        mWidth = width;
    }

    @Override
    protected boolean onCalculate(long elapsed) {
        mElapsed = elapsed;
        return elapsed < DURATION + CHILD_DELAY * MAX_DELAYED_CHILDREN;
    }

    // Moves the canvas for the day at childIndex; the caller saves and restores it.
    public void apply(GLCanvas canvas, int childIndex) {
        if (!isActive()) return;
        long elapsed = mElapsed - (long) CHILD_DELAY * Math.min(childIndex, MAX_DELAYED_CHILDREN);
        float progress = Math.max(0f, Math.min(1f, (float) elapsed / DURATION));
        progress = mInterpolator.getInterpolation(progress);
        canvas.translate(mWidth * (1f - progress), 0);
    }
}
