package com.oppo.gallery3d.app;

import android.app.ActionBar;
import android.app.FragmentTransaction;

import com.oppo.gallery3d.R;

// The launcher's page tabs in the action bar: camera shows the timeline, all the album set. While
// mLockTab is set (selection mode) the tabs stay put.
public class TabViewManager implements ActionBar.TabListener {
    private static final String TAG = "TabViewManager";
    public static final int TAB_CAMERA = 0;
    public static final int TAB_ALL = 1;

    private final AbstractGalleryActivity mActivity;
    private final ActionBar mActionBar;
    private ActionBar.Tab mCurrentTab;
    public boolean mLockTab = false;

    public TabViewManager(AbstractGalleryActivity activity) {
        mActivity = activity;
        mActionBar = activity.getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_camera).setTabListener(this));
        mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_all).setTabListener(this));
    }

    // The tabs show on the launcher's own pages, not on the pages opened from them.
    public void setTabVisible(boolean visible) {
        mActionBar.setNavigationMode(visible ? ActionBar.NAVIGATION_MODE_TABS
                : ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // the first tab is selected as it is added, with the launcher's first page
        if (mCurrentTab == null || tab == mCurrentTab) {
            mCurrentTab = tab;
            return;
        }
        if (mLockTab) {
            mActionBar.selectTab(mCurrentTab);
            return;
        }
        mCurrentTab = tab;
        mActivity.getViewPagerHelper().switchPage(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
