package com.oppo.gallery3d.app;

import com.oppo.gallery3d.ui.GLView;

import java.util.ArrayList;

// Holds the GL pager, the view the activity's GL root shows for its whole life. The pager holds the
// content views of the pages and shows only the current one, laid out over its full size.
public class ViewPagerHelper {
    private final GlViewPager mGlViewPager = new GlViewPager();

    public ViewPagerHelper(AbstractGalleryActivity activity) {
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
