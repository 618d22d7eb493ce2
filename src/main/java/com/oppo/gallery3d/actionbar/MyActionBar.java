package com.oppo.gallery3d.actionbar;

import android.app.ActionBar;

import com.oppo.gallery3d.app.AbstractGalleryActivity;

// The gallery's own title bar over the activity's action bar.
public class MyActionBar {
    private final AbstractGalleryActivity mActivity;
    private final ActionBar mActionBar;

    public MyActionBar(AbstractGalleryActivity activity) {
        mActivity = activity;
        mActionBar = activity.getActionBar();
    }
}
