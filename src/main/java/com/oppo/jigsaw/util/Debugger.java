/*
 * Thin logging helpers around android.util.Log, each gated by a constant flag so a call logs only
 * when its flag is true. Also includes a tool that prints a Cursor's columns or current row, and
 * one that formats a millisecond timestamp as readable date and time fields. The static methods
 * share no state besides those constant flags.
 */
package com.oppo.jigsaw.util;

import android.util.Log;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.Calendar;

/**
 * An application debug utility.
 */
public class Debugger {

    public static final boolean IS_BITMAP_DEBUG = false;
    /**
     * Gates d, e, w, i and v; while true, every such call reaches Log.
     */
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_THREAD_POOL = true;

    public static void debugThreadPool(String activityName, String message) {
        if (DEBUG_THREAD_POOL) {
            // The activity name serves as the log tag, and the fixed prefix lets thread-pool lines
            // be filtered.
            Log.i(activityName, "[debugThreadPool] " + message);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (DEBUG) {
            Log.w(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (DEBUG) {
            Log.v(tag, message);
        }
    }

    public static void outputBitmap(Bitmap prepareBitmap, String path) {
    }

    public static void outputBitmap(Bitmap prepareBitmap, int angle) {
        outputBitmap(prepareBitmap, "" + angle);
    }

    public static void dumpCursor(Cursor cursor) {
        dumpCursor("dumpCursor", cursor);
    }

    public static void dumpCursor(String tag, Cursor cursor) {
        // A null cursor prints nothing.
        if (cursor == null) {
            return;
        }

        Debugger.d(tag, "****start dumpCursor " + cursor);

        int columnCount = cursor.getColumnCount();
        // Position -1 means the cursor is before its first row, so only column names are printed;
        // otherwise the current row's values are read with getString, without moving the cursor.
        if (cursor.getPosition() == -1) {
            for (int i = 0; i < columnCount; i++) {
                String columnName = cursor.getColumnName(i);
                d(tag, "key = " + columnName);
            }
        } else {
            for (int i = 0; i < columnCount; i++) {
                String columnName = cursor.getColumnName(i);
                String value = cursor.getString(i);
                d(tag, "key = [" + columnName + "], value = [" + value + "]");
            }
        }

        Debugger.d(tag, "****end dumpCursor " + cursor);
    }

    public static String formatCalendar(long timeStamp) {
        // Uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so seven minutes
        // prints as 7.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(timeStamp);
        sb.append(" = ");
        sb.append(year);
        sb.append("/");
        sb.append(month);
        sb.append("/");
        sb.append(day);
        sb.append(" ");
        sb.append(hour);
        sb.append(":");
        sb.append(minute);
        sb.append(":");
        sb.append(second);
        sb.append(")");
        return sb.toString();
    }

    public static void logCalendar(String tag, long timeStamp) {
        Debugger.d(tag, formatCalendar(timeStamp));
    }
}
