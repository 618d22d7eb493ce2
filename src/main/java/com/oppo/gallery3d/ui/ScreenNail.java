package com.oppo.gallery3d.ui;

import android.graphics.RectF;

// The screen-sized picture of an item, drawn while (or instead of) its full-size tiles.
public interface ScreenNail {
    public int getWidth();

    public int getHeight();

    // Draws the source rectangle (in screen-nail pixels) into the target rectangle.
    public void draw(GLCanvas canvas, RectF source, RectF dest);
}
