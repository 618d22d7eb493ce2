package com.oppo.gallery3d.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    // Decodes the image file at about targetSize: for TYPE_MICROTHUMBNAIL the shorter side, for
    // other types the longer side. The pixels stay as the file stores them (no EXIF rotation).
    // Null if the job is cancelled or the file cannot be decoded.
    public static Bitmap decodeThumbnail(JobContext jc, String filePath,
            BitmapFactory.Options options, int targetSize, int type) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            return decodeThumbnail(jc, fis.getFD(), options, targetSize, type);
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + filePath, e);
            return null;
        } finally {
            Utils.closeSilently(fis);
        }
    }

    public static Bitmap decodeThumbnail(JobContext jc, FileDescriptor fd,
            BitmapFactory.Options options, int targetSize, int type) {
        if (options == null) options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inJustDecodeBounds = false;
        if (jc.isCancelled()) return null;
        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0) {
            Log.w(TAG, "cannot decode " + fd);
            return null;
        }

        boolean crop = (type == MediaItem.TYPE_MICROTHUMBNAIL);
        float scale = (float) targetSize / (crop ? Math.min(w, h) : Math.max(w, h));
        options.inSampleSize = BitmapUtils.computeSampleSizeLarger(scale);
        Bitmap result = BitmapFactory.decodeFileDescriptor(fd, null, options);
        if (result == null || jc.isCancelled()) return null;

        // A sample size only divides by powers of 2, so the result can still be up to twice
        // the target size.
        w = result.getWidth();
        h = result.getHeight();
        scale = (float) targetSize / (crop ? Math.min(w, h) : Math.max(w, h));
        if (scale <= 0.5f) result = BitmapUtils.resizeBitmapByScale(result, scale, true);
        return ensureGLCompatibleBitmap(result);
    }

    // A bitmap of a known config, which GL can upload; bitmaps of an unknown config are
    // copied to ARGB_8888.
    public static Bitmap ensureGLCompatibleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getConfig() != null) return bitmap;
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.recycle();
        return newBitmap;
    }
}
