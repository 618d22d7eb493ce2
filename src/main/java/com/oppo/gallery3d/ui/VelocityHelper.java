package com.oppo.gallery3d.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

// Tracks the speed of a touch gesture, in pixels per second, capped at the system's fling limit.
public class VelocityHelper {
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;

    public VelocityHelper(Context context) {
        mMaximumVelocity = getMaximumFlingVelocity(context);
    }

    public static int getMaximumFlingVelocity(Context context) {
        return ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    // A DOWN starts a new gesture.
    public void onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || mVelocityTracker == null) {
            if (mVelocityTracker != null) mVelocityTracker.recycle();
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
    }

    public float getXVelocity() {
        return mVelocityTracker == null ? 0 : mVelocityTracker.getXVelocity();
    }
}
