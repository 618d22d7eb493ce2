/*
 * Represents a remote image whose thumbnails come from the cloud image cache. On a cache miss they
 * are downloaded through the CloudManager at thumbnail size, stored back as both micro and regular
 * thumbnails, and scaled to the requested type. Metadata from a server file entry fills the remote
 * path, caption and timestamps, and the modification time also keys the cache entries. Downloads
 * run only on wifi, or on mobile data when a stored preference allows it. Large images are not
 * supported, and width and height are fixed at 256.
 */
package com.oppo.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.nearme.cs.CloudServiceResponse;
import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.data.BytesBufferPool;
import com.oppo.gallery3d.data.DecodeUtils;
import com.oppo.gallery3d.data.ImageCacheService;
import com.oppo.gallery3d.data.Log;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.gallery3d.util.UpdateHelper;

/**
 * 代表云空间中的一张图片
 */

public class CloudImage extends CloudMediaItem {
    private final GalleryApp mApplication;
    public static final Path ITEM_PATH = Path.fromString("/cloud/image/item");
    @SuppressWarnings("unused")
    private static final String TAG = "CloudImage";

    public class ImageRequest implements ThreadPool.Job<Bitmap> {

        private int mType;
        private int mTargetSize;
        protected GalleryApp mApplication;
        /**
         * Part of the cache key, so a new server mTime misses the entries written for an older
         * version of the file.
         */
        private long mDateModifiedInSec;
        private Path mPath;

        ImageRequest(GalleryApp application, Path path, int type, long dateModifiedInSec) {
            mApplication = application;
            mPath = path;
            mType = type;
            mTargetSize = MediaItem.getTargetSize(type);
            mDateModifiedInSec = dateModifiedInSec;
        }

        /**
         * A cache hit is decoded and returned even if decoding yields null; the network is tried
         * only on a miss. The pooled buffer is recycled in finally on both paths, before any
         * network work starts. Micro thumbnails are center-cropped to a square of the target size,
         * and others are scaled down by side length. A cancel at any stage yields null.
         */
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            String debugTag = mPath + "," + (mType == MediaItem.TYPE_THUMBNAIL ? "THUMB" :
                            mType == MediaItem.TYPE_MICROTHUMBNAIL ? "MICROTHUMB" : "?");
            ImageCacheService cacheService = mApplication.getCloudImageCacheService();
            BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
            try {
                boolean found = cacheService.getImageData(mPath, mType, mDateModifiedInSec, buffer);
                if (jc.isCancelled()) return null;
                if (found) {
                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (mType == MediaItem.TYPE_MICROTHUMBNAIL) {
                        bitmap = MediaItem.getMicroThumbPool().decode(
                                jc, buffer.data, buffer.offset, buffer.length, options);
                    } else {
                        bitmap = MediaItem.getThumbPool().decode(
                                jc, buffer.data, buffer.offset, buffer.length, options);
                    }
                    if (bitmap == null && !jc.isCancelled()) {
                        Log.w(TAG, "decode cached failed " + debugTag);
                    }
                    return bitmap;
                }
            } finally {
                MediaItem.getBytesBufferPool().recycle(buffer);
            }
            Bitmap bitmap = onDecodeOriginal(jc, mType);
            if (jc.isCancelled()) return null;
            if (bitmap == null) {
                Log.w(TAG, "decode orig failed " + debugTag);
                return null;
            }
            if (mType == MediaItem.TYPE_MICROTHUMBNAIL) {
                bitmap = BitmapUtils.resizeAndCropCenter(bitmap, mTargetSize, true);
            } else {
                bitmap = BitmapUtils.resizeDownBySideLength(bitmap, mTargetSize, true);
            }
            if (jc.isCancelled()) bitmap = null;
            return bitmap;

        }

        /**
         * Writes a cache entry for type only if none exists. The scaled copy is recycled only when
         * it is a new bitmap, because the source thumb is reused for the second type and then
         * returned to run.
         */
        private void saveThumbnail(Bitmap bitmap, int type) {
            if (bitmap == null || bitmap.isRecycled()) return;
            ImageCacheService cacheService = mApplication
                    .getCloudImageCacheService();
            BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
            try {
                boolean found = cacheService.getImageData(mPath, type, mDateModifiedInSec, buffer);
                if (!found) {
                    Bitmap scaleBitmap = null;
                    if (type == MediaItem.TYPE_MICROTHUMBNAIL) {
                        scaleBitmap = BitmapUtils.resizeAndCropCenter(bitmap,
                                MediaItem.getTargetSize(type), false);
                    } else {
                        scaleBitmap = BitmapUtils.resizeDownBySideLength(
                                bitmap, MediaItem.getTargetSize(type), false);
                    }
                    byte[] array = BitmapUtils.compressToBytes(scaleBitmap);
                    cacheService.putImageData(mPath, type, mDateModifiedInSec, array);
                    if (bitmap != scaleBitmap) {
                        scaleBitmap.recycle();
                    }
                }
            } finally {
                MediaItem.getBytesBufferPool().recycle(buffer);
            }
        }

