package com.oppo.gallery3d.anim;

// A value that moves linearly from one float to another over a duration in ms. calculate takes
// the frame time; the animation stays active until that time passes its end.
public class FloatAnimation {
    private static final long NO_ANIMATION = -1;
    private static final long ANIMATION_START = -2;

    private final float mFrom;
    private final float mTo;
    private final int mDuration;
    private float mCurrent;
    private long mStartTime = NO_ANIMATION;

    public FloatAnimation(float from, float to, int duration) {
        mFrom = from;
        mTo = to;
        mDuration = duration;
        mCurrent = from;
    }

    public void start() {
        mStartTime = ANIMATION_START;
    }

    public void forceStop() {
        mStartTime = NO_ANIMATION;
    }

    public boolean isActive() {
        return mStartTime != NO_ANIMATION;
    }

    // True while more frames are needed.
    public boolean calculate(long currentTimeMillis) {
        if (mStartTime == NO_ANIMATION) return false;
        if (mStartTime == ANIMATION_START) mStartTime = currentTimeMillis;
        float progress = mDuration == 0 ? 1f
                : Math.min(1f, (float) (currentTimeMillis - mStartTime) / mDuration);
        mCurrent = mFrom + (mTo - mFrom) * progress;
        if (progress >= 1f) mStartTime = NO_ANIMATION;
        return mStartTime != NO_ANIMATION;
    }

    public float get() {
        return mCurrent;
    }
}
