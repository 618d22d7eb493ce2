/*
 * A mutable holder for one translation's two endpoints and an on/off flag. It animates nothing
 * itself. Its coordinates start at zero and the flag at false. No setter touches another field, so
 * a caller sets all five values before handing the item on.
 */
package com.oppo.jigsaw.model;

// The spring-back translation of a zoom view: from (startX, startY) to (endX, endY), run when shoudWorking.
public class TranAnimItem {
    private int mStartX;
    private int mStartY;
    private int mEndX;
    private int mEndY;
    private boolean mShoudWorking;

    public int getStartX() {
        return mStartX;
    }

    public void setStartX(int startX) {
        mStartX = startX;
    }

    public int getStartY() {
        return mStartY;
    }

    public void setStartY(int startY) {
        mStartY = startY;
    }

    public int getEndX() {
        return mEndX;
    }

    public void setEndX(int endX) {
        mEndX = endX;
    }

    public int getEndY() {
        return mEndY;
    }

    public void setEndY(int endY) {
        mEndY = endY;
    }

    public boolean isShoudWorking() {
        return mShoudWorking;
    }

    public void setShoudWorking(boolean shoudWorking) {
        mShoudWorking = shoudWorking;
    }
}
