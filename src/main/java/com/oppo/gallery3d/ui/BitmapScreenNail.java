/*
 * Draws an image as a screen nail, turning its bitmap into a texture the first time it is drawn
 * and filling a dark placeholder while no bitmap is set; recycle gives the bitmap back to the
 * thumbnail pool.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.oppo.gallery3d.data.MediaItem;

// A screen nail of a bitmap, or of a size only (a grey placeholder) while there is no bitmap.
public class BitmapScreenNail implements ScreenNail {
    private static final int PLACEHOLDER_COLOR = 0xFF222222;

    private final int mWidth;
    private final int mHeight;
    protected Bitmap mBitmap;
    protected BitmapTexture mTexture;

    public BitmapScreenNail(Bitmap bitmap) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mBitmap = bitmap;
    }

    /**
     * With this constructor mBitmap stays null here, so both draw methods fill the placeholder at
     * the given size.
     */
    public BitmapScreenNail(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    // The screen nail is not on screen in this frame.
    public void noDraw() {
    }

    public void recycle() {
        // The texture is dropped before the bitmap goes back to the pool, and both fields are
        // nulled so a later draw shows the placeholder rather than reusing them.
        if (mTexture != null) {
            mTexture.recycle();
            mTexture = null;
        }
        if (mBitmap != null) {
            MediaItem.getThumbPool().recycle(mBitmap);
            mBitmap = null;
        }
    }

    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
        if (mBitmap == null) {
            canvas.fillRect(x, y, width, height, PLACEHOLDER_COLOR);
            return;
        }
        // Created lazily and kept, so the bitmap is wrapped once and reused by both draw methods.
        if (mTexture == null) {
            mTexture = new BitmapTexture(mBitmap);
        }
        mTexture.draw(canvas, x, y, width, height);
    }

    @Override
    public void draw(GLCanvas canvas, RectF source, RectF dest) {
        if (mBitmap == null) {
            canvas.fillRect(dest.left, dest.top, dest.width(), dest.height(), PLACEHOLDER_COLOR);
            return;
        }
        if (mTexture == null) {
            mTexture = new BitmapTexture(mBitmap);
        }
        canvas.drawTexture(mTexture, source, dest);
    }
}
