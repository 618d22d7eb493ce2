package com.oppo.gallery3d.ui;

import android.os.SystemClock;

// The time of the frame being drawn, so every animation in one frame sees the same moment.
public class AnimationTime {
    private static volatile long sTime;

    public static void update() {
        sTime = SystemClock.uptimeMillis();
    }

    public static long get() {
        return sTime;
    }
}
