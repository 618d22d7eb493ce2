package com.oppo.gallery3d.ui;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;

// Draws label text onto bitmaps.
public class AlbumLabelMaker {
    // Draws text with its top at (x, y), cut with an ellipsis to fit maxWidth.
    public static void drawText(Canvas canvas, int x, int y, String text, int lengthLimit,
            TextPaint p) {
        synchronized (p) {
            text = TextUtils.ellipsize(text, p, lengthLimit, TextUtils.TruncateAt.END).toString();
            canvas.drawText(text, x, y - p.getFontMetricsInt().ascent, p);
        }
    }
}
