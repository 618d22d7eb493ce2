/*
 * Holds the columns that local photos and videos share and reads them from a cursor row at fixed
 * indexes 0 to 12. Each subclass reads one more column and picks the index it comes from.
 * updateContent and updateContentFromFile take a new data version only when a field changed, and
 * loadFromId fills a fresh item from a query on its id.
 */
package com.oppo.gallery3d.data;

import android.database.Cursor;
import android.net.Uri;

import com.oppo.gallery3d.app.GalleryApp;

import com.oppo.gallery3d.util.UpdateHelper;

// A photo or video of the media store. The fields mirror its row. LocalImage.PROJECTION,
// LocalVideo.PROJECTION and MixAlbum.PROJECTION all begin with the columns of INDEX_* below:
// _id, title, mime_type, latitude, longitude, datetaken, date_added, date_modified, _data,
// bucket_id, _size, width, height.
public abstract class LocalMediaItem extends MediaItem {
    static final int INDEX_ID = 0;
    static final int INDEX_CAPTION = 1;
    static final int INDEX_MIME_TYPE = 2;
    static final int INDEX_LATITUDE = 3;
    static final int INDEX_LONGITUDE = 4;
    static final int INDEX_DATE_TAKEN = 5;
    static final int INDEX_DATE_ADDED = 6;
    static final int INDEX_DATE_MODIFIED = 7;
    static final int INDEX_DATA = 8;
    static final int INDEX_BUCKET_ID = 9;
    static final int INDEX_SIZE = 10;
    static final int INDEX_WIDTH = 11;
    static final int INDEX_HEIGHT = 12;

    public int id;
    public String caption;
    public String mimeType;
    public long fileSize;
    // 0 and 0 when the item has no location.
    public double latitude;
    public double longitude;
    public long dateTakenInMs;
    public long dateAddedInSec;
    public long dateModifiedInSec;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    public LocalMediaItem(Path path, long version) {
        super(path, version);
    }

    /**
     * The cursor must sit on a row. Each uh.update returns the value to store and records in uh
     * whether it differed from the old one; the subclass's update() reads uh.isUpdated() after
     * adding its own column.
     */
    protected void updateCommonFromCursor(Cursor cursor, UpdateHelper uh) {
        id = uh.update(id, cursor.getInt(INDEX_ID));
        caption = uh.update(caption, cursor.getString(INDEX_CAPTION));
        mimeType = uh.update(mimeType, cursor.getString(INDEX_MIME_TYPE));
        latitude = uh.update(latitude, cursor.getDouble(INDEX_LATITUDE));
        longitude = uh.update(longitude, cursor.getDouble(INDEX_LONGITUDE));
        // Following the media store's columns, datetaken is in milliseconds, while date_added and
        // date_modified are in seconds.
        dateTakenInMs = uh.update(dateTakenInMs, cursor.getLong(INDEX_DATE_TAKEN));
        dateAddedInSec = uh.update(dateAddedInSec, cursor.getLong(INDEX_DATE_ADDED));
        dateModifiedInSec = uh.update(dateModifiedInSec, cursor.getLong(INDEX_DATE_MODIFIED));
        filePath = uh.update(filePath, cursor.getString(INDEX_DATA));
        bucketId = uh.update(bucketId, cursor.getInt(INDEX_BUCKET_ID));
        fileSize = uh.update(fileSize, cursor.getLong(INDEX_SIZE));
        width = uh.update(width, cursor.getInt(INDEX_WIDTH));
        height = uh.update(height, cursor.getInt(INDEX_HEIGHT));
    }

    // Each returns true when a field changed. The first reads a cursor in the item's own
    // PROJECTION order, the second one in MixAlbum.PROJECTION order.
    protected abstract boolean updateFromCursor(Cursor cursor);

    protected abstract boolean updateFromFilesCursor(Cursor cursor);

    // Fills the item from its row in uri, read in the item's own PROJECTION order.
    protected void loadFromId(GalleryApp application, Uri uri, String[] projection, int id) {
        // Looks up the row by _id and reads only the first match. A null cursor or a missing row
        // throws a RuntimeException, and the cursor is closed either way.
        Cursor cursor = application.getContentResolver().query(uri, projection, "_id=?",
                new String[] {String.valueOf(id)}, null);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + mPath);
        }
        try {
            if (cursor.moveToNext()) {
                updateFromCursor(cursor);
            } else {
                throw new RuntimeException("cannot find data for: " + mPath);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The version changes only when a field did, so readers that compare versions see a change
     * only for rows that really differ.
     */
    public void updateContent(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            mDataVersion = nextVersionNumber();
        }
    }

    public void updateContentFromFile(Cursor cursor) {
        if (updateFromFilesCursor(cursor)) {
            mDataVersion = nextVersionNumber();
        }
    }

    @Override
    public MediaDetails getDetails() {
        // Starts from MediaItem's date, width, height, MIME type and path, then adds the title,
        // location and size.
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_TITLE, caption);
        // Added only when the two values are not both zero, so a photo taken at exactly 0, 0 shows
        // no location.
        if (latitude != 0 || longitude != 0) {
            details.addDetail(MediaDetails.INDEX_LOCATION, new double[] {latitude, longitude});
        }
        details.addDetail(MediaDetails.INDEX_SIZE, fileSize);
        return details;
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
