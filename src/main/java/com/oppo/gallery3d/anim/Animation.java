package com.oppo.gallery3d.anim;

// An animation driven by frame times: once started it takes the next frame's time as its start,
// and stays active until onCalculate reports its end or it is stopped.
public abstract class Animation {
    private static final long NO_ANIMATION = -1;
    private static final long ANIMATION_START = -2;

    private long mStartTime = NO_ANIMATION;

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
        if (!onCalculate(currentTimeMillis - mStartTime)) mStartTime = NO_ANIMATION;
        return isActive();
    }

    // Sets the values for the time since the start; false once the end is reached.
    protected abstract boolean onCalculate(long elapsed);
}
