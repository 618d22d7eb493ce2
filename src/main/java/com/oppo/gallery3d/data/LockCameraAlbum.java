/*
 * Presents a leaf media set that switches between two sources. When unlocked, it delegates counts,
 * items and reloads to the MixAlbum at MixAlbum.PATH_NO_SCREENSHOT. When locked, it reads media
 * ids from the locked_pictures URI into a cache and queries the external Files table for just
 * those ids, newest first. setMode toggles between the sources, and reload drops the locked caches
 * whenever the ChangeNotifier watching the image and video URIs reports a change.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.List;

public class LockCameraAlbum extends MediaSet {

    private static final String TAG = "LockCameraAlbum";

    public static final Path PATH = Path.fromString("/local/lockcamera/other");

    /**
     * Marks mCachedCount as not yet loaded, so getMediaItemCount queries the locked table.
     */
    private static final int INVALID_COUNT = -1;

    private static final Uri[] mWatchUris = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    private final ChangeNotifier mNotifier;

    private final String mOrderClause;

    private final String[] mProjection;

    private final Uri mBaseUri;

    private final ContentResolver mResolver;

    private final GalleryApp mApplication;

    private final Path mImageItemPath;

    private final Path mVideoItemPath;

    private String mBucketName;

    /**
     * Row count of the locked table, kept until reload resets it; only the locked branches and
     * IsLockMediaSetEmpty read it.
     */
    private int mCachedCount = INVALID_COUNT;

    /**
     * Selects the source that every read uses; it changes only through setMode.
     */
    private boolean mIslock = false;

    private MixAlbum mMixMediaSet;

    /**
     * Ids from the locked table, guarded by their own monitor; getMediaItem refills them when
     * empty.
     */
    private List<Long> mCachedId = new ArrayList<Long>();

    private static final String LOCKED_PIC_URI = "content://com.oppo.gallery3d.albumsprovider/locked_pictures";

    public LockCameraAlbum(GalleryApp application, Path path) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mBucketName = mApplication.getResources().getString(R.string.camera_image_folder);
        mBaseUri = MediaStore.Files.getContentUri("external");
        mOrderClause = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC, "
                + MediaStore.Files.FileColumns._ID + " DESC";
        // Reuses MixAlbum's column layout, so the columns 0 and 15 read in getMediaItem follow
        // that projection.
        mProjection = MixAlbum.PROJECTION;
        mImageItemPath = LocalImage.ITEM_PATH;
        mVideoItemPath = LocalVideo.ITEM_PATH;
        mNotifier = new ChangeNotifier(this, mWatchUris, application);
        mMixMediaSet = (MixAlbum) mApplication.getDataManager().getMediaSet(
                MixAlbum.PATH_NO_SCREENSHOT.toString());
        Debugger.d(TAG, "LockCameraAlbum construct");
    }

    /**
     * Only logs when the mode is unchanged. reload reports a different set's version in each mode,
     * so the version of the side being switched to is advanced before notifyContentChanged runs:
     * this set's version when locking, the mix album's when unlocking.
     */
    public void setMode(boolean lock) {
        if (mIslock != lock) {
            mIslock = lock;
            if (mIslock) {
                mDataVersion = MediaSet.nextVersionNumber();
            } else {
                mMixMediaSet.updateVersion();
            }
            notifyContentChanged();
        }
        Debugger.d(TAG, "setMode mIslock:" + mIslock);
    }

    public boolean getMode() {
        return mIslock;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> outMediaItems = null;
        if (!mIslock) {
            Debugger.d(TAG, "getMediaItem is unlocked: mMixMediaSet:" + mMixMediaSet);
            outMediaItems = mMixMediaSet.getMediaItem(start, count);
        } else {
            Cursor cursor = null;
            StringBuffer whereClause = null;
            outMediaItems = new ArrayList<MediaItem>();
            // The id cache is filled and read under one lock, so the where clause is built from a
            // complete list; the query itself runs outside the lock.
            synchronized (mCachedId) {
                if (mCachedId.isEmpty()) {
                    // An empty cache means the ids were never loaded or reload reset them. An
                    // empty locked table leaves the cache empty, which skips the query, returns an
                    // empty list and re-reads the table on the next call.
                    getMediaIdFromDB();
                }
                if (!mCachedId.isEmpty()) {
                    whereClause = getWhereClause(mCachedId, MediaStore.Files.FileColumns._ID);
                }
            }
            if (whereClause != null) {
                // Paging is passed to the provider as a "limit" query parameter of the form
                // "start,count"; for example, start 20 and count 10 give limit=20,10.
                Uri uri = mBaseUri
                        .buildUpon()
                        .appendQueryParameter("limit", start + "," + count).build()
                        .buildUpon().appendQueryParameter("invalid", "0").build();
                cursor = mResolver.query(uri, mProjection, whereClause.toString(), null,
                        mOrderClause);
                try {
                    if (cursor != null) {
                        DataManager dataManager = mApplication.getDataManager();
                        while (cursor.moveToNext()) {
                            boolean isImage = false;
                            Path itemPath = null;
                            int itemId = cursor.getInt(0);
                            int mediaType = cursor.getInt(15);

                            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                                isImage = true;
                                itemPath = mImageItemPath.getChild(itemId);
                            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                isImage = false;
                                itemPath = mVideoItemPath.getChild(itemId);
                            } else {
                                // Rows that are neither image nor video are skipped, so a page can
                                // hold fewer than count items.
                                continue;
                            }
                            MediaItem item = loadOrUpdateItem(itemPath,
                                    cursor, dataManager, mApplication, isImage);
                            outMediaItems.add(item);
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        return outMediaItems;
    }

    /**
     * Build where clause
     */
    private StringBuffer getWhereClause(List<Long> idList, String idType) {
        // Produces, for example, "_id IN (3,7)" for ids 3 and 7. The closing parenthesis is
        // written only after the last element, so both callers keep an empty list from reaching
        // this method.
        StringBuffer sb = new StringBuffer();
        sb.append(idType).append(" IN ").append("(");
        for (int i = 0; i < idList.size(); i++) {
            sb.append(idList.get(i));
            if (i != idList.size() - 1) {
                sb.append(",");
            } else {
                sb.append(")");
            }
        }

        return sb;
    }
    
    public boolean IsLockMediaSetEmpty(){
    	// Returns true when the count was never loaded as well as when it is zero or negative; it
    	// reads only the cached value and never queries.
    	return ((INVALID_COUNT== mCachedCount) || (mCachedCount <= 0)) ? true : false;
    }

    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app, boolean isImage) {
        // peekMediaObject only looks up an existing object, so an item the data manager already
        // holds is refreshed from this row; otherwise a new one is built from the cursor.
        LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);

        if (item == null) {
            if (isImage) {
                item = new LocalImage(path, app, cursor, true);
            } else {
                item = new LocalVideo(path, app, cursor, true);
            }
        } else {
            item.updateContentFromFile(cursor);
        }

        return item;
    }

    private int getMediaItemCountFromDB() {
        int count = 0;
        Uri uri = Uri.parse(LOCKED_PIC_URI);
        Cursor cursor = mResolver.query(uri, new String[] {
            "media_id"
        }, null, null, null);
        try {
            if (cursor != null) {
                // A null cursor leaves mCachedCount at INVALID_COUNT, so the next call queries
                // again. This counts locked-table rows, not the rows the Files query returns.
                count = cursor.getCount();
                mCachedCount = count;
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    private void getMediaIdFromDB() {
        Uri uri = Uri.parse(LOCKED_PIC_URI);
        Cursor cursor = mResolver.query(uri, new String[] {
            "media_id"
        }, null, null, null);

        try {
            // Cleared before reading, so a null or empty query leaves no old ids behind.
            mCachedId.clear();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    mCachedId.add(cursor.getLong(0));
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes locked-table rows whose media_id is in ids; failures are logged and swallowed. The
     * cached ids and count are left as they are and change only when reload resets them.
     */
    public void deleteItemFromDB(List<Long> ids) {

        if (null == ids || ids.isEmpty()) {
            Debugger.w(TAG, "deleteItemFromDB, list is null!");
            return;
        }

        Uri uri = Uri.parse(LOCKED_PIC_URI);
        StringBuffer sb = getWhereClause(ids, "media_id");
        try {
            mResolver.delete(uri, sb.toString(), null);
        } catch (Exception e) {
            Log.e(TAG, "deleteItemFromDB,", e);
        }
    }

    @Override
    public int getMediaItemCount() {
        int count = 0;
        if (!mIslock) {
            Debugger.d(TAG, "getMediaItemCount mMixMediaSet:" + mMixMediaSet.getMediaItemCount());
            count = mMixMediaSet.getMediaItemCount();
        } else {
            // The count is loaded once and then reused until reload invalidates it.
            count = (mCachedCount == INVALID_COUNT ? getMediaItemCountFromDB()
                    : mCachedCount);
        }
        return count;
    }

    @Override
    public String getName() {
        return mBucketName;
    }

    @Override
    public long reload() {
        long version;
        Debugger.d(TAG, "LockCameraAlbum reload");
        if (!mIslock) {
            // In unlocked mode the mix album's own reload supplies the version; a change still
            // drops the locked caches, so the locked mode reads its table again.
            if (mNotifier.isDirty()) {
                mCachedCount = INVALID_COUNT;
                synchronized (mCachedId) {
                    mCachedId.clear();
                }
            }
            Debugger.d(TAG, "LockCameraAlbum reload 1");
            version = mMixMediaSet.reload();
        } else {
            // A change on the watched URIs invalidates both caches and advances the version, so
            // the next count and item reads query the locked table again.
            if (mNotifier.isDirty()) {
                mDataVersion = MediaSet.nextVersionNumber();
                mCachedCount = INVALID_COUNT;
                synchronized (mCachedId) {
                    mCachedId.clear();
                }
            }
            version = mDataVersion;
        }

        return version;
    }

    @Override
    public int getSupportedOperations() {
        return 1029;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }
}
