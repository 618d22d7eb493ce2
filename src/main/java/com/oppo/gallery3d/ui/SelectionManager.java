/*
 * Tracks which albums or media items the user has checked in a gallery view, and which folders are
 * to be hidden or shown in two hide-folder modes. In normal selection mode, mClickedSet together
 * with mInverseSelection stores the selection compactly: after select-all, the set holds only the
 * exceptions. In hide-folder modes, folders hidden at the start come from
 * initCheckedInHideFolderMode, and user changes are tracked as hide and show deltas in mHidePath
 * and mShowPath. saveSelectedFoldersToCache writes those deltas through the ContentResolver. Mode
 * changes lock or unlock the activity's tabs and are reported to the SelectionListener.
 */
package com.oppo.gallery3d.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.GalleryContext;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SelectionManager {
    private static final String TAG = "SelectionManager";
    public static final int ENTER_SELECTION_MODE = 1;
    public static final int LEAVE_SELECTION_MODE = 2;
    public static final int SELECT_ALL_MODE = 3;

    /**
     * Source of the counts and paths; most counting and select-all calls dereference it, so
     * setSourceMediaSet must run before them.
     */
    private MediaSet mSourceMediaSet;
    private DataManager mDataManager;

    /**
     * Outside hide modes these are exceptions to mInverseSelection; inside hide modes they are the
     * folders currently checked, taken literally.
     */
    private Set<Path> mClickedSet;
    private SelectionListener mListener;

    private boolean mInSelectionMode;
    private boolean mInHideFolderMode;
    private boolean mInHideCloudFolderMode;
    private boolean mInverseSelection;
    private boolean mIsAlbumSet;
    private boolean mAutoLeave = true;
    private boolean mAlwaysShowOperate;
    /**
     * Cached total from getTotalCount; -1 means not yet computed and forces a recount on the next
     * call.
     */
    private int mTotal;

    private final GalleryContext mGalleryContext;

    /**
     * Folders that were already hidden when the mode opened; it is the caller's set, since
     * initCheckedInHideFolderMode keeps the reference rather than copying it.
     */
    private Set<Path> mClickedSetInHideFolderMode;
    /**
     * Folders newly marked hidden that were not hidden at the start.
     */
    private Set<Path> mHidePath;
    /**
     * Folders that were hidden at the start and are now marked to be shown.
     */
    private Set<Path> mShowPath;

    private GalleryActivity activity;

    public interface SelectionListener {
        public void onSelectionModeChange(int mode);

        public void onSelectionChange(Path path, boolean selected);
    }

    public SelectionManager(GalleryContext context, boolean isAlbumSet) {
        mGalleryContext = context;
        Context con = mGalleryContext.getAndroidContext();
        // The Android context must be a GalleryActivity, or this cast throws ClassCastException;
        // the activity is needed to lock and unlock its tabs.
        activity = (GalleryActivity) con;
        mDataManager = mGalleryContext.getDataManager();

        mClickedSet = new HashSet<Path>();

        mClickedSetInHideFolderMode = new HashSet<Path>();
        mHidePath = new HashSet<Path>();
        mShowPath = new HashSet<Path>();

        mIsAlbumSet = isAlbumSet;
        // Starts unknown so the first getTotalCount call counts from the source set.
        mTotal = -1;
    }

    public boolean isAlbumSet() {
        return mIsAlbumSet;
    }

    public void setAutoLeaveSelectionMode(boolean enable) {
        mAutoLeave = enable;
    }

    public void setAlwaysShowOperate(boolean enable) {
        mAlwaysShowOperate = enable;
    }

    public boolean isAlwaysShowOperate() {
        return mAlwaysShowOperate;
    }

    public void setSelectionListener(SelectionListener listener) {
        mListener = listener;
    }

    public void selectAll() {
        Debugger.v(TAG, "selectAll" + " mClickedSetInHideFolderMode.size()=" + mClickedSetInHideFolderMode.size());
        // In hide modes this flag is set, but getSelectedCount and inSelectAllMode ignore it there
        // and use the literal set instead.
        mInverseSelection = true;
        // Rebuilds the deltas so that every folder is hidden: folders already hidden need no
        // entry, and all others go into mHidePath.
        if (mInHideFolderMode || mInHideCloudFolderMode) {
            mHidePath.clear();
            mShowPath.clear();
            int subFolderCount = mSourceMediaSet.getSubMediaSetCount();
            for (int i = 0; i < subFolderCount; i++) {
                MediaSet subFolder = mSourceMediaSet.getSubMediaSet(i);
                Path path = subFolder.getPath();
                if (!mClickedSet.contains(path)) {
                    mClickedSet.add(path);
                }
                if (!mClickedSetInHideFolderMode.contains(path)) {
                    mHidePath.add(path);
                }
            }
        } else {
            // An empty exception set with inverse on means everything is selected, so all paths
            // need not be listed.
            mClickedSet.clear();
            enterSelectionMode();
        }
        if (mListener != null)
            mListener.onSelectionModeChange(SELECT_ALL_MODE);
    }

    public void deSelectAll() {
        Debugger.v(TAG, "deSelectAll" + " mClickedSetInHideFolderMode.size=" + mClickedSetInHideFolderMode.size());
        // Mirrors selectAll: every folder that was hidden at the start ends up in mShowPath, so
        // saving would unhide all of them.
        mInverseSelection = false;
        mClickedSet.clear();
        if (mInHideFolderMode || mInHideCloudFolderMode) {
            mShowPath.clear();
            mHidePath.clear();
            int subFolderCount = mSourceMediaSet.getSubMediaSetCount();
            for (int i = 0; i < subFolderCount; i++) {
                MediaSet subFolder = mSourceMediaSet.getSubMediaSet(i);
                Path path = subFolder.getPath();
                if (mClickedSetInHideFolderMode.contains(path)) {
                    mShowPath.add(path);
                }
            }
        }
        if (mListener != null)
            mListener.onSelectionModeChange(SELECT_ALL_MODE);
    }

    public boolean inSelectAllMode() {
        if (mInHideFolderMode || mInHideCloudFolderMode) {
            // Select-all here means every sub-folder path is in mClickedSet, for example 5 of 5
            // folders.
            return (mSourceMediaSet.getSubMediaSetCount() == mClickedSet.size());
        }
        return mInverseSelection;
    }

    public boolean inSelectionMode() {
        // Reports false during hide-folder mode even when mInSelectionMode is set, so regular
        // selection UI stays off there.
        return mInHideFolderMode ? false : mInSelectionMode;
    }

    public boolean inCloudSelectionMode() {
        return mInHideCloudFolderMode ? false : mInSelectionMode;
    }

    public boolean inHideFolderMode() {
        return mInHideFolderMode;
    }

    public boolean inHideCloudFolderMode() {
        return mInHideCloudFolderMode;
    }

    public void enterHideFolderMode() {
        if (!mInHideFolderMode) {
            mInHideFolderMode = true;
            // Each enter method locks tabs and each leave method unlocks them; the guard keeps the
            // listener from being told twice.
            activity.getTabViewManager().mLockTab = true;
            if (mListener != null) {
                mListener.onSelectionModeChange(ENTER_SELECTION_MODE);
            }
        }
    }

    public void enterHideCloudFolderMode() {
        if (!mInHideCloudFolderMode) {
            mInHideCloudFolderMode = true;
            activity.getTabViewManager().mLockTab = true;
            if (mListener != null) {
                mListener.onSelectionModeChange(ENTER_SELECTION_MODE);
            }
        }
    }

    public void enterSelectionMode() {
        if (!mInSelectionMode) {
            mInSelectionMode = true;
            activity.getTabViewManager().mLockTab = true;
            if (mListener != null) {
                mListener.onSelectionModeChange(ENTER_SELECTION_MODE);
            }
        }
    }

    public void leaveSelectionMode() {
        if (mInSelectionMode) {
            Debugger.d(TAG, "leaveSelectionMode");
            mInSelectionMode = false;
            // Only the normal selection state is reset here; the hide-mode sets are left
            // unchanged.
            mInverseSelection = false;
            mClickedSet.clear();
            activity.getTabViewManager().mLockTab = false;
            Debugger.d(TAG, "leaveSelectionMode: mClickedSet size = " + mClickedSet.size());
            if (mListener != null) {
                mListener.onSelectionModeChange(LEAVE_SELECTION_MODE);
            }
        }
    }

    public void leaveHideFolderMode() {
        Debugger.v(TAG, "leaveHideFolderMode");
        if (mInHideFolderMode) {
            activity.getTabViewManager().mLockTab = false;
            // Clearing all four sets means the next entry has to call initCheckedInHideFolderMode
            // again to reload the start state.
            mInHideFolderMode = false;
            mInSelectionMode = false;
            mInverseSelection = false;

            mClickedSetInHideFolderMode.clear();
            mHidePath.clear();
            mShowPath.clear();
            mClickedSet.clear();
            if (mListener != null) {
                mListener.onSelectionModeChange(LEAVE_SELECTION_MODE);
            }
        }
    }

    public void leaveHideCloudFolderMode() {
        Debugger.v(TAG, "leaveHideCloudFolderMode");
        if (mInHideCloudFolderMode) {
            activity.getTabViewManager().mLockTab = false;
            mInHideCloudFolderMode = false;
            mInSelectionMode = false;
            mInverseSelection = false;
            mClickedSetInHideFolderMode.clear();
            mHidePath.clear();
            mShowPath.clear();
            mClickedSet.clear();
            if (mListener != null) {
                mListener.onSelectionModeChange(LEAVE_SELECTION_MODE);
            }
        }
    }

    public boolean isItemSelected(Path item) {
        // XOR decodes the compact form: with inverse off, a clicked path is selected; with inverse
        // on, a clicked path is deselected.
        return mInverseSelection ^ mClickedSet.contains(item);
    }

    public boolean isItemSelectedInHideFolderMode(Path item) {
        // Pending deltas take priority over the start state: a hide marks the folder checked, a
        // show unchecks it, and otherwise the start state decides.
        if (mHidePath.contains(item)) {
            return true;
        } else if (mShowPath.contains(item)) {
            return false;
        } else {
            return mClickedSetInHideFolderMode.contains(item);
        }
    }

    public void initCheckedInHideFolderMode(Set<Path> checkedList) {
        mClickedSetInHideFolderMode = checkedList;
    }

    /**
     * Copies every folder that counts as checked in the hide state into mClickedSet, so that
     * counts and inSelectAllMode match what the user sees; it needs the source set and the start
     * set in place.
     */
    public void updateShowCount() {
        Debugger.v(TAG, "updateShowCount");
        if (mInHideFolderMode || mInHideCloudFolderMode) {
            int totalCount = mSourceMediaSet.getSubMediaSetCount();
            Debugger.v(TAG, "updateShowCount totalCount = " + totalCount);
            for (int i = 0; i < totalCount; i++) {
                MediaSet mediaSet = mSourceMediaSet.getSubMediaSet(i);
                Path path = mediaSet.getPath();
                if (!mClickedSet.contains(path)) {
                    if (isItemSelectedInHideFolderMode(path)) {
                        mClickedSet.add(path);
                    }
                }
            }
        }
    }

    public int getTotalCount() {
        Debugger.v(TAG, "getTotalCount");
        if (mSourceMediaSet == null)
            return -1;

        if (mTotal < 0) {
            // Album-set views count sub-sets, and item views count media items; the result stays
            // cached until resetSize or setSourceMediaSet.
            mTotal = mIsAlbumSet ? mSourceMediaSet.getSubMediaSetCount() : mSourceMediaSet.getMediaItemCount();
        }
        Debugger.v(TAG, "getTotalCount mTotal = " + mTotal);
        return mTotal;
    }

    public boolean isSelectedAll() {
        int count = getSelectedCount();
        int total = getTotalCount();
        // If no source set is present, total is -1, and this can only hold if the count also
        // equals -1.
        return count == total;
    }

    public int getSelectedCount() {
        int count = mClickedSet.size();
        if (mInverseSelection && !mInHideFolderMode && !mInHideCloudFolderMode) {
            // Example: total 10, inverse on, 3 exceptions clicked: 10 - 3 = 7 selected.
            count = getTotalCount() - count;
        }
        Debugger.v(TAG, "getSelectedCount count = " + count);
        return count;
    }

    public void toggle(Path path) {
        Debugger.v(TAG, "cloud hide path = " + path.toString());
        // Outside inverse mode, adding a path selects it; inside inverse mode, adding an exception
        // deselects it.
        if (mClickedSet.contains(path)) {
            mClickedSet.remove(path);
        } else {
            enterSelectionMode();
            mClickedSet.add(path);
        }

        int count = getSelectedCount();
        int total = getTotalCount();
        // Example: total 3 with 2 clicked; toggling the third gives count 3, so selectAll clears
        // the set and turns on inverse, and isItemSelected still returns true.
        if (count == total) {
            selectAll();
        } else if (count == 0) {
            // Resets to the empty, non-inverse state; the listener receives SELECT_ALL_MODE here
            // as well.
            deSelectAll();
        }

        if (mListener != null) {
            mListener.onSelectionChange(path, isItemSelected(path));
        }

        // When auto-leave is enabled, unchecking the last item also ends selection mode and
        // unlocks tabs.
        if (count == 0 && mAutoLeave) {
            leaveSelectionMode();
        }
    }

    public void toggleInHideFolderMode(Path path) {
        Debugger.v(TAG, "cloud hide path = " + path.toString());
        // The change is recorded in the delta that opposes the start state, so toggling twice
        // removes the entry again.
        if (mClickedSetInHideFolderMode.contains(path)) {
            Debugger.v(TAG, "mClickedSetInHideFolderMode.contains(path)");
            if (mShowPath.contains(path)) {
                mShowPath.remove(path);
            } else {
                mShowPath.add(path);
            }
        } else {
            if (mHidePath.contains(path)) {
                mHidePath.remove(path);
            } else {
                mHidePath.add(path);
            }
        }

        // Keeps mClickedSet as the literal checked set, which getSelectedCount and inSelectAllMode
        // count in hide modes.
        if (mClickedSet.contains(path)) {
            mClickedSet.remove(path);
        } else {
            mClickedSet.add(path);
        }

        int count = getSelectedCount();
        int total = getTotalCount();
        // Reaching all or none rebuilds both deltas from scratch through selectAll or deSelectAll.
        if (count == total) {
            selectAll();
        } else if (0 == count) {
            deSelectAll();
        }
        if (mListener != null) {
            mListener.onSelectionChange(path, isItemSelectedInHideFolderMode(path));
        }
    }

    public void saveSelectedFoldersToCache() {
        Context context = mGalleryContext.getAndroidContext();
        ContentResolver resolver = context.getContentResolver();

        // Show deletions and hide inserts go to the hide table of the current mode; afterwards,
        // notifying the external images URI prompts observers to reload.
        dealShowPath(resolver);
        dealHidePath(resolver);
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    private void dealHidePath(ContentResolver resolver) {
        Debugger.v(TAG, "dealHidePath mHidePath.size() = " + mHidePath.size());
        if (mHidePath.size() == 0)
            return;
        int i = 0;
        // One row per folder; the bucket_id value comes from the path suffix, and each row carries
        // is_force 0.
        ContentValues values[] = new ContentValues[mHidePath.size()];
        for (Path hidePath : mHidePath) {
            values[i] = new ContentValues();
            values[i].put("bucket_id", hidePath.getSuffix());
            values[i].put("is_force", 0);
            i++;
        }
        // If both modes were ever active together, the same rows would go to both tables.
        if (mInHideFolderMode) {
            resolver.bulkInsert(AlbumsProvider.HIDE_DIRS_URI, values);
        }
        if (mInHideCloudFolderMode) {
            Debugger.v(TAG, "cloud hide resolver.bulkInsert AlbumsProvider.CLOUD_HIDE_DIRS_URI");
            resolver.bulkInsert(AlbumsProvider.CLOUD_HIDE_DIRS_URI, values);
        }
    }

    private void dealShowPath(ContentResolver resolver) {
        Debugger.v(TAG, "dealShowPath mShowPath.size()=" + mShowPath.size());
        // The early return matters: the loop below calls next() before hasNext(), which would
        // throw on an empty set.
        if (mShowPath.size() == 0)
            return;

        StringBuilder builder = new StringBuilder();
        builder.append("bucket_id IN (");
        Iterator<Path> iterator = mShowPath.iterator();
        // Writes commas only between entries; for example, suffixes 12 and 34 give "bucket_id IN
        // (12,34)".
        while (true) {
            builder.append(iterator.next().getSuffix());
            if (!iterator.hasNext()) {
                break;
            }
            builder.append(",");
        }
        builder.append(")");
        if (mInHideFolderMode) {
            resolver.delete(AlbumsProvider.HIDE_DIRS_URI, builder.toString(), null);
        }
        if (mInHideCloudFolderMode) {
            Debugger.v(TAG, "resolver.delete(AlbumsProvider.CLOUD_HIDE_DIRS_URI");
            resolver.delete(AlbumsProvider.CLOUD_HIDE_DIRS_URI, builder.toString(), null);
        }
    }

    // Expand a MediaSet "set" to a list of all media items under it.
    private static void expandMediaSet(ArrayList<Path> items, MediaSet set) {
        // Sub-sets are expanded depth-first before this set's own items, so nested items come
        // first in the list.
        int subCount = set.getSubMediaSetCount();
        Debugger.v(TAG, "expandMediaSet subCount = " + subCount);
        for (int i = 0; i < subCount; i++) {
            expandMediaSet(items, set.getSubMediaSet(i));
        }
        int total = set.getMediaItemCount();
        Debugger.v(TAG, "expandMediaSet getMediaItemCount = " + total);
        int batch = 50;

        for (int i = 0; i < total; i += batch) {
            // Reads in chunks of 50; for example, a total of 120 reads (0,50), (50,50) and
            // (100,20).
            int count = (i + batch) < total ? batch : (total - i);
            ArrayList<MediaItem> list = set.getMediaItem(i, count);
            for (MediaItem mediaItem : list) {
                items.add(mediaItem.getPath());
            }
        }
    }

    // Return the selected items
    // If all items are selected, return all items in the "album"
    public ArrayList<Path> getSelected(boolean expandSet) {
        ArrayList<Path> selected = new ArrayList<Path>();
        // The two halves handle album-set views, whose paths are sub-sets, and item views, whose
        // paths are media items.
        if (mIsAlbumSet) {
            if (mInverseSelection) {
                int total = getTotalCount();
                for (int i = 0; i < total; i++) {
                    MediaSet set = mSourceMediaSet.getSubMediaSet(i);
                    // Sub-sets that come back null are skipped rather than added.
                    if(set == null){
                        continue;
                    }
                    Path id = set.getPath();
                    // With inverse on, a sub-set is returned when it is not among the clicked
                    // exceptions.
                    if (!mClickedSet.contains(id))
                        if (expandSet) {
                            expandMediaSet(selected, set);
                        } else {
                            selected.add(id);
                        }
                }
            } else {
                for (Path id : mClickedSet) {
                    if (expandSet) {
                        // Album paths are turned back into MediaSets through the DataManager, so
                        // that their items can be expanded.
                        expandMediaSet(selected, mDataManager.getMediaSet(id));
                    } else {
                        selected.add(id);
                    }
                }
            }
        } else {
            if (mInverseSelection) {
                int total = getTotalCount();
                // Pages through items 500 at a time; for example, 1200 items read 500, 500, then
                // 200.
                for (int i = 0; i < total; i += 500) {
                    int count = Math.min(total - i, 500);
                    ArrayList<MediaItem> items = mSourceMediaSet.getMediaItem(i, count);
                    for (MediaItem item : items) {
                        Path id = item.getPath();
                        if (!mClickedSet.contains(id))
                            selected.add(id);
                    }
                }
            } else {
                // Results follow HashSet iteration order, which is unspecified; the inverse
                // branches follow the source order.
                for (Path id : mClickedSet) {
                    selected.add(id);
                }
            }
        }
        return selected;
    }

    public void resetSize() {
        // Forces the next getTotalCount call to recount after the source's contents change.
        mTotal = -1;
    }

    public void setSourceMediaSet(MediaSet mediaSet) {
        mSourceMediaSet = mediaSet;
        // A new source invalidates the cached total; the clicked sets and modes are kept.
        mTotal = -1;
    }
}
