// Stand-in for the phone maker's launcher library com.oppo.launcher.graphic.GaussianBlur: blurs a bitmap.
// Three box-blur passes each way approximate a Gaussian; the radius grows with the strength (0..1).
package com.oppo.launcher.graphic;

import android.graphics.Bitmap;

public class GaussianBlur {
    private static final int MAX_RADIUS = 25;
    private static final int PASSES = 3;
    private static GaussianBlur sInstance;

    public static synchronized GaussianBlur getInstance() {
        if (sInstance == null) {
            sInstance = new GaussianBlur();
        }
        return sInstance;
    }

    // Returns a new blurred bitmap of the source's size, or, unless keepSize, of the size it was
    // blurred at (half the source, for a cheaper blur).
    public Bitmap generateGaussianBitmap(Bitmap src, float strength, boolean keepSize) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap work = keepSize ? src : Bitmap.createScaledBitmap(src, Math.max(1, w / 2), Math.max(1, h / 2), true);
        int workWidth = work.getWidth();
        int workHeight = work.getHeight();
        int[] pixels = new int[workWidth * workHeight];
        work.getPixels(pixels, 0, workWidth, 0, 0, workWidth, workHeight);
        int radius = Math.max(1, Math.round(strength * MAX_RADIUS));
        int[] tmp = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            boxBlur(pixels, tmp, workWidth, workHeight, radius, 1, workWidth);
            boxBlur(tmp, pixels, workHeight, workWidth, radius, workWidth, 1);
        }
        Bitmap out = Bitmap.createBitmap(workWidth, workHeight, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, workWidth, 0, 0, workWidth, workHeight);
        return out;
    }

    // Averages each line of in over a window of 2 * radius + 1 pixels into out. step walks along a
    // line, lineStep from one line to the next.
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[base + clamp(i + radius + 1, length) * step];
                int sub = in[base + clamp(i - radius, length) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
