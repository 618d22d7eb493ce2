/*
 * Debug helpers: logging entry points whose bodies are empty, a canvas routine that outlines a
 * rectangle and crosses it with both diagonals, and cursor and time formatters that pass their
 * text to d. It also has a heap-dump writer. The shorter drawGrid and dumpCursor overloads
 * delegate to the full forms, with opaque red 0xFFFF0000 as the default color and "dumpCursor" as
 * the default tag.
 */
package com.oppo.gallery3d.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Environment;

import com.oppo.gallery3d.ui.GLCanvas;
import com.oppo.gallery3d.ui.GLPaint;

import java.io.IOException;
import java.util.Calendar;

public class Debugger {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_THREAD_POOL = false;

    public static void debugThreadPool(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static final void drawGrid(GLCanvas canvas, Rect r) {
        drawGrid(canvas, r.left, r.top, r.right, r.bottom, 0xFFFF0000);
    }

    public static final void drawGrid(GLCanvas canvas, float left, float top, float right,
            float bottom) {
        drawGrid(canvas, left, top, right, bottom, 0xFFFF0000);
    }

    /**
     * Draws the four edges and then both diagonals, so the area shows as a box with an X through
     * it; a new GLPaint is made on each call.
     */
    public static final void drawGrid(GLCanvas canvas, float left, float top, float right,
            float bottom, int color) {
        GLPaint paint = new GLPaint();
        paint.setColor(color);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(right, top, right, bottom, paint);
        canvas.drawLine(left, top, right, top, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, right, bottom, paint);
        canvas.drawLine(right, top, left, bottom, paint);
    }

    public static final boolean IS_BITMAP_DEBUG = false;

    public static void outputBitmap(Bitmap prepareBitmap, String fileNameExt) {
    }

    /**
     * Converts the int to its decimal text, so 7 becomes "7", and passes it on as the name part.
     */
    public static void outputBitmap(Bitmap prepareBitmap, int fileNamePrefix) {
        outputBitmap(prepareBitmap, fileNamePrefix + "");
    }

    public static void dumpCursor(Cursor c) {
        dumpCursor("dumpCursor", c);
    }

    /**
     * A null cursor is skipped. At position -1 (before the first row) only column names are
     * logged, because getString needs a current row. At any other position each column's name and
     * string value are logged.
     */
    public static void dumpCursor(String tag, Cursor c) {
        if (c != null) {
            d(tag, "****start dumpCursor " + c);
            int columnCount = c.getColumnCount();
            if (c.getPosition() == -1) {
                for (int i = 0; i < columnCount; i++) {
                    d(tag, "key = " + c.getColumnName(i));
                }
            } else {
                for (int i = 0; i < columnCount; i++) {
                    d(tag, "key = [" + c.getColumnName(i) + "]" + ", value = ["
                            + c.getString(i) + "]");
                }
            }
            d(tag, "****end dumpCursor " + c);
        }
    }

    /**
     * Calendar.MONTH counts from zero, so one is added and January prints as 1. The default zone
     * of Calendar.getInstance is used, and fields are not zero-padded, so 09:05:03 prints as
     * 9:5:3.
     */
    public static String formatCalendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return ("(" + millis + " = " + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1)
                + "/" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND) + ")");
    }

    public static void logCalendar(String tag, long millis) {
        d(tag, formatCalendar(millis));
    }

    /**
     * Writes Gallerydump.hprof at the root of external storage; an IOException is only printed and
     * goes no further.
     */
    public static void dumpHprofData() {
        try {
            Debug.dumpHprofData(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Gallerydump.hprof");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
