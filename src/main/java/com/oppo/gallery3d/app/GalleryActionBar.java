package com.oppo.gallery3d.app;

import android.app.ActionBar;

// The activity's action bar as the pages see it.
public class GalleryActionBar {
    private final AbstractGalleryActivity mActivity;
    private final ActionBar mActionBar;

    public GalleryActionBar(AbstractGalleryActivity activity) {
        mActivity = activity;
        mActionBar = activity.getActionBar();
    }

    public void setTitle(String title) {
        mActionBar.setTitle(title);
    }
}
