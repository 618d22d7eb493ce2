package com.oppo.gallery3d.app;

// The page tabs of a gallery activity; while mLockTab is set (selection mode) the tabs stay put.
public class TabViewManager {
    private final AbstractGalleryActivity mActivity;
    public boolean mLockTab = false;

    public TabViewManager(AbstractGalleryActivity activity) {
        mActivity = activity;
    }
}
