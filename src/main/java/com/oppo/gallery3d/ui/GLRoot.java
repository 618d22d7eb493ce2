package com.oppo.gallery3d.ui;

public interface GLRoot {

    public static interface OnGLIdleListener {
        // Runs on the render thread between frames; returns true to be called again.
        public boolean onGLIdle(GLCanvas canvas, boolean renderRequested);
    }

    public void addOnGLIdleListener(OnGLIdleListener listener);

    public void requestRender();

    public void requestLayoutContentPane();

    public void lockRenderThread();

    public void unlockRenderThread();
}
