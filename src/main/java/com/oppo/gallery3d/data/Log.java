package com.oppo.gallery3d.data;

// The data classes' log, written to android.util.Log.
public class Log {
    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }
}
