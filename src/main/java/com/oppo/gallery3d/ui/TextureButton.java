package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

// The expand/collapse arrow of a day; the caller rotates the canvas for the state.
public class TextureButton {
    public interface OnClickListener {
        public void onClick();
    }

    private final ResourceTexture mIcon;
    private OnClickListener mListener;

    public TextureButton(GalleryActivity activity, TimerShaftCommonTexture commonTexture) {
        mIcon = commonTexture.getResourceTexture(R.drawable.dropdown_ic_arrow_normal_holo_dark);
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public int getWidth() {
        return mIcon.getWidth();
    }

    public int getHeight() {
        return mIcon.getHeight();
    }

    // Draws the arrow at the canvas origin; returns 0: it has no animation of its own.
    public int render(GLCanvas canvas) {
        mIcon.draw(canvas, 0, 0);
        return 0;
    }

    public void onClick() {
        if (mListener != null) mListener.onClick();
    }
}
