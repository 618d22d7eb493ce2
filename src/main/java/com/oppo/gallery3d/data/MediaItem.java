package com.oppo.gallery3d.data;

import android.graphics.Bitmap;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.util.ThreadPool.Job;

import java.text.DateFormat;
import java.util.Date;

// A single photo or video. Holds the thumbnail sizes and the pools shared by all items.
public abstract class MediaItem extends MediaObject {
    // These numbers are part of the image cache keys: changing them invalidates the cache.
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    private static final int THUMBNAIL_TARGET_SIZE = 640;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;

    private static final int MICROTHUMB_POOL_SIZE = 16;
    private static final int THUMB_POOL_SIZE = 4;
    private static final int BYTESBUFFER_POOL_SIZE = 4;
    private static final int BYTESBUFFER_SIZE = 200 * 1024;

    // Micro thumbnails are center-cropped squares, so their pool holds one size only.
    private static final BitmapPool sMicroThumbPool = new BitmapPool(
            MICROTHUMBNAIL_TARGET_SIZE, MICROTHUMBNAIL_TARGET_SIZE, MICROTHUMB_POOL_SIZE);
    private static final BitmapPool sThumbPool = new BitmapPool(THUMB_POOL_SIZE);
    private static final BytesBufferPool sBytesBufferPool = new BytesBufferPool(
            BYTESBUFFER_POOL_SIZE, BYTESBUFFER_SIZE);

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    // A job that decodes the item at the size of the given TYPE_* (see getTargetSize).
    public abstract Job<Bitmap> requestImage(int type);

    // A job that opens the full image for tiled decoding.
    public abstract Job<RegionDecoder> requestLargeImage();

    public abstract String getMimeType();

    // 0 when the size is not known.
    public abstract int getWidth();

    public abstract int getHeight();

    public long getDateInMs() {
        return 0;
    }

    // Degrees clockwise that the image has to be turned for display.
    public int getRotation() {
        return 0;
    }

    // The rotation of the full-size image, which may differ from the thumbnail's.
    public int getFullImageRotation() {
        return getRotation();
    }

    public String getFilePath() {
        return "";
    }

    // What the details dialog lists for this item.
    public MediaDetails getDetails() {
        MediaDetails details = new MediaDetails();
        details.addDetail(MediaDetails.INDEX_DATETIME,
                DateFormat.getDateTimeInstance().format(new Date(getDateInMs())));
        details.addDetail(MediaDetails.INDEX_WIDTH, getWidth());
        details.addDetail(MediaDetails.INDEX_HEIGHT, getHeight());
        details.addDetail(MediaDetails.INDEX_MIMETYPE, getMimeType());
        details.addDetail(MediaDetails.INDEX_PATH, getFilePath());
        return details;
    }

    public static int getTargetSize(int type) {
        switch (type) {
            case TYPE_THUMBNAIL:
                return THUMBNAIL_TARGET_SIZE;
            case TYPE_MICROTHUMBNAIL:
                return MICROTHUMBNAIL_TARGET_SIZE;
            default:
                throw new RuntimeException("should only request thumb/microthumb from cache");
        }
    }

    public static BitmapPool getMicroThumbPool() {
        return sMicroThumbPool;
    }

    public static BitmapPool getThumbPool() {
        return sThumbPool;
    }

    public static BytesBufferPool getBytesBufferPool() {
        return sBytesBufferPool;
    }
}
