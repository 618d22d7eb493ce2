package com.oppo.gallery3d.ui;

public interface GLRoot {
    public void lockRenderThread();

    public void unlockRenderThread();
}
