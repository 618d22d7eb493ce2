package com.oppo.gallery3d.app;

import android.os.Bundle;
import android.view.View;

import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.ui.GLView;

import java.util.ArrayList;

// Holds the GL pager, the view the activity's GL root shows for its whole life. The pager holds the
// content views of the pages and shows only the current one, laid out over its full size. A tab
// of the launcher puts its page in place of the page shown.
public class ViewPagerHelper {
    private final AbstractGalleryActivity mActivity;
    private final GlViewPager mGlViewPager = new GlViewPager();

    public ViewPagerHelper(AbstractGalleryActivity activity) {
        mActivity = activity;
    }

    public void switchPage(int tab) {
        StateManager manager = mActivity.getStateManager();
        Bundle data = new Bundle();
        mActivity.getGLRoot().lockRenderThread();
        try {
            GLView old = mGlViewPager.mCurrent;
            if (tab == TabViewManager.TAB_CAMERA) {
                // the album set's menu items and title are not the timeline's
                mActivity.getOppoOptionMenuBar().setMajorOperationVisibility(View.GONE);
                mActivity.getGalleryActionBar().setTitle(mActivity.getTitle().toString());
                data.putString(TimerShaftPage.KEY_MEDIA_PATH, "/local/days");
                manager.switchState(manager.getTopState(), TimerShaftPage.class, data);
            } else {
                data.putString(AlbumSetPage.KEY_MEDIA_PATH, mActivity.getDataManager()
                        .getTopSetPath(DataManager.INCLUDE_LOCAL_ALL_ONLY));
                manager.switchState(manager.getTopState(), AlbumSetPage.class, data);
            }
            // the page that was switched away from is gone
            if (old != null && old != mGlViewPager.mCurrent) {
                mGlViewPager.mPages.remove(old);
                mGlViewPager.removeComponent(old);
            }
        } finally {
            mActivity.getGLRoot().unlockRenderThread();
        }
    }

    public GLView getGlViewPager() {
        return mGlViewPager;
    }

    public void setContentPane(GLView content) {
        mGlViewPager.setCurrent(content);
    }

    private static class GlViewPager extends GLView {
        private final ArrayList<GLView> mPages = new ArrayList<GLView>();
        private GLView mCurrent;

        void setCurrent(GLView content) {
            lockRendering();
            try {
                if (content != null && !mPages.contains(content)) {
                    mPages.add(content);
                    addComponent(content);
                }
                for (GLView page : mPages) {
                    page.setVisibility(page == content ? VISIBLE : INVISIBLE);
                }
                mCurrent = content;
                if (content != null) {
                    content.layout(0, 0, getWidth(), getHeight());
                }
            } finally {
                unlockRendering();
            }
            invalidate();
        }

        @Override
        protected void onLayout(boolean changeSize, int left, int top, int right, int bottom) {
            if (mCurrent != null) {
                mCurrent.layout(0, 0, right - left, bottom - top);
            }
        }
    }
}
