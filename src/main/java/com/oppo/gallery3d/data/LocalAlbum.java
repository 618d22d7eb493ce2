/*
 * Queries the files table by bucket id and media type, pages through items with the provider's
 * limit parameter, and caches the count until its ChangeNotifier marks the album dirty. The static
 * helpers queryItems, queryCount and loadOrUpdateItem are package-visible and DayTimerShaft uses
 * them with its own where clause. loadOrUpdateItem keeps one live object per path by peeking and
 * creating under DataManager.LOCK.
 */
package com.oppo.gallery3d.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.GalleryUtils;

import java.util.ArrayList;

// The images or the videos of one folder (bucket), newest first: "/local/image/<bucket>" or
// "/local/video/<bucket>". Rows are read from the files table in MixAlbum.PROJECTION order.
public class LocalAlbum extends MediaSet {
    private static final String TAG = "LocalAlbum";

    private static final int INVALID_COUNT = -1;
    private static final String[] COUNT_PROJECTION = {"count(*)"};
    static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    private static final String WHERE_CLAUSE = "bucket_id = ? AND media_type = ?";
    private static final String ORDER_CLAUSE = "datetaken DESC, _id DESC";

    private final GalleryApp mApplication;
    private final String[] mWhereArgs;
    private final String mName;
    private final ChangeNotifier mNotifier;
    private int mCachedCount = INVALID_COUNT;

    public LocalAlbum(Path path, GalleryApp application, int bucketId, boolean isImage,
            String name) {
        super(path, nextVersionNumber());
        mApplication = application;
        // Both arguments are text: the bucket id and the files-table media type code for image or
        // video.
        mWhereArgs = new String[] {String.valueOf(bucketId), String.valueOf(mediaType(isImage))};
        mName = name;
        // Only the URI of the album's own kind is watched, so changes to videos leave an image
        // album clean.
        mNotifier = new ChangeNotifier(this, isImage
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, application);
    }

    public LocalAlbum(Path path, GalleryApp application, int bucketId, boolean isImage) {
        // Looks up the bucket's name once, at construction.
        this(path, application, bucketId, isImage,
                LocalAlbumSet.getBucketName(application.getContentResolver(), bucketId));
    }

    private static int mediaType(boolean isImage) {
        return isImage ? FileColumns.MEDIA_TYPE_IMAGE : FileColumns.MEDIA_TYPE_VIDEO;
    }

    // The URI every query of the album goes to; subclasses narrow it with query parameters.
    protected Uri getFilterUri(Uri uri) {
        return uri;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return queryItems(mApplication, getFilterUri(FILES_URI), WHERE_CLAUSE, mWhereArgs,
                start, count);
    }

    // The images and videos of the matching files-table rows, newest first, from position start.
    static ArrayList<MediaItem> queryItems(GalleryApp app, Uri baseUri, String where,
            String[] whereArgs, int start, int count) {
        DataManager dataManager = app.getDataManager();
        // The provider reads "limit" as offset,count. For example, start 20 and count 10 give
        // "20,10": at most 10 rows after skipping the first 20.
        Uri uri = baseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        GalleryUtils.assertNotInRenderThread();
        Cursor cursor = app.getContentResolver().query(uri, MixAlbum.PROJECTION, where,
                whereArgs, ORDER_CLAUSE);
        // A failed query gives an empty list rather than null.
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                MediaItem item = loadOrUpdateItem(cursor, dataManager, app);
                if (item != null) list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    static int queryCount(GalleryApp app, Uri uri, String where, String[] whereArgs) {
        Cursor cursor = app.getContentResolver().query(uri, COUNT_PROJECTION, where, whereArgs,
                null);
        // A failed query counts as 0, and getMediaItemCount caches that 0 like a real count until
        // the next dirty reload.
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return 0;
        }
        try {
            // A count(*) query returns exactly one row, and the assertion relies on that.
            Utils.assertTrue(cursor.moveToNext());
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    // The image or video of a files-table row in MixAlbum.PROJECTION order: the live item of its
    // path brought up to date, or a new one. Null for a row that is neither.
    static MediaItem loadOrUpdateItem(Cursor cursor, DataManager dataManager, GalleryApp app) {
        // Column 0 of MixAlbum.PROJECTION is read as the row's id.
        int id = cursor.getInt(0);
        int mediaType = cursor.getInt(MixAlbum.INDEX_MEDIA_TYPE);
        boolean isImage = mediaType == FileColumns.MEDIA_TYPE_IMAGE;
        if (!isImage && mediaType != FileColumns.MEDIA_TYPE_VIDEO) return null;
        Path path = (isImage ? LocalImage.ITEM_PATH : LocalVideo.ITEM_PATH).getChild(id);
        // getMediaObject holds the same lock, so peeking and creating here cannot race it into
        // building two objects for one path.
        synchronized (DataManager.LOCK) {
            LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
            if (item == null) {
                if (isImage) {
                    item = new LocalImage(path, app, cursor, true);
                } else {
                    item = new LocalVideo(path, app, cursor, true);
                }
            } else {
                // The live item is updated in place, so everyone already holding it sees the new
                // row's values.
                item.updateContentFromFile(cursor);
            }
            return item;
        }
    }

    // The items of the given ids, which are sorted, in their order; an id that is not in the
    // media store leaves a null.
    public static MediaItem[] getMediaItemById(GalleryApp application, boolean isImage,
            ArrayList<Integer> ids) {
        MediaItem[] result = new MediaItem[ids.size()];
        if (ids.isEmpty()) return result;
        // Because ids is sorted, its first and last entries bound the range query. Ids in that
        // range that were not asked for are skipped by the walk below.
        int idLow = ids.get(0);
        int idHigh = ids.get(ids.size() - 1);
        DataManager dataManager = application.getDataManager();
        Cursor cursor = application.getContentResolver().query(FILES_URI, MixAlbum.PROJECTION,
                "_id BETWEEN ? AND ? AND media_type = ?",
                new String[] {String.valueOf(idLow), String.valueOf(idHigh),
                        String.valueOf(mediaType(isImage))}, "_id");
        if (cursor == null) {
            Log.w(TAG, "query fail: " + FILES_URI);
            return result;
        }
        try {
            int index = 0;
            // Merges the sorted cursor with the sorted ids. Trace for ids [3,5,9] and rows 3,4,9:
            // row 3 fills result[0]; row 4 is below ids[1]=5 and is skipped; at row 9, index moves
            // past 5 to 9 and result[2] is filled. result[1] stays null.
            while (index < result.length && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                while (ids.get(index) < id) {
                    // Once ids run out, the method returns early, and the finally block still
                    // closes the cursor.
                    if (++index >= result.length) return result;
                }
                if (ids.get(index) == id) {
                    result[index++] = loadOrUpdateItem(cursor, dataManager, application);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public int getMediaItemCount() {
        // The cached count is cleared only by reload after a change, so repeated calls before then
        // do not query again.
        if (mCachedCount == INVALID_COUNT) {
            mCachedCount = queryCount(mApplication, getFilterUri(FILES_URI), WHERE_CLAUSE,
                    mWhereArgs);
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        // isDirty clears the mark, so one burst of changes gives one new version. Clearing the
        // count makes the next getMediaItemCount query again.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }
}
