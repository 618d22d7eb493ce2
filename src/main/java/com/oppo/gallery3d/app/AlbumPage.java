/*
 * Builds a grid of one media set's items by chaining AlbumDataLoader, AlbumSlidingWindow,
 * AlbumSlotRenderer and SlotView in onCreate, with the page listening to both the slot view and
 * the selection manager. onResume and onPause start and stop the loader and the renderer together,
 * so the grid only loads while the page is visible. A tap is routed in a fixed order: the collage
 * picker first, then selection toggling, then opening PhotoPage. The menu built in onUpdateMenu
 * depends on whether content is being picked, whether selection mode is on and whether the set is
 * a CloudAlbum.
 */
package com.oppo.gallery3d.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.oppo.cloud.CloudAlbum;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.ui.AlbumSlidingWindow;
import com.oppo.gallery3d.ui.AlbumSlotRenderer;
import com.oppo.gallery3d.ui.IrregularSlotViewLayout;
import com.oppo.gallery3d.ui.OppoMenuHelper;
import com.oppo.gallery3d.ui.SelectionManager;
import com.oppo.gallery3d.ui.SlotView;
import com.oppo.gallery3d.ui.SlotViewLayout;

// The items of one album (KEY_MEDIA_PATH) in a grid. Tapping an item opens it, or, for the collage
// picker, hands it to the picker; a long tap or the select item starts selecting items, until
// Back or cancel. Selected items are uploaded to the cloud, or, in a cloud album, downloaded.
public class AlbumPage extends SlotPage {
    private static final String TAG = "AlbumPage";
    public static final String KEY_MEDIA_PATH = "media-path";

    private AlbumDataLoader mAlbumDataAdapter;
    private AlbumSlotRenderer mAlbumView;

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        mMediaSet = mActivity.getDataManager().getMediaSet(data.getString(KEY_MEDIA_PATH));
        // The flag is read under AlbumSetPage's key because AlbumSetPage starts this page with a
        // copy of its own data, so a picker flag set there carries over.
        mGetContent = data.getBoolean(AlbumSetPage.KEY_GET_CONTENT, false);
        mSelectionManager = new SelectionManager(mActivity, false);
        mSelectionManager.setSelectionListener(this);
        mSelectionManager.setSourceMediaSet(mMediaSet);
        Resources res = mActivity.getResources();
        // The resource boolean alone picks the irregular layout over the regular one; both are
        // used through the same SlotViewLayout type.
        SlotViewLayout layout = res.getBoolean(R.bool.album_support_irregular)
                ? new IrregularSlotViewLayout(mActivity) : new SlotViewLayout(mActivity);
        SlotView.Spec spec = new SlotView.Spec();
        spec.rowsPort = res.getInteger(R.integer.album_rows_port);
        spec.rowsLand = res.getInteger(R.integer.album_rows_land);
        spec.slotGap = res.getDimensionPixelSize(R.dimen.album_slot_gap);
        // Unlike the album set grid, each slot here shows a count string, drawn with the plural
        // resource, size and color below.
        spec.enableCountShow = true;
        spec.countStringResId = R.plurals.number_of_items_in_slot;
        spec.countStringTextSize = res.getDimensionPixelSize(R.dimen.slot_count_font_size);
        spec.countStringColor = res.getColor(R.color.slot_count_font_color);
        mSlotView = new SlotView(mActivity, layout, spec);
        mAlbumDataAdapter = new AlbumDataLoader(mActivity, mMediaSet);
        mAlbumView = new AlbumSlotRenderer(mActivity, mSlotView, mSelectionManager);
        // The renderer draws from a sliding window over the loader that holds DATA_CACHE_SIZE
        // entries.
        mAlbumView.setModel(new AlbumSlidingWindow(mActivity, mAlbumDataAdapter, DATA_CACHE_SIZE));
        mSlotView.setSlotRenderer(mAlbumView);
        // The page receives the slot view's tap callbacks, which is how onSingleTapUp and
        // onLongTap get called.
        mSlotView.setListener(this);
        mRootPane.addComponent(mSlotView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(mRootPane);
        // The tab manager may be absent, so it is checked before the tabs are hidden.
        if (mActivity.getTabViewManager() != null) {
            mActivity.getTabViewManager().setTabVisible(false);
        }
        updateTitle();
        mAlbumDataAdapter.resume();
        mAlbumView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAlbumDataAdapter.pause();
        mAlbumView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumView.destroy();
    }

    @Override
    protected void onBackPressed() {
        // Back first leaves selection mode and only leaves the page when no selection is active.
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSingleTapUp(int index) {
        // Taps on slots whose item is not loaded in the adapter's active range are ignored, so
        // get(index) is only reached for loaded items.
        if (!mAlbumDataAdapter.isActive(index)) return;
        MediaItem item = mAlbumDataAdapter.get(index);
        // The collage picker check comes before selection, and the cast to JigsawPickerActivity
        // relies on that flag being set only when that activity hosts the page.
        if (getData().getBoolean(JigsawPickerActivity.KEY_JIGSAW_PICKER, false)) {
            ((JigsawPickerActivity) mActivity).getJigsawPicker().onPickImage(
                    Integer.parseInt(item.getPath().getSuffix()), item.getFilePath());
            return;
        }
        if (mSelectionManager.inSelectionMode()) {
            // The invalidate after the toggle redraws the slot so its checked state shows.
            mSelectionManager.toggle(item.getPath());
            mSlotView.invalidate();
            return;
        }
        PhotoPage.open(mActivity, mMediaSet, item, index);
    }

    @Override
    public void onLongTap(int index) {
        // Long taps do nothing while picking content, so selection cannot start in that mode.
        if (mGetContent || !mAlbumDataAdapter.isActive(index)) return;
        // No explicit enter call is made here; the toggle alone is relied upon to start selection.
        mSelectionManager.toggle(mAlbumDataAdapter.get(index).getPath());
        mSlotView.invalidate();
    }

    @Override
    protected String getTitle() {
        if (!mSelectionManager.inSelectionMode()) return mMediaSet.getName();
        int count = mSelectionManager.getSelectedCount();
        // The count picks the plural form and fills it in, so a count of 3 gives the form for 3
        // with 3 in it.
        return mActivity.getResources().getQuantityString(
                R.plurals.number_of_items_selected, count, count);
    }

    @Override
    protected void onUpdateMenu() {
        if (mGetContent) {
            // When picking content, the major operation bar is hidden instead of a menu being set.
            mActivity.getOppoOptionMenuBar().setMajorOperationVisibility(View.GONE);
        } else if (mSelectionManager.inSelectionMode()) {
            // Cloud albums get a download action, and all other albums get an upload action,
            // alongside select and cancel.
            boolean cloud = mMediaSet instanceof CloudAlbum;
            setOptionMenu(cloud ? R.menu.cloud_operation : R.menu.selection, OppoMenuHelper.SUPPORT_SELECT
                    | OppoMenuHelper.SUPPORT_CANCEL | (cloud ? OppoMenuHelper.SUPPORT_DOWN_LOAD
                    : OppoMenuHelper.SUPPORT_UP_LOAD));
        } else {
            setOptionMenu(R.menu.album, OppoMenuHelper.SUPPORT_SELECT);
        }
        // The superclass is called last so it sees the menu just chosen.
        super.onUpdateMenu();
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        // Every menu item goes to the shared selection handler together with this page's selection
        // manager.
        return onSelectionItemSelected(item.getItemId(), mSelectionManager);
    }
}
