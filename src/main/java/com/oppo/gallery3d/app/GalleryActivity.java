package com.oppo.gallery3d.app;

import android.content.Context;

import com.oppo.gallery3d.ui.GLRoot;

public interface GalleryActivity {
    public Context getAndroidContext();

    public GLRoot getGLRoot();
}
