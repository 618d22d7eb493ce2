/*
 * Static helpers that scale, crop, rotate and JPEG-encode Android bitmaps. When no change is
 * needed, the resize and rotate helpers return the source bitmap itself. Otherwise they produce a
 * different bitmap, and when recycle is true they recycle the source. resizeDownBySideLength
 * builds on resizeBitmapByScale, and new bitmaps keep the source's config through getConfig.
 */
package com.oppo.gallery3d.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    private static final int DEFAULT_JPEG_QUALITY = 90;

    // The largest sample size that still decodes an image at least "scale" times the original size.
    public static int computeSampleSizeLarger(float scale) {
        // For example, scale 0.3 gives floor(3.33) = 3, rounded down to the power of two 2; scale
        // 0.05 gives 20, rounded down to the multiple of eight 16.
        int initialSize = (int) Math.floor(1f / scale);
        if (initialSize <= 1) return 1;
        return initialSize <= 8
                ? Integer.highestOneBit(initialSize)
                : initialSize / 8 * 8;
    }

    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        // An unchanged size returns the source untouched, and in that case it is not recycled even
        // if recycle is true.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;
        Bitmap target = Bitmap.createBitmap(width, height, getConfig(bitmap));
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) bitmap.recycle();
        return target;
    }

    public static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength, boolean recycle) {
        // The tighter side decides. For example, 4000x3000 with maxLength 1000 gives scale 0.25
        // and a result of 1000x750.
        float scale = Math.min((float) maxLength / bitmap.getWidth(),
                (float) maxLength / bitmap.getHeight());
        // Never scales up: an image already within maxLength is returned as is.
        if (scale >= 1.0f) return bitmap;
        return resizeBitmapByScale(bitmap, scale, recycle);
    }

    // Scales the bitmap so that its shorter side is "size" and cuts a size x size square out of its center.
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == size && h == size) return bitmap;

        float scale = (float) size / Math.min(w, h);
        Bitmap target = Bitmap.createBitmap(size, size, getConfig(bitmap));
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(target);
        // Centers the scaled image on the square. For example, 400x300 with size 100 gives scale
        // 1/3 and a scaled size of 133x100, so x shifts by -16.5 and y by 0.
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) bitmap.recycle();
        return target;
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        // Any multiple of 360, negative ones included, returns the source unchanged.
        if (rotation % 360 == 0) return source;
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), m, true);
        // createBitmap may hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (recycle && bitmap != source) source.recycle();
        return bitmap;
    }

    public static byte[] compressToBytes(Bitmap bitmap) {
        // 65536 is only the starting capacity; the stream grows as the JPEG data needs.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        bitmap.compress(Bitmap.CompressFormat.JPEG, DEFAULT_JPEG_QUALITY, baos);
        return baos.toByteArray();
    }

    private static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // getConfig can be null for some bitmaps, so those fall back to ARGB_8888.
        return config == null ? Bitmap.Config.ARGB_8888 : config;
    }
}
