/*
 * Presents one day's tagged media as a leaf album backed by the MediaStore files table. Each query
 * rebuilds a where clause from three parts: the shared MixAlbum tag clause, a [start, start + 24
 * h) datetaken window and a tagflags bit test. It then pages or counts the matching rows. Only
 * image rows become items, and an item already in the DataManager cache is reused and refreshed
 * from the row. A ChangeNotifier on the image and video tables lets reload bump the data version
 * and drop the cached count, and static helpers load images for a sorted id list or fetch one row
 * by _id.
 */
package com.oppo.gallery3d.data;

import android.util.Log;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.GalleryUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TagDayTimerShaft extends DayTimerShaft {
    private static final String TAG = "TagDayTimerShaft";

    private static final boolean DEBUG_OPPO = false;
    private static final boolean GET_COUNT_METHOD = true;
    private static final int INVALID_COUNT = -1;
    /**
     * Length of the query window; the end time is the start plus this, so the window spans exactly
     * 24 hours of epoch time.
     */
    private static final long ONE_DAY = 24 * 3600 * 1000L;
    private static final String[] COUNT_PROJECTION = { "count(*)" };
    private static final Uri mBaseUri = MediaStore.Files.getContentUri("external");
    private static final Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String mOrderClause = "datetaken DESC, _id DESC";
    private static final String[] mProjection = MixAlbum.PROJECTION;
    private static final Uri[] mWatchUris = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    public static final String SET_PATH_STRING = "/local/tag";
    public static final Path SET_PATH = Path.fromString(SET_PATH_STRING);
    private String mBucketName;
    private final GalleryApp mApplication;
    private final ContentResolver mResolver;
    private final ChangeNotifier mNotifier;
    /**
     * Result of the last successful count query; -1 until one succeeds, and reload sets it back to
     * -1 when the notifier reports a change.
     */
    private int mCachedCount = INVALID_COUNT;
    private long mStartTime;
    private long mEndTime;

    private long mTagFlag;
    private String mWhereClause;

    /**
     * Items qualify when datetaken falls in [time, time + ONE_DAY) and their tagflags contain
     * every bit of tagFlag; registering with the ChangeNotifier lets reload detect image and video
     * changes.
     */
    public TagDayTimerShaft(GalleryApp application, Path path, long time, long tagFlag) {
        super(application, path, time);
        mApplication = application;
        mResolver = application.getContentResolver();
        mStartTime = time;
        mEndTime = time + ONE_DAY;
        mTagFlag = tagFlag;
        mWhereClause = CommonalityResolver.getInstance(mApplication).getWhereClause(false,
                mStartTime, mEndTime) + getTagWhere(mTagFlag);
        mNotifier = new ChangeNotifier(this, mWatchUris, application);
    }

    /**
     * For tagFlag 6, a row with tagflags 7 passes (7&6 = 6) while one with 4 fails (4&6 = 4);
     * SQLite binds & tighter than =, so no extra parentheses are needed.
     */
    private String getTagWhere(long tagFlag) {
        return "AND (tagflags&" + tagFlag + "=" + tagFlag + ")";
    }

    /**
     * Calendar months are 0-based, hence the +1; the fields come from the start time in the
     * default time zone.
     */
    private String makeBucketName() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(mStartTime);
        return String.format("%d/%d/%d", date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        final DataManager dataManager = mApplication.getDataManager();
        final Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();

        GalleryUtils.assertNotInRenderThread();
        // Rebuilt before each query so the clause reflects whatever MixAlbum.getWhereClauseTag
        // returns at that moment.
        mWhereClause = CommonalityResolver.getInstance(mApplication).getWhereClause(false,
                mStartTime, mEndTime) + getTagWhere(mTagFlag);
        Cursor cursor = mResolver.query(uri, mProjection, mWhereClause, null, mOrderClause);
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
        } else {
            Path imageItemPath = LocalImage.ITEM_PATH;
            try {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0); // _id must be in the first column
                    // Index 15 relies on the column order of MixAlbum.PROJECTION.
                    int mediaType = cursor.getInt(15); // media_type column
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        Path childPath = imageItemPath.getChild(id);
                        MediaItem item = loadOrUpdateItem(childPath, cursor,
                                dataManager, mApplication, true);
                        list.add(item);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reuses the object already registered under path in the DataManager and refreshes it from the
     * current row; otherwise builds a new LocalImage or LocalVideo from the row.
     */
    private static MediaItem loadOrUpdateItem(
            Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app, boolean isImage) {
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

    /**
     * Ids must be ascending; one query over the image table fetches every _id between the first
     * and last, and the walk below pairs rows with ids, leaving null in any slot whose id has no
     * row.
     */
    public static MediaItem[] getMediaItemById(
            GalleryApp application, boolean isImage, ArrayList<Integer> ids) {
        // The IDs are sorted, so the first and last id are used to retrieve
        // the range of items that contains all of them.
        MediaItem result[] = new MediaItem[ids.size()];
        if (ids.isEmpty())
            return result;
        int index = 0;

        int idLow = ids.get(0).intValue(); // first
        int idHigh = ids.get(ids.size() - 1).intValue(); // last
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = LocalImage.PROJECTION;
        Path itemPath = LocalImage.ITEM_PATH;
        ContentResolver resolver = application.getContentResolver();
        DataManager dataManager = application.getDataManager();
        Cursor cursor = resolver.query(
                baseUri, projection, "_id BETWEEN ? AND ?",
                new String[] { String.valueOf(idLow), String.valueOf(idHigh) }, "_id");
        if (cursor == null) {
            Log.w(TAG, "query fail" + baseUri);
            return result;
        }

        try {
            // Rows below the wanted id are skipped and wanted ids below the row id are passed
            // over; for ids [3, 4, 5] and rows 3, 5 the result is [item 3, null, item 5].
            while (index < result.length && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                if (ids.get(index).intValue() > id) {
                    continue;
                }
                while (ids.get(index).intValue() < id) {
                    if (++index >= result.length) {
                        return result;
                    }
                }

                Path childPath = itemPath.getChild(id);
                MediaItem item = loadOrUpdateItem(childPath, cursor,
                        dataManager, application, isImage);
                result[index++] = item;
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the open cursor for the single row with this _id; closing it falls to the caller.
     */
    public static Cursor getItemCursor(ContentResolver resolver, Uri uri,
            String[] projection, int id) {
        return resolver.query(uri, projection, "_id=?",
                new String[] { String.valueOf(id) }, null);
    }

    @Override
    public int getMediaItemCount() {
        this.getMediaItemCountMethod();
        return mCachedCount;
    }

    private void getMediaItemCountMethod() {
        mWhereClause = CommonalityResolver.getInstance(mApplication)
                .getWhereClause(false, mStartTime, mEndTime) + getTagWhere(mTagFlag);
        Cursor cursor = mResolver.query(
                mBaseUri, COUNT_PROJECTION, mWhereClause, null, null);
        if (cursor == null) {
            Log.w(TAG, "query fail");
        } else {
            try {
                if (cursor != null) {
                    // count(*) always yields one row, so moveToNext is asserted rather than
                    // tested.
                    Utils.assertTrue(cursor.moveToNext());
                    mCachedCount = cursor.getInt(0);
                }
            } finally {
                Utils.closeSilently(cursor);
            }
        }
    }

    @Override
    public String getName() {
        // Built lazily and kept, since the start time is set only in the constructor.
        if (mBucketName == null) {
            mBucketName = makeBucketName();
        }
        return mBucketName;
    }

    @Override
    public long reload() {
        if (mNotifier != null && mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public int getSupportedOperations() {
        return 1028;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    private static LocalImage loadOrUpdateLocalImage(
            Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app) {
        LocalImage item = (LocalImage) dataManager.peekMediaObject(path);
        if (item == null) {
            item = new LocalImage(path, app, cursor, false);
        } else {
            item.updateContent(cursor);
        }
        return item;
    }

    /**
     * Singleton that keeps the application from its first call; later calls reuse it whatever
     * application they pass.
     */
    private static class CommonalityResolver {
        private static CommonalityResolver sResolver;
        private String mBastImageWhere;
        private GalleryApp mApplication;

        private CommonalityResolver(GalleryApp application) {
            mApplication = application;
        }

        public static CommonalityResolver getInstance(GalleryApp application) {

            if (sResolver == null) {
                sResolver = new CommonalityResolver(application);
            }
            return sResolver;
        }

        public String getWhereClause(boolean onlyImage, long startTime, long endTime) {
            // Appends a half-open [startTime, endTime) datetaken window to the MixAlbum tag
            // clause, then fills its two %d placeholders.
            String appendClause = " AND ((datetaken >= %d AND datetaken < %d))";

            mBastImageWhere = MixAlbum.getWhereClauseTag(mApplication, true, true)
                    + appendClause;
            return String.format(mBastImageWhere, startTime, endTime);
        }

    }
}
