/*
 * A video item filled from a media store row in either column layout, or by looking up its id,
 * adding durationInSec to the common fields of LocalMediaItem. requestImage returns a job that
 * takes a frame with MediaMetadataRetriever. requestLargeImage always throws, so callers must not
 * ask a video for tiled decoding.
 */
package com.oppo.gallery3d.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.ThreadPool.Job;
import com.oppo.gallery3d.util.ThreadPool.JobContext;
import com.oppo.gallery3d.util.UpdateHelper;

// A video of the media store, "/local/video/item/<id>". Its thumbnails are frames of the video.
public class LocalVideo extends LocalMediaItem {
    private static final String TAG = "LocalVideo";

    public static final Path ITEM_PATH = Path.fromString("/local/video/item");

    /**
     * The position of "duration" in PROJECTION, right after the thirteen common columns.
     */
    private static final int INDEX_DURATION = 13;

    // The common columns of LocalMediaItem, then the duration.
    public static final String[] PROJECTION = {
            "_id", "title", "mime_type", "latitude", "longitude", "datetaken", "date_added",
            "date_modified", "_data", "bucket_id", "_size", "width", "height", "duration"};

    private final GalleryApp mApplication;

    // In seconds.
    public int durationInSec;

    // fromFilesCursor: the cursor is in MixAlbum.PROJECTION order, else in PROJECTION order.
    public LocalVideo(Path path, GalleryApp application, Cursor cursor, boolean fromFilesCursor) {
        super(path, nextVersionNumber());
        mApplication = application;
        if (fromFilesCursor) {
            updateFromFilesCursor(cursor);
        } else {
            updateFromCursor(cursor);
        }
    }

    /**
     * Queries the video by id; loadFromId throws a RuntimeException when the query fails or no row
     * matches.
     */
    public LocalVideo(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        mApplication = application;
        loadFromId(application, Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, id);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        return update(cursor, INDEX_DURATION);
    }

    @Override
    protected boolean updateFromFilesCursor(Cursor cursor) {
        return update(cursor, MixAlbum.INDEX_DURATION);
    }

    private boolean update(Cursor cursor, int durationIndex) {
        UpdateHelper uh = new UpdateHelper();
        updateCommonFromCursor(cursor, uh);
        // The column is in milliseconds, and integer division truncates: 61999 gives 61.
        durationInSec = uh.update(durationInSec, cursor.getInt(durationIndex) / 1000);
        return uh.isUpdated();
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The path and modification time are copied now, so later updates of the item do not reach
        // a job already handed out.
        return new LocalVideoRequest(mApplication, mPath, type, filePath, dateModifiedInSec);
    }

    private static class LocalVideoRequest extends ImageCacheRequest {
        private final String mLocalFilePath;

        LocalVideoRequest(GalleryApp application, Path path, int type, String localFilePath,
                long dateModifiedInSec) {
            super(application, path, type, MediaItem.getTargetSize(type), dateModifiedInSec);
            mLocalFilePath = localFilePath;
        }

        // A representative frame of the video, or null if none can be read.
        @Override
        public Bitmap onDecodeOriginal(JobContext jc, int type) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mLocalFilePath);
                // The frame is returned at the video's own size; this method does not apply the
                // type's target size.
                return retriever.getFrameAtTime(-1);
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot read a frame of " + mLocalFilePath, e);
                return null;
            } finally {
                // Release has its own catch, so an error there is only logged and cannot replace
                // the frame being returned.
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.w(TAG, "release fail", e);
                }
            }
        }
    }

    @Override
    public Job<RegionDecoder> requestLargeImage() {
        throw new UnsupportedOperationException("Cannot request a large image to a local video!");
    }

    @Override
    public Uri getContentUri() {
        // The video's URI under the external video table; for example, id 42 appends "/42".
        return Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }
}
