package com.oppo.gallery3d.docactivity.ui;

import android.graphics.Point;

/**
 * Pan and zoom of the editor's picture: a bitmap point (x, y) shows at (zeroX + x * scale, zeroY + y * scale).
 * The full view fits the whole picture in the view, centred; zoom goes up to four times that.
 */
public class PositionController {
    private static final String TAG = "PositionController";
    private static final float MAX_ZOOM = 4f;

    public interface Listener {
        void invalidate();
    }

    private final Listener mListener;
    private int mViewWidth;
    private int mViewHeight;
    private int mImageWidth;
    private int mImageHeight;
    private float mFullScale = 1f;
    private float mScale = 1f;
    private float mZeroX;
    private float mZeroY;
    private boolean mInScale;

    public PositionController(Listener listener) {
        mListener = listener;
    }

    public float getImageScale() {
        return mScale;
    }

    public float getZeroX() {
        return mZeroX;
    }

    public float getZeroY() {
        return mZeroY;
    }

    public float getMaxScale() {
        return mFullScale * MAX_ZOOM;
    }

    public void updateViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        resetToFullView();
    }

    /** A new picture of the same size (an effect applied) keeps the zoom; another size goes to the full view. */
    public void updateImageSize(int width, int height) {
        if (width == mImageWidth && height == mImageHeight) {
            return;
        }
        mImageWidth = width;
        mImageHeight = height;
        resetToFullView();
    }

    public void resetToFullView() {
        if (mViewWidth > 0 && mImageWidth > 0) {
            mFullScale = Math.min((float) mViewWidth / mImageWidth, (float) mViewHeight / mImageHeight);
        }
        mScale = mFullScale;
        clamp();
        invalidate();
    }

    public boolean isInFullView() {
        return mScale <= mFullScale;
    }

    public void beginScale(float focusX, float focusY) {
        mInScale = true;
    }

    /** Scales by factor, keeping the bitmap point under the focus where it is. */
    public void scaleBy(float factor, float focusX, float focusY) {
        zoomIn(focusX, focusY, mScale * factor);
    }

    public void endScale() {
        mInScale = false;
    }

    public void zoomIn(float x, float y, float scale) {
        float bitmapX = (x - mZeroX) / mScale;
        float bitmapY = (y - mZeroY) / mScale;
        mScale = Math.max(mFullScale, Math.min(getMaxScale(), scale));
        mZeroX = x - bitmapX * mScale;
        mZeroY = y - bitmapY * mScale;
        clamp();
        invalidate();
    }

    /** Moves the picture by (dx, dy) on the screen; a pinch in progress holds it. */
    public void scroll(int dx, int dy) {
        if (mInScale) {
            return;
        }
        mZeroX += dx;
        mZeroY += dy;
        clamp();
        invalidate();
    }

    /** Brings the bitmap point to the middle of the view, as far as the picture's edges allow. */
    public void moveToBitmapPoint(int x, int y) {
        mZeroX = mViewWidth / 2f - x * mScale;
        mZeroY = mViewHeight / 2f - y * mScale;
        clamp();
        invalidate();
    }

    public Point getBitmapCoordinates(float x, float y) {
        return new Point(Math.round((x - mZeroX) / mScale), Math.round((y - mZeroY) / mScale));
    }

    public Point getScreenCoordinates(int x, int y) {
        return new Point(Math.round(mZeroX + x * mScale), Math.round(mZeroY + y * mScale));
    }

    public void invalidate() {
        mListener.invalidate();
    }

    // A picture smaller than the view is centred; a larger one covers the view.
    private void clamp() {
        mZeroX = clamp(mZeroX, mViewWidth, mImageWidth * mScale);
        mZeroY = clamp(mZeroY, mViewHeight, mImageHeight * mScale);
    }

    private static float clamp(float zero, int view, float image) {
        if (image <= view) {
            return (view - image) / 2;
        }
        return Math.max(view - image, Math.min(0, zero));
    }
}
