/*
 * Lists images and videos from the media store's Files table, filtered by a SQL where clause built
 * from the hidden-folder list that AlbumsProvider returns. The constructor builds the clause once;
 * getMediaItem and getMediaItemCount pass it to LocalAlbum's query helpers, and only the count is
 * cached. reload() asks the ChangeNotifier whether a watched URI changed, and if so rebuilds the
 * clause and takes a new version. The static getWhereClause variants let other sets, such as
 * VisitorAlbum, reuse the same filter.
 */
package com.oppo.gallery3d.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.GalleryUtils;

import java.io.File;
import java.util.ArrayList;

// The photos and videos of every folder that is not hidden, newest first, read from the Files
// table. "/local/mixalbum/<name>" holds all of them; PATH_NO_SCREENSHOT leaves out the
// screenshots folder.
public class MixAlbum extends MediaSet {
    private static final String TAG = "MixAlbum";

    /**
     * The constructor compares against this by identity, which works because Path keeps one live
     * object per path string and this field keeps that object alive.
     */
    public static final Path PATH_NO_SCREENSHOT = Path.fromString("/local/mixalbum/noscreenshot");

    /**
     * Positions in PROJECTION of the three extra columns; they must stay in step with the array
     * below.
     */
    static final int INDEX_ORIENTATION = 13;
    static final int INDEX_DURATION = 14;
    static final int INDEX_MEDIA_TYPE = 15;

    // The common columns of LocalMediaItem, then orientation, duration and media_type.
    public static final String[] PROJECTION = {
            "_id", "title", "mime_type", "latitude", "longitude", "datetaken", "date_added",
            "date_modified", "_data", "bucket_id", "_size", "width", "height", "orientation",
            "duration", "media_type"};

    /**
     * Marks that no count has been queried since the last version change; a real count is never
     * negative, so -1 cannot clash with one.
     */
    private static final int INVALID_COUNT = -1;
    /**
     * The hidden-folder list is watched too, because a change there alters the where clause and
     * not only the rows.
     */
    private static final Uri[] WATCH_URIS = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            AlbumsProvider.HIDE_DIRS_URI};

    private final GalleryApp mApplication;
    private final ChangeNotifier mNotifier;
    private final boolean mNoScreenshot;
    /**
     * Not final: reload() rebuilds it, so hidden folders that are added or removed take effect.
     */
    private String mWhereClause;
    private int mCachedCount = INVALID_COUNT;

    public MixAlbum(GalleryApp application, Path path) {
        super(path, nextVersionNumber());
        mApplication = application;
        // Any path other than the interned noscreenshot one keeps the screenshots folder in the
        // album.
        mNoScreenshot = (path == PATH_NO_SCREENSHOT);
        mNotifier = new ChangeNotifier(this, WATCH_URIS, application);
        mWhereClause = makeWhereClause();
    }

    /**
     * getHiddenBucketIds returns a new list on each call, so adding the screenshots bucket here
     * does not touch any other caller's list.
     */
    private String makeWhereClause() {
        ArrayList<String> buckets = getHiddenBucketIds(mApplication);
        if (mNoScreenshot) {
            // The screenshots folder is found by its file path and turned into a bucket id by
            // GalleryUtils.getBucketId.
            File screenshots = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Screenshots");
            buckets.add(String.valueOf(GalleryUtils.getBucketId(screenshots.getAbsolutePath())));
        }
        return makeWhereClause(false, buckets, false);
    }

    // Images and videos (or images only) outside the hidden folders, in parentheses so that
    // callers can append more conditions.
    public static String getWhereClause(GalleryApp application, boolean onlyImage) {
        return makeWhereClause(onlyImage, getHiddenBucketIds(application), false);
    }

    // As getWhereClause, for the tag sets; excludeInvalid also leaves out the files that the
    // media scanner could not read.
    public static String getWhereClauseTag(GalleryApp application, boolean onlyImage,
            boolean excludeInvalid) {
        return makeWhereClause(onlyImage, getHiddenBucketIds(application), excludeInvalid);
    }

    /**
     * Example: onlyImage false, hidden buckets 5 and 7, excludeInvalid false gives (media_type IN
     * (1,3) AND bucket_id NOT IN ('5','7')).
     */
    private static String makeWhereClause(boolean onlyImage, ArrayList<String> hiddenBuckets,
            boolean excludeInvalid) {
        StringBuilder sb = new StringBuilder("(");
        if (onlyImage) {
            sb.append(FileColumns.MEDIA_TYPE).append('=').append(FileColumns.MEDIA_TYPE_IMAGE);
        } else {
            sb.append(FileColumns.MEDIA_TYPE).append(" IN (")
                    .append(FileColumns.MEDIA_TYPE_IMAGE).append(',')
                    .append(FileColumns.MEDIA_TYPE_VIDEO).append(')');
        }
        // With no hidden buckets the NOT IN part is left out entirely rather than written with an
        // empty list.
        if (!hiddenBuckets.isEmpty()) {
            sb.append(" AND bucket_id NOT IN (");
            for (int i = 0; i < hiddenBuckets.size(); i++) {
                if (i > 0) sb.append(',');
                // Each id is written as a quoted SQL string literal, with any quote inside it
                // doubled.
                DatabaseUtils.appendEscapedSQLString(sb, hiddenBuckets.get(i));
            }
            sb.append(')');
        }
        if (excludeInvalid) {
            sb.append(" AND invalid=0");
        }
        return sb.append(')').toString();
    }

    /**
     * A null cursor gives an empty list, so the album then leaves out no folder instead of
     * failing.
     */
    private static ArrayList<String> getHiddenBucketIds(GalleryApp application) {
        ArrayList<String> buckets = new ArrayList<String>();
        Cursor cursor = application.getContentResolver().query(AlbumsProvider.HIDE_DIRS_URI,
                new String[] {"bucket_id"}, null, null, null);
        if (cursor == null) {
            Log.w(TAG, "query fail: " + AlbumsProvider.HIDE_DIRS_URI);
            return buckets;
        }
        try {
            while (cursor.moveToNext()) {
                buckets.add(cursor.getString(0));
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return buckets;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Each call runs a new query with the current clause; items are not cached.
        return LocalAlbum.queryItems(mApplication, LocalAlbum.FILES_URI, mWhereClause, null, start, count);
    }

    @Override
    public int getMediaItemCount() {
        // The count query runs at most once per version; updateVersion() sets the cache back to
        // INVALID_COUNT.
        if (mCachedCount == INVALID_COUNT) {
            mCachedCount = LocalAlbum.queryCount(mApplication, LocalAlbum.FILES_URI, mWhereClause, null);
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        return mApplication.getResources().getString(R.string.gallery);
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public long reload() {
        // Without a change the same version comes back, so whoever loads from this set can keep
        // what it has.
        if (mNotifier.isDirty()) {
            mWhereClause = makeWhereClause();
            // This also drops the cached count, so the next getMediaItemCount queries with the new
            // clause.
            updateVersion();
        }
        return mDataVersion;
    }

    // Makes the next reload report a new version, and the next count query again.
    public void updateVersion() {
        mDataVersion = nextVersionNumber();
        mCachedCount = INVALID_COUNT;
    }
}
