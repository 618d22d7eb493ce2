package com.oppo.gallery3d.ui;

import android.graphics.Rect;

// A snapshot of a page for the transition into a photo: the page drawn into a texture and the
// place it covered.
public class PhotoSpreadEffect {
    private final Rect mBackgroundRect = new Rect();
    private RawTexture mBackground;

    public void setBackground(Rect rect, RawTexture texture) {
        mBackgroundRect.set(rect);
        mBackground = texture;
    }
}
