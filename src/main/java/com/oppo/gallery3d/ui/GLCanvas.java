package com.oppo.gallery3d.ui;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL11;

// Draws on the GL surface (or a RawTexture) in view coordinates: origin at the top-left, y down.
public interface GLCanvas {
    public static final int SAVE_FLAG_ALL = 0xFFFFFFFF;
    public static final int SAVE_FLAG_ALPHA = 0x01;
    public static final int SAVE_FLAG_MATRIX = 0x02;
    public static final int SAVE_FLAG_CLIP = 0x04;

    public GL11 getGLInstance();

    // Sets the drawing size in pixels and resets the matrix, alpha and clip.
    public void setSize(int width, int height);

    public void setAlpha(float alpha);

    public void translate(float x, float y, float z);

    public void translate(float x, float y);

    public void rotate(float angle, float x, float y, float z);

    public void save();

    public void save(int saveFlags);

    public void restore();

    // Intersects the clip with the rectangle; false if nothing is left.
    public boolean clipRect(int left, int top, int right, int bottom);

    public void drawLine(float x1, float y1, float x2, float y2, GLPaint paint);

    public void fillRect(float x, float y, float width, float height, int color);

    public void drawTexture(BasicTexture texture, int x, int y, int width, int height);

    // Draws the source rectangle of the texture (in texture pixels) into the target rectangle.
    public void drawTexture(BasicTexture texture, RectF source, RectF target);

    // Draws a triangle strip from vertex buffers: xy in view units, uv in texture coordinates,
    // byte indices. alpha multiplies the canvas alpha.
    public void drawMesh(BasicTexture tex, int x, int y, int xyBuffer, int uvBuffer,
            int indexBuffer, int indexCount, float alpha);

    // Queues the texture's GL name for deletion at the next frame; false if it is not loaded.
    public boolean unloadTexture(BasicTexture texture);

    // Queues a buffer name for deletion at the next frame.
    public void deleteBuffer(int bufferId);

    // Deletes the names queued by unloadTexture and deleteBuffer; called on the render thread.
    public void deleteRecycledResources();

    // Draws into the texture until endRenderTarget; they nest.
    public void beginRenderTarget(RawTexture texture);

    public void endRenderTarget();
}
