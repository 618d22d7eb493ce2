/*
 * Thin wrapper over Android's Log whose five methods forward a tag and message at the matching
 * level (verbose, debug, info, warn, error) only while the compile-time DEBUG switch is on.
 */
package com.baidu.pcs.common.tools;

import android.util.Log;

/**
 * @Description: 日志输出
 * 
 */

public class CloudDebugger {
    /**
     * 是否打印日志
     */
    private static final boolean DEBUG = true;

    public static void v(String tag, String msg) {

        // DEBUG is a constant, so setting it to false lets the compiler drop every call body and
        // silences all output.
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }

    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }

    }
}