        /**
         * Marks the job as network-bound and resets it to MODE_NONE in finally on every exit. One
         * download at the thumbnail target size feeds both cache entries, and run then scales the
         * returned bitmap to the requested type. Nothing is cached or returned when network
         * loading is disallowed or the download returns null.
         */
        private Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
            try {
                if (!isSupportedLoadBitmapFromNet()) {
                    Debugger.d(TAG, "onDecodeOriginal: not supported load bitmap from net!");
                    return null;
                }
                jc.setMode(ThreadPool.MODE_NETWORK);
                if (jc.isCancelled()) return null;
                int size = MediaItem.getTargetSize(MediaItem.TYPE_THUMBNAIL);
                // filePath is the remote path set by updateFileInfo.
                Bitmap thumb = mApplication.getCloudManager().loadThumbnail(jc,
                        filePath, 100, size, size);
                    if (thumb == null) return thumb ;
                thumb = DecodeUtils.ensureGLCompatibleBitmap(thumb);

                // Cache the center-cropped micro thumbnail
                saveThumbnail(thumb, MediaItem.TYPE_MICROTHUMBNAIL);

                // Cache the scaled-down thumbnail
                saveThumbnail(thumb, MediaItem.TYPE_THUMBNAIL);

                // Both cache entries are already written, so a late cancel only discards the
                // returned bitmap.
                if (jc.isCancelled()) {
                    thumb.recycle();
                    thumb = null;
                    return null;
                }
                return thumb ;
            } finally {
                jc.setMode(ThreadPool.MODE_NONE);
            }

        }

    }

    /**
     * updateFileInfo fills the remote path, caption and dates before any request can be made.
     */
    public CloudImage(Path path, CloudServiceResponse.CSFileInfo fileInfo, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        updateFileInfo(fileInfo);
    }

    /**
     * Only filePath and caption feed the returned changed flag; the MIME type and dates are set on
     * every call without affecting it. The caption is the last path segment: "/a/b/c.jpg" gives
     * "c.jpg". cTime is in seconds and becomes milliseconds (5 gives 5000), while mTime stays in
     * seconds.
     */
    @Override
    protected boolean updateFileInfo(CloudServiceResponse.CSFileInfo fileInfo) {
        UpdateHelper uh = new UpdateHelper();
        filePath = uh.update(filePath, fileInfo.path);
        caption = uh.update(caption, filePath.substring(
                filePath.lastIndexOf('/') + 1));
        mimeType = "image/jpeg";
        dateTakenInMs = fileInfo.cTime * 1000L;
        dateModifiedInSec = fileInfo.mTime;
        return uh.isUpdated();
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return new ImageRequest(mApplication, mPath, type, dateModifiedInSec);
    }

    /**
     * Wifi (1) allows loading; mobile (2) allows it only when the "pref_net_key" preference is
     * true, which defaults to false; any other state refuses.
     */
    private boolean isSupportedLoadBitmapFromNet() {
        NetHelper netHelper = mApplication.getNetHelper();
        // 1: wifi, 2: mobile network
        if (netHelper.isConnected() != 1) {
            if (netHelper.isConnected() == 2) {
                if (!PreferenceManager.getDefaultSharedPreferences(
                        mApplication.getAndroidContext()).getBoolean(
                        "pref_net_key", false))
                    return false;
            } else
                return false;
        }
        return true;
    }

    @Override
    public ThreadPool.Job<RegionDecoder> requestLargeImage() {
        throw new UnsupportedOperationException("Cannot regquest a large image to a cloud image!");
    }

    @Override
    public int getSupportedOperations() {
        return 8193;
    }

    @Override
    public void delete() {
        GalleryUtils.assertNotInRenderThread();
        // Must be called off the render thread; passes both the local item path and the remote
        // path to the cloud manager.
        mApplication.getCloudManager().deleteFile(mPath, filePath);
    }

    public String getRemotePath() {
        return filePath;
    }

    /**
     * Parses the second-to-last path segment: "/a/42/x" splits into "", "a", "42", "x", giving 42.
     * A non-numeric segment throws NumberFormatException.
     */
    public int getBucketId() {
        String[] segments = mPath.toString().split("/");
        return Integer.parseInt(segments[segments.length - 2]);
    }

    @Override
    public Uri getContentUri() {
        // Every cloud image returns the same URI: the external images URI with "1" appended.
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return baseUri.buildUpon().appendPath("1").build();
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public int getWidth() {
        return 256;
    }

    @Override
    public int getHeight() {
        return 256;
    }
}
