package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.common.Utils;

import java.util.WeakHashMap;

// A GL texture holding a picture of mWidth x mHeight in the top-left corner of a power-of-two
// texture. mId is its GL name once loaded on a canvas.
public abstract class BasicTexture implements Texture {
    protected static final int UNSPECIFIED = -1;

    protected static final int STATE_UNLOADED = 0;
    protected static final int STATE_LOADED = 1;
    protected static final int STATE_ERROR = -1;

    protected int mId;
    protected int mState;

    protected int mWidth = UNSPECIFIED;
    protected int mHeight = UNSPECIFIED;

    private int mTextureWidth;
    private int mTextureHeight;

    protected GLCanvas mCanvasRef;

    private static final WeakHashMap<BasicTexture, Object> sAllTextures =
            new WeakHashMap<BasicTexture, Object>();

    protected BasicTexture() {
        mState = STATE_UNLOADED;
        synchronized (sAllTextures) {
            sAllTextures.put(this, null);
        }
    }

    protected void setAssociatedCanvas(GLCanvas canvas) {
        mCanvasRef = canvas;
    }

    protected void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mTextureWidth = Utils.nextPowerOf2(width);
        mTextureHeight = Utils.nextPowerOf2(height);
    }

    public int getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTextureWidth() {
        return mTextureWidth;
    }

    public int getTextureHeight() {
        return mTextureHeight;
    }

    public boolean isOpaque() {
        return false;
    }

    public void draw(GLCanvas canvas, int x, int y) {
        canvas.drawTexture(this, x, y, getWidth(), getHeight());
    }

    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.drawTexture(this, x, y, w, h);
    }

    // Makes the texture ready to draw on the canvas; false if it cannot be drawn.
    protected abstract boolean onBind(GLCanvas canvas);

    public boolean isLoaded() {
        return mState == STATE_LOADED;
    }

    // Frees the GL texture; the texture loads again when it is next drawn.
    public void recycle() {
        GLCanvas canvas = mCanvasRef;
        if (canvas != null && isLoaded()) {
            canvas.unloadTexture(this);
        }
        mState = STATE_UNLOADED;
        setAssociatedCanvas(null);
    }

    // A new GL context has none of the old textures: all of them load again on their next draw.
    public static void invalidateAllTextures() {
        synchronized (sAllTextures) {
            for (BasicTexture t : sAllTextures.keySet()) {
                t.mState = STATE_UNLOADED;
                t.setAssociatedCanvas(null);
            }
        }
    }
}
