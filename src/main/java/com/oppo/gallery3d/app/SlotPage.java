package com.oppo.gallery3d.app;

import android.view.Menu;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.SelectionManager;
import com.oppo.gallery3d.ui.SlotView;

// A page of the media set's entries in a grid of slots, which can be selected; the title follows
// the selection. For the collage picker (AlbumSetPage.KEY_GET_CONTENT) the picker's title and
// action bar stay.
abstract class SlotPage extends ActivityState implements SlotView.Listener,
        SelectionManager.SelectionListener {
    protected static final int DATA_CACHE_SIZE = 96;

    protected MediaSet mMediaSet;
    protected SlotView mSlotView;
    protected SelectionManager mSelectionManager;
    protected boolean mGetContent;

    protected final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            mSlotView.layout(0, 0, right - left, bottom - top);
        }
    };

    @Override
    public void onSelectionModeChange(int mode) {
        if (isUpdateMenuEnable()) onUpdateMenu();
        updateTitle();
        mSlotView.invalidate();
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        updateTitle();
    }

    protected abstract String getTitle();

    protected void updateTitle() {
        // the picker keeps its own title
        if (mGetContent) return;
        mActivity.getGalleryActionBar().setTitle(getTitle());
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        if (mGetContent) mActivity.getMenuInflater().inflate(R.menu.pickup, menu);
        return true;
    }
}
