package com.oppo.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.oppo.gallery3d.util.ThreadPool.JobContext;

import java.util.ArrayList;

// Keeps up to a fixed number of unused bitmaps so that decoding can write into them instead of
// allocating new ones. A pool made with a width and height keeps bitmaps of that size only.
public class BitmapPool {
    private static final String TAG = "BitmapPool";

    private final ArrayList<Bitmap> mPool;
    private final int mPoolLimit;
    private final boolean mOneSize;
    private final int mWidth;
    private final int mHeight;

    public BitmapPool(int width, int height, int poolLimit) {
        mWidth = width;
        mHeight = height;
        mPoolLimit = poolLimit;
        mPool = new ArrayList<Bitmap>(poolLimit);
        mOneSize = true;
    }

    // A pool for bitmaps of any size.
    public BitmapPool(int poolLimit) {
        mWidth = -1;
        mHeight = -1;
        mPoolLimit = poolLimit;
        mPool = new ArrayList<Bitmap>(poolLimit);
        mOneSize = false;
    }

    // A pooled bitmap of the pool's size, or null if there is none.
    public synchronized Bitmap getBitmap() {
        int size = mPool.size();
        return size > 0 ? mPool.remove(size - 1) : null;
    }

    private synchronized Bitmap getBitmap(int width, int height) {
        for (int i = mPool.size() - 1; i >= 0; i--) {
            Bitmap b = mPool.get(i);
            if (b.getWidth() == width && b.getHeight() == height) {
                return mPool.remove(i);
            }
        }
        return null;
    }

    // Gives a bitmap back for reuse; one the pool cannot reuse is recycled instead.
    public void recycle(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled() || !bitmap.isMutable()
                || (mOneSize && (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight))) {
            bitmap.recycle();
            return;
        }
        synchronized (this) {
            if (mPool.size() >= mPoolLimit) mPool.remove(0);
            mPool.add(bitmap);
        }
    }

    public synchronized void clear() {
        mPool.clear();
    }

    // Decodes data[offset, offset + length) into a pooled bitmap of the right size when there is
    // one, and into a new bitmap otherwise. Returns null if the job is cancelled or the data
    // cannot be decoded.
    public Bitmap decode(JobContext jc, byte[] data, int offset, int length,
            BitmapFactory.Options options) {
        if (options == null) options = new BitmapFactory.Options();
        if (options.inSampleSize < 1) options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inBitmap = (options.inSampleSize == 1)
                ? findCachedBitmap(jc, data, offset, length, options) : null;
        if (jc.isCancelled()) {
            recycle(options.inBitmap);
            options.inBitmap = null;
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
            if (options.inBitmap != null && options.inBitmap != bitmap) {
                recycle(options.inBitmap);
                options.inBitmap = null;
            }
            return bitmap;
        } catch (IllegalArgumentException e) {
            if (options.inBitmap == null) throw e;
            Log.w(TAG, "decode fail with a given bitmap, try decode to a new bitmap");
            recycle(options.inBitmap);
            options.inBitmap = null;
            return BitmapFactory.decodeByteArray(data, offset, length, options);
        }
    }

    private Bitmap findCachedBitmap(JobContext jc, byte[] data, int offset, int length,
            BitmapFactory.Options options) {
        if (mOneSize) return getBitmap();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);
        options.inJustDecodeBounds = false;
        if (jc.isCancelled()) return null;
        return getBitmap(options.outWidth, options.outHeight);
    }
}
