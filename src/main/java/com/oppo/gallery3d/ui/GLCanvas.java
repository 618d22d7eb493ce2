package com.oppo.gallery3d.ui;

public interface GLCanvas {
    public void drawLine(float x1, float y1, float x2, float y2, GLPaint paint);
}
