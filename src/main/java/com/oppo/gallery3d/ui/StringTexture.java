/*
 * Measures a string with a paint, sizes a texture to fit it, and draws the string into a bitmap
 * only when the uploaded texture asks for its pixels. The factories take the width from
 * measureText and the height from the font metrics, and onGetBitmap uses the same metrics to place
 * the baseline. The bitmap is recycled once the texture frees it.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint.FontMetricsInt;
import android.text.TextPaint;

// One line of text drawn into a texture as wide as the text and as high as the font's line.
public class StringTexture extends UploadedTexture {
    private final String mText;
    private final TextPaint mPaint;
    private final FontMetricsInt mMetrics;

    private StringTexture(String text, TextPaint paint, FontMetricsInt metrics, int width,
            int height) {
        mText = text;
        mPaint = paint;
        mMetrics = metrics;
        setSize(width, height);
    }

    public static TextPaint getDefaultPaint(float textSize, int color) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(color);
        return paint;
    }

    public static StringTexture newInstance(String text, float textSize, int color) {
        return newInstance(text, getDefaultPaint(textSize, color));
    }

    public static StringTexture newInstance(String text, TextPaint paint) {
        FontMetricsInt metrics = paint.getFontMetricsInt();
        // Rounding up keeps a fractional advance from clipping the last glyph; for example, 41.2
        // px gives 42.
        int width = (int) Math.ceil(paint.measureText(text));
        // top lies above the baseline (negative) and bottom below it, so the difference spans the
        // whole line; for example, top -19 and bottom 5 give 24.
        int height = metrics.bottom - metrics.top;
        // a texture has at least one pixel
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;
        return new StringTexture(text, paint, metrics, width, height);
    }

    @Override
    protected Bitmap onGetBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A baseline at -top puts the font's top on row 0, so the glyphs fill exactly the height
        // worked out in newInstance.
        canvas.drawText(mText, 0, -mMetrics.top, mPaint);
        return bitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }
}
