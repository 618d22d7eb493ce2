/*
 * Decoding goes through run, which first asks ImageCacheService for the encoded thumbnail of the
 * path, type and modification time, and falls back to the subclass's onDecodeOriginal only on a
 * miss. The byte buffer is borrowed from MediaItem's shared pool and returned before the fallback
 * starts. The job checks for cancellation after each costly step and returns null when cancelled,
 * so a cancelled job never stores anything in the cache.
 */
package com.oppo.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.data.BytesBufferPool.BytesBuffer;
import com.oppo.gallery3d.util.ThreadPool.Job;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

// Loads a thumbnail from the image cache; on a miss it decodes the original, scales it to the
// target size (micro thumbnails cropped square), keeps a JPEG copy in the cache and returns it.
public abstract class ImageCacheRequest implements Job<Bitmap> {
    private static final String TAG = "ImageCacheRequest";

    protected GalleryApp mApplication;
    private final Path mPath;
    private final int mType;
    private final int mTargetSize;
    /**
     * Part of the cache key, so the same path with a new modification time misses and is decoded
     * again.
     */
    private final long mTimeModified;

    public ImageCacheRequest(GalleryApp application, Path path, int type, int targetSize,
            long timeModified) {
        mApplication = application;
        mPath = path;
        mType = type;
        mTargetSize = targetSize;
        mTimeModified = timeModified;
    }

    @Override
    public Bitmap run(JobContext jc) {
        ImageCacheService cacheService = mApplication.getImageCacheService();
        // The finally block returns the buffer on every exit. On a hit, the return value is
        // decoded before the finally block runs, so the bitmap is built while the buffer is still
        // held.
        BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
        try {
            boolean found = cacheService.getImageData(mPath, mType, mTimeModified, buffer);
            if (jc.isCancelled()) return null;
            if (found) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Micro thumbnails decode through their own bitmap pool and every other type
                // through the thumbnail pool.
                BitmapPool pool = (mType == MediaItem.TYPE_MICROTHUMBNAIL)
                        ? MediaItem.getMicroThumbPool() : MediaItem.getThumbPool();
                Bitmap bitmap = pool.decode(jc, buffer.data, buffer.offset, buffer.length, options);
                if (bitmap == null && !jc.isCancelled()) {
                    Log.w(TAG, "decode cached failed " + mPath + "," + mType);
                }
                return bitmap;
            }
        } finally {
            MediaItem.getBytesBufferPool().recycle(buffer);
        }

        // Reached on a miss, which also covers a failed lookup or a cache that could not be
        // opened, since getImageData then returns false.
        Bitmap bitmap = onDecodeOriginal(jc, mType);
        if (jc.isCancelled()) return null;
        if (bitmap == null) {
            Log.w(TAG, "decode orig failed " + mPath + "," + mType);
            return null;
        }
        if (mType == MediaItem.TYPE_MICROTHUMBNAIL) {
            bitmap = BitmapUtils.resizeAndCropCenter(bitmap, mTargetSize, true);
        } else {
            bitmap = BitmapUtils.resizeDownBySideLength(bitmap, mTargetSize, true);
        }
        if (jc.isCancelled()) return null;

        // The cache keeps the compressed copy, but the caller gets the scaled bitmap itself, so a
        // later hit decodes the JPEG instead of the original.
        byte[] array = BitmapUtils.compressToBytes(bitmap);
        if (jc.isCancelled()) return null;
        cacheService.putImageData(mPath, mType, mTimeModified, array);
        return bitmap;
    }

    // The item decoded at about the size of the given MediaItem.TYPE_*, or null.
    public abstract Bitmap onDecodeOriginal(JobContext jc, int type);
}
