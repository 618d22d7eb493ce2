package com.oppo.gallery3d.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class GalleryUtils {
    private static final String TAG = "GalleryUtils";

    // Build switches: this build is the CN one with cloud albums and the photo map; it leaves
    // CABC (content adaptive backlight) off, so the gallery turns it off while shown and back on
    // when paused.
    public static final boolean SWITCHER_MAP_GALLERY = true;
    private static final boolean SUPPORT_CLOUD = true;
    private static final boolean CN_VERSION = true;
    private static final boolean OPEN_CABC = false;

    // The user's answer to the network-use prompt; the app starts mNetworkEnable from its saved "use" choice.
    public static boolean mNetworkEnable;
    public static boolean mNetworkDisable;
    // Set once the prompt was tried (or the network enabled) by the current Gallery activity.
    public static boolean mHadStarted;
    public static int mEnterNetDialogCount;

    private static boolean sWarnedRenderThread;

    public static boolean isSupportClound() {
        return SUPPORT_CLOUD;
    }

    public static boolean isCN() {
        return CN_VERSION;
    }

    public static boolean isOpenCABC() {
        return OPEN_CABC;
    }

    // OPPO R5 ships as the R8106, R8107 and R8109 models.
    public static boolean isR5Version() {
        return Build.MODEL != null && Build.MODEL.startsWith("R810");
    }

    public static boolean isR1207Version() {
        return "R1207".equals(Build.MODEL);
    }

    public static int dpToPixel(int dp) {
        return Math.round(Resources.getSystem().getDisplayMetrics().density * dp);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    // The media store's bucket id of a folder.
    public static int getBucketId(String path) {
        return path.toLowerCase().hashCode();
    }

    // Each char as two bytes, low byte first.
    public static byte[] getBytes(String in) {
        byte[] result = new byte[in.length() * 2];
        int output = 0;
        for (char ch : in.toCharArray()) {
            result[output++] = (byte) (ch & 0xFF);
            result[output++] = (byte) (ch >> 8);
        }
        return result;
    }

    // Database and file work does not belong on the GL render thread (GLSurfaceView names it
    // "GLThread <id>"); the first offence is logged with its stack.
    public static void assertNotInRenderThread() {
        if (!sWarnedRenderThread && Thread.currentThread().getName().startsWith("GLThread")) {
            sWarnedRenderThread = true;
            Log.w(TAG, new Throwable("Should not do this in render thread"));
        }
    }
}
