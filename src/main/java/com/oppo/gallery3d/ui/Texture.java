/*
 * Content of a fixed size that draws itself at a point on a GL canvas.
 */
package com.oppo.gallery3d.ui;

public interface Texture {
    public int getWidth();

    public int getHeight();

    public void draw(GLCanvas canvas, int x, int y);
}
