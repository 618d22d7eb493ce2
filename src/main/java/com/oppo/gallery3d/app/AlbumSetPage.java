/*
 * Builds a grid of an album set's sub-sets, with AlbumSetDataLoader feeding AlbumSetSlotRenderer
 * through a SlotView. The page is the loader's DataListener: it forwards size and content changes
 * to the renderer, resets the selection size and refreshes the menu. Flags set in onCreate
 * (get-content, get-album, folders page, cloud) decide the title, how taps, long taps and Back
 * act, and which menu shows. On the folders page the selection manager is seeded with the
 * currently hidden folders before anything loads, and confirm saves the checked set, then leaves
 * through onBackPressed.
 */
package com.oppo.gallery3d.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.oppo.cloud.CloudAlbum;
import com.oppo.cloud.CloudAlbumSet;
import com.oppo.cloud.CloudManager;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.LocalAlbumSet;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.ui.AlbumSetSlotRenderer;
import com.oppo.gallery3d.ui.OppoMenuHelper;
import com.oppo.gallery3d.ui.SelectionManager;
import com.oppo.gallery3d.ui.SlotView;
import com.oppo.gallery3d.ui.SlotViewLayout;

import java.util.HashSet;

// The albums of an album set (KEY_MEDIA_PATH) in a grid; tapping one opens its items in an
// AlbumPage. A long tap or the select item starts selecting albums, until Back or cancel. The
// show-or-hide item opens the folders page (LocalAlbumSet.PATH_HIDE_IMAGE, or for the cloud
// CloudAlbumSet.PATH_ALL), where the checked folders are the hidden ones and confirm saves the
// changes; the collage item opens the collage picker, which shows this page with KEY_GET_CONTENT.
// On the cloud album set the menu creates cloud albums and opens the transfer manager and the cloud
// settings, and selected albums are downloaded; with KEY_GET_ALBUM a tapped cloud album is returned
// as the upload's target.
public class AlbumSetPage extends SlotPage implements AlbumSetDataLoader.DataListener {
    private static final String TAG = "AlbumSetPage";
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_GET_CONTENT = "get-content";
    public static final String KEY_GET_ALBUM = "get-album";

