/*
 * Mutable rectangle of left, top, width and height, all starting at 0. setSize changes only the
 * size and keeps the origin.
 */
package com.oppo.gallery3d.docactivity.data;

public class FaceDetectorConfig {

    private static final String TAG = "FaceDetectorConfig";
    public int mLeft = 0;
    public int mTop = 0;
    public int mWidth = 0;
    public int mHeight = 0;

    public void set(int l, int t, int w, int h) {
        mLeft = l;
        mTop = t;
        mWidth = w;
        mHeight = h;
    }

    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }
}
