package com.oppo.jigsaw.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.util.ThreadPool.Job;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

// Decodes a media store image (by id) through onDecodeOriginal and scales it to the target size,
// micro thumbnails cropped square.
public abstract class ImageCacheRequest implements Job<Bitmap> {
    private static final String TAG = "ImageCacheRequest";

    protected Context mContext;
    private final int mId;
    private final int mType;
    private final int mTargetSize;

    public ImageCacheRequest(Context context, int id, int type, int targetSize) {
        mContext = context;
        mId = id;
        mType = type;
        mTargetSize = targetSize;
    }

    public ImageCacheRequest(Context context, int id, int type, int targetSize, long dateModifiedInSec) {
        this(context, id, type, targetSize);
    }

    @Override
    public Bitmap run(JobContext jc) {
        Bitmap bitmap = onDecodeOriginal(jc, mType);
        if (jc.isCancelled()) return null;
        if (bitmap == null) {
            Log.w(TAG, "decode orig failed " + mId + "," + mType);
            return null;
        }
        if (mType == MediaItem.TYPE_MICROTHUMBNAIL) {
            return BitmapUtils.resizeAndCropCenter(bitmap, mTargetSize, true);
        }
        return BitmapUtils.resizeDownBySideLength(bitmap, mTargetSize, true);
    }

    public abstract Bitmap onDecodeOriginal(JobContext jc, int type);
}