    private AlbumSetDataLoader mAlbumSetDataAdapter;
    private AlbumSetSlotRenderer mAlbumSetView;
    private boolean mInHideFolderPage;
    private boolean mGetAlbum;
    private boolean mIsCloud;

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        mMediaSet = mActivity.getDataManager().getMediaSet(data.getString(KEY_MEDIA_PATH));
        mGetContent = data.getBoolean(KEY_GET_CONTENT, false);
        mGetAlbum = data.getBoolean(KEY_GET_ALBUM, false);
        mIsCloud = mMediaSet instanceof CloudAlbumSet;
        // The paths are compared with ==, so only the very Path objects held in those constants
        // switch the page into folders mode.
        mInHideFolderPage = mMediaSet.getPath() == LocalAlbumSet.PATH_HIDE_IMAGE
                || mMediaSet.getPath() == CloudAlbumSet.PATH_ALL;
        mSelectionManager = new SelectionManager(mActivity, true);
        mSelectionManager.setSelectionListener(this);
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mSlotView = new SlotView(mActivity, new SlotViewLayout(mActivity), createSpec());
        mAlbumSetDataAdapter = new AlbumSetDataLoader(mActivity, mMediaSet, DATA_CACHE_SIZE);
        mAlbumSetView = new AlbumSetSlotRenderer(mActivity, mSlotView, mAlbumSetDataAdapter,
                mSelectionManager);
        mAlbumSetDataAdapter.setModelListener(this);
        mSlotView.setSlotRenderer(mAlbumSetView);
        mSlotView.setListener(this);
        mRootPane.addComponent(mSlotView);
        // Cloud hidden buckets are seeded as children of CloudAlbum.PATH, while local ones come
        // from the provider as children of LocalAlbumSet.PATH_IMAGE; either way the seeding
        // happens before the loader first runs.
        if (mInHideFolderPage && mIsCloud) {
            HashSet<Path> hidden = new HashSet<Path>();
            for (int id : CloudAlbumSet.getHiddenBucketIds(mActivity.getContentResolver())) {
                hidden.add(CloudAlbum.PATH.getChild(id));
            }
            mSelectionManager.initCheckedInHideFolderMode(hidden);
            mSelectionManager.enterHideCloudFolderMode();
        } else if (mInHideFolderPage) {
            mSelectionManager.initCheckedInHideFolderMode(loadHiddenFolders());
            mSelectionManager.enterHideFolderMode();
        }
    }

    /**
     * Unlike AlbumPage's spec, this one shows no per-slot count and adds a top padding.
     */
    private SlotView.Spec createSpec() {
        Resources res = mActivity.getResources();
        SlotView.Spec spec = new SlotView.Spec();
        spec.rowsPort = res.getInteger(R.integer.albumset_rows_port);
        spec.rowsLand = res.getInteger(R.integer.albumset_rows_land);
        spec.slotGap = res.getDimensionPixelSize(R.dimen.albumset_slot_gap);
        spec.topPadding = res.getDimensionPixelSize(R.dimen.albumset_top_padding);
        return spec;
    }

    // The folders hidden now, as the image albums the folders page shows them as.
    private HashSet<Path> loadHiddenFolders() {
        HashSet<Path> hidden = new HashSet<Path>();
        // Only the bucket_id column is asked for, so column 0 below is always that id.
        Cursor cursor = mActivity.getContentResolver().query(AlbumsProvider.HIDE_DIRS_URI,
                new String[] {"bucket_id"}, null, null, null);
        // A null cursor gives an empty set, so the folders page then starts with nothing checked.
        if (cursor == null) return hidden;
        try {
            while (cursor.moveToNext()) {
                hidden.add(LocalAlbumSet.PATH_IMAGE.getChild(cursor.getInt(0)));
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            cursor.close();
        }
        return hidden;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(mRootPane);
        if (mActivity.getTabViewManager() != null) {
            // The tabs stay visible on the normal grid but are hidden on the folders page.
            mActivity.getTabViewManager().setTabVisible(!mInHideFolderPage);
        }
        updateTitle();
        mAlbumSetDataAdapter.resume();
        mAlbumSetView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAlbumSetDataAdapter.pause();
        mAlbumSetView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumSetView.destroy();
    }

    @Override
    protected void onBackPressed() {
        // Back on the folders page leaves both hide modes, whichever was entered, and pops the
        // page without calling saveSelectedFoldersToCache, which only the confirm item calls.
        if (mInHideFolderPage) {
            mSelectionManager.leaveHideFolderMode();
            mSelectionManager.leaveHideCloudFolderMode();
            super.onBackPressed();
        } else if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSizeChanged(int size) {
        // The renderer learns the new size before the selection manager's size is reset.
        mAlbumSetView.onSizeChanged(size);
        mSelectionManager.resetSize();
        // the folders hidden at the start count as checked
        if (mInHideFolderPage) mSelectionManager.updateShowCount();
        // The menu is rebuilt because the select item depends on there being at least one album.
        if (isUpdateMenuEnable()) onUpdateMenu();
    }

    @Override
    public void onContentChanged(int index) {
        mAlbumSetView.onContentChanged(index);
    }

    @Override
    public void onSingleTapUp(int index) {
        // A slot with no loaded set gives null, and the tap is then ignored.
        MediaSet set = mAlbumSetView.getMediaSet(index);
        if (set == null) return;
        // The checks run in a fixed order: returning an upload album wins over the folders page,
        // which wins over selection, which wins over opening the album.
        if (mGetAlbum) {
            Activity activity = (Activity) mActivity;
            // The returned extra is CloudManager.CLOUD_HEADER followed by the tapped set's name.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("upload-target-album",
                    CloudManager.CLOUD_HEADER + set.getName()));
            activity.finish();
        } else if (mInHideFolderPage) {
            mSelectionManager.toggleInHideFolderMode(set.getPath());
        } else if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.toggle(set.getPath());
        } else {
            // The new AlbumPage gets a copy of this page's data, so flags such as get-content and
            // the collage picker key go with it.
            Bundle data = new Bundle(getData());
            data.putString(AlbumPage.KEY_MEDIA_PATH, set.getPath().toString());
            mActivity.getStateManager().startState(AlbumPage.class, data);
        }
        // The slot view is redrawn after every branch, including the one that finishes the
        // activity.
        mSlotView.invalidate();
    }

    @Override
    public void onLongTap(int index) {
        MediaSet set = mAlbumSetView.getMediaSet(index);
        // Long taps start no selection while picking content, picking an album, or on the folders
        // page.
        if (set == null || mGetContent || mGetAlbum || mInHideFolderPage) return;
        mSelectionManager.toggle(set.getPath());
        mSlotView.invalidate();
    }

    @Override
    protected String getTitle() {
        Resources res = mActivity.getResources();
        // The folders page title wins; otherwise the set's name shows, or the selected count while
        // selecting.
        if (mInHideFolderPage) return res.getString(R.string.show_or_hide_folder);
        if (!mSelectionManager.inSelectionMode()) return mMediaSet.getName();
        int count = mSelectionManager.getSelectedCount();
        return res.getQuantityString(R.plurals.number_of_albums_selected, count, count);
    }

    @Override
    protected void onUpdateMenu() {
        // The branches follow the same precedence as taps: get-content first, then get-album, the
        // folders page, cloud selection, the cloud grid, local selection and the local grid.
        if (mGetContent) {
            mActivity.getOppoOptionMenuBar().setMajorOperationVisibility(View.GONE);
        } else if (mGetAlbum) {
            setOptionMenu(R.menu.cloud_albumset_choose_album, OppoMenuHelper.SUPPORT_CREATE_CLOUD_ALBUM);
        } else if (mInHideFolderPage) {
            setOptionMenu(R.menu.hide_folder,
                    OppoMenuHelper.SUPPORT_OK | OppoMenuHelper.SUPPORT_CANCEL);
        } else if (mIsCloud && mSelectionManager.inSelectionMode()) {
            setOptionMenu(R.menu.cloud_operation, OppoMenuHelper.SUPPORT_SELECT
                    | OppoMenuHelper.SUPPORT_CANCEL | OppoMenuHelper.SUPPORT_DOWN_LOAD);
        } else if (mIsCloud) {
            int operation = OppoMenuHelper.SUPPORT_CREATE_CLOUD_ALBUM | OppoMenuHelper.SUPPORT_SHOW_HIDE_FOLDER
                    | OppoMenuHelper.SUPPORT_TRANSFER_MANAGER | OppoMenuHelper.SUPPORT_CLOUD_SETTINGS;
            // Select is offered only once the loader has reported at least one album, so it is
            // absent before the first load.
            if (mAlbumSetDataAdapter.size() > 0) operation |= OppoMenuHelper.SUPPORT_SELECT;
            setOptionMenu(R.menu.cloud_albumset, operation);
        } else if (mSelectionManager.inSelectionMode()) {
            setOptionMenu(R.menu.selection, OppoMenuHelper.SUPPORT_SELECT
                    | OppoMenuHelper.SUPPORT_CANCEL | OppoMenuHelper.SUPPORT_UP_LOAD);
        } else {
            int operation = OppoMenuHelper.SUPPORT_SHOW_HIDE_FOLDER | OppoMenuHelper.SUPPORT_JIGSAW;
            if (mAlbumSetDataAdapter.size() > 0) operation |= OppoMenuHelper.SUPPORT_SELECT;
            setOptionMenu(R.menu.albumset, operation);
        }
        super.onUpdateMenu();
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_hide_folder: {
                Bundle data = new Bundle();
                // Starts a second instance of this page on the hidden-folders path, which puts
                // that instance into folders mode in onCreate.
                data.putString(KEY_MEDIA_PATH, (mIsCloud ? CloudAlbumSet.PATH_ALL
                        : LocalAlbumSet.PATH_HIDE_IMAGE).toString());
                mActivity.getStateManager().startState(AlbumSetPage.class, data);
                return true;
            }
            case R.id.action_photo_jigsaw:
                mActivity.startActivity(new Intent(mActivity, JigsawPickerActivity.class));
                return true;
            case R.id.action_confirm:
                // Saving comes first, then onBackPressed takes its folders-page branch to leave
                // the hide modes and pop the page.
                mSelectionManager.saveSelectedFoldersToCache();
                onBackPressed();
                return true;
            default:
                // Every other item goes to the shared selection handler.
                return onSelectionItemSelected(item.getItemId(), mSelectionManager);
        }
    }
}
