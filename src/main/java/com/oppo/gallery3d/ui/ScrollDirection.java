package com.oppo.gallery3d.ui;

// Remembers the last few drag steps to tell which way the content moved most recently.
// Steps are pushed with the sign of the content movement: positive for upwards.
public class ScrollDirection {
    private static final int SIZE = 5;
    private final int[] mDeltas = new int[SIZE];
    private int mCount = 0;
    private int mNext = 0;

    public void push(int delta) {
        mDeltas[mNext] = delta;
        mNext = (mNext + 1) % SIZE;
        if (mCount < SIZE) mCount++;
    }

    public void clean() {
        mCount = 0;
        mNext = 0;
    }

    public boolean isUp() {
        int sum = 0;
        for (int i = 0; i < mCount; i++) {
            sum += mDeltas[i];
        }
        return sum > 0;
    }
}
