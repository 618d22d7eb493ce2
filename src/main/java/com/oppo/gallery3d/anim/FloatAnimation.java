package com.oppo.gallery3d.anim;

// A value that moves linearly from one float to another over a duration in ms. calculate takes
// the frame time; the animation stays active until that time passes its end.
public class FloatAnimation extends Animation {
    private final float mFrom;
    private final float mTo;
    private final int mDuration;
    private float mCurrent;

    public FloatAnimation(float from, float to, int duration) {
        mFrom = from;
        mTo = to;
        mDuration = duration;
        mCurrent = from;
    }

    @Override
    protected boolean onCalculate(long elapsed) {
        float progress = mDuration == 0 ? 1f : Math.min(1f, (float) elapsed / mDuration);
        mCurrent = mFrom + (mTo - mFrom) * progress;
        return progress < 1f;
    }

    public float get() {
        return mCurrent;
    }
}
