/*
 * Holds one ARGB colour, which drawLine reads through getColor.
 */
package com.oppo.gallery3d.ui;

public class GLPaint {
    private int mColor;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
