/*
 * A texture with storage but no pixels, meant to be drawn into as a render target. What it holds
 * exists only in GL, so it cannot be restored once the GL context goes.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

// An empty texture of the given size for GLCanvas.beginRenderTarget to draw into.
public class RawTexture extends BasicTexture {
    private static final String TAG = "RawTexture";

    private final boolean mOpaque;

    public RawTexture(int width, int height, boolean opaque) {
        mOpaque = opaque;
        setSize(width, height);
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    /**
     * Allocates the GL texture at the texture size, with edge clamping and linear filtering. The
     * null data leaves the contents undefined until something is rendered into it. The texture is
     * then marked loaded for this canvas.
     */
    protected void prepare(GLCanvas canvas) {
        GL11 gl = canvas.getGLInstance();
        int[] id = new int[1];
        GLId.glGenTextures(1, id, 0);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, id[0]);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, getTextureWidth(),
                getTextureHeight(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        mId = id[0];
        mState = STATE_LOADED;
        setAssociatedCanvas(canvas);
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        // Once loaded, binding needs no upload. Otherwise it returns false, since there is nothing
        // to bind.
        if (isLoaded()) return true;
        // what was drawn into it went with the GL context
        Log.w(TAG, "lost the content due to context change");
        return false;
    }
}
