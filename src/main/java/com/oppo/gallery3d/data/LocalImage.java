/*
 * A photo item filled from a media store row, in either of two column layouts, or by looking up
 * its id. The common columns go to LocalMediaItem and the orientation goes to rotation, and
 * update() reports through an UpdateHelper whether anything changed. requestImage and
 * requestLargeImage hand out jobs that copy the file path at call time. The first decodes a
 * thumbnail-sized bitmap, and the second opens the file with RegionDecoder.
 */
package com.oppo.gallery3d.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.ThreadPool.Job;
import com.oppo.gallery3d.util.ThreadPool.JobContext;
import com.oppo.gallery3d.util.UpdateHelper;

import java.io.IOException;

// A photo of the media store, "/local/image/item/<id>". Thumbnails are kept as the file
// stores them; getRotation() tells how far they have to be turned for display.
public class LocalImage extends LocalMediaItem {
    private static final String TAG = "LocalImage";

    public static final Path ITEM_PATH = Path.fromString("/local/image/item");

    /**
     * The position of "orientation" in PROJECTION, right after the thirteen common columns at
     * indexes 0 to 12.
     */
    private static final int INDEX_ORIENTATION = 13;

    // The common columns of LocalMediaItem, then the orientation.
    public static final String[] PROJECTION = {
            "_id", "title", "mime_type", "latitude", "longitude", "datetaken", "date_added",
            "date_modified", "_data", "bucket_id", "_size", "width", "height", "orientation"};

    private final GalleryApp mApplication;

    /**
     * Degrees taken from the orientation column; getRotation returns this value.
     */
    public int rotation;

    // One of DocReferee.DOC_IMAGE_*: whether the photo suits the doc editor; 0 (unknown) until
    // DocReferee has assessed it.
    public int isSupportedDoc = 0;

    /**
     * The cursor is in PROJECTION order.
     */
    public LocalImage(Path path, GalleryApp application, Cursor cursor) {
        this(path, application, cursor, false);
    }

    // fromFilesCursor: the cursor is in MixAlbum.PROJECTION order, else in PROJECTION order.
    public LocalImage(Path path, GalleryApp application, Cursor cursor, boolean fromFilesCursor) {
        super(path, nextVersionNumber());
        mApplication = application;
        if (fromFilesCursor) {
            updateFromFilesCursor(cursor);
        } else {
            updateFromCursor(cursor);
        }
    }

    /**
     * Queries the image by id; loadFromId throws a RuntimeException when the query fails or no row
     * matches.
     */
    public LocalImage(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        mApplication = application;
        loadFromId(application, Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, id);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        return update(cursor, INDEX_ORIENTATION);
    }

    @Override
    protected boolean updateFromFilesCursor(Cursor cursor) {
        return update(cursor, MixAlbum.INDEX_ORIENTATION);
    }

    private boolean update(Cursor cursor, int orientationIndex) {
        UpdateHelper uh = new UpdateHelper();
        updateCommonFromCursor(cursor, uh);
        // The orientation is read from the index of the given layout: 13 for PROJECTION rows,
        // MixAlbum.INDEX_ORIENTATION for files rows.
        rotation = uh.update(rotation, cursor.getInt(orientationIndex));
        return uh.isUpdated();
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The path and modification time are copied now, so a later update of this item does not
        // change a job already handed out.
        return new LocalImageRequest(mApplication, mPath, type, filePath, dateModifiedInSec);
    }

    private static class LocalImageRequest extends ImageCacheRequest {
        private final String mLocalFilePath;

        LocalImageRequest(GalleryApp application, Path path, int type, String localFilePath,
                long dateModifiedInSec) {
            super(application, path, type, MediaItem.getTargetSize(type), dateModifiedInSec);
            mLocalFilePath = localFilePath;
        }

        @Override
        public Bitmap onDecodeOriginal(JobContext jc, int type) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The decode target comes from the type: 640 for TYPE_THUMBNAIL, 200 for
            // TYPE_MICROTHUMBNAIL, and a RuntimeException for anything else.
            return DecodeUtils.decodeThumbnail(jc, mLocalFilePath, options,
                    MediaItem.getTargetSize(type), type);
        }
    }

    @Override
    public Job<RegionDecoder> requestLargeImage() {
        return new LocalLargeImageRequest(filePath);
    }

    private static class LocalLargeImageRequest implements Job<RegionDecoder> {
        private final String mLocalFilePath;

        LocalLargeImageRequest(String localFilePath) {
            mLocalFilePath = localFilePath;
        }

        @Override
        public RegionDecoder run(JobContext jc) {
            try {
                // An unreadable file is logged and yields null, so callers of the job have to
                // handle a null decoder.
                return RegionDecoder.decodeFile(mLocalFilePath);
            } catch (IOException e) {
                Log.w(TAG, "cannot open " + mLocalFilePath, e);
                return null;
            }
        }
    }

    @Override
    public Uri getContentUri() {
        // The image's URI under the external images table; for example, id 42 appends "/42".
        return Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getSupportedOperations() {
        return SUPPORT_SETAS | SUPPORT_INFO | SUPPORT_SAVE;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getRotation() {
        return rotation;
    }
}
