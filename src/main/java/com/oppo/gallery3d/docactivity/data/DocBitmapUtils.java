/*
 * Decodes a photo from a content uri in two passes, bounds first and then a sampled decode, and
 * fits the result inside a size limit with fitScale; it also writes a bitmap to a file in a given
 * format. Read and write errors are logged and returned as null or false rather than thrown, and
 * decoding also turns running out of memory into null.
 */
package com.oppo.gallery3d.docactivity.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes the editor's working copy of a photo and writes the edited one. */
public class DocBitmapUtils {
    private static final String TAG = "DocBitmapUtils";

    private final ContentResolver mResolver;

    public DocBitmapUtils(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * The photo at uri, scaled down so that its longer side fits the larger limit and its shorter side
     * the smaller one, whichever way it stands; null if it cannot be decoded.
     */
    public Bitmap getBitmap(Uri uri, int maxWidth, int maxHeight) {
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = mResolver.openInputStream(uri);
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
            // stream is used up by it, so a fresh one is opened for the real decode.
            BitmapFactory.decodeStream(is, null, options);
            Utils.closeSilently(is);
            // When the data is not an image, the bounds decode leaves these sizes non-positive, so
            // the photo is rejected before any pixels are allocated.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The sample size only cuts memory during the decode in coarse steps; the exact fit is
            // applied afterwards by the resize, computed from the size actually decoded.
            options.inSampleSize = BitmapUtils.computeSampleSizeLarger(
                    fitScale(options.outWidth, options.outHeight, maxWidth, maxHeight));
            is = mResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) {
                return null;
            }
            // The scale is recomputed on the decoded size. With limits 1000 and 600 and a decoded
            // 1500x2000 photo it is min(1000/2000, 600/1500) = 0.4, giving 600x800.
            return BitmapUtils.resizeBitmapByScale(bitmap,
                    fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight), true);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + uri, e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "out of memory decoding " + uri);
            return null;
        } finally {
            Utils.closeSilently(is);
        }
    }

    /**
     * Pairs the longer limit with the longer side and the shorter limit with the shorter side, so
     * orientation does not matter. For a 3000x4000 photo with limits 1000x600 this is min(0.25,
     * 0.2) = 0.2. The result is capped at 1, so a small photo is never enlarged.
     */
    private static float fitScale(int width, int height, int maxWidth, int maxHeight) {
        float longer = (float) Math.max(maxWidth, maxHeight) / Math.max(width, height);
        float shorter = (float) Math.min(maxWidth, maxHeight) / Math.min(width, height);
        return Math.min(1f, Math.min(longer, shorter));
    }

    /** Writes dir/name.jpg (name.png for PNG). */
    public boolean saveBitmap(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format) {
        File file = new File(dir, name + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // An existing file of that name is overwritten. compress's own false for a failed
            // encode is passed back unchanged, and PNG ignores the quality value.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            return false;
        } finally {
            Utils.closeSilently(out);
        }
    }
}
