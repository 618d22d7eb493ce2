/*
 * Shows short toasts and suppresses repeats of the same message within a two-second window. The
 * resource-ID and string overloads each remember their own last value. They share oldTime, so
 * showing one kind restarts the window for the other.
 */
package com.oppo.jigsaw.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static int lastResID;

    private static String lastMsg;

    private static long oldTime = 0; // ms

    /**
     * A new resID shows at once, and the same resID shows again only after more than 2000 ms.
     * Example: shown at 0 ms, a repeat at 1500 ms is dropped, and a repeat at 2100 ms is shown and
     * restarts the window.
     */
    public static void showShortTime(Context mContext,int resID) {

        if (resID != lastResID) {
            lastResID = resID;
            final String msg = mContext.getString(resID);
            ToastUtil.show(mContext,msg);
            oldTime = System.currentTimeMillis();
        } else {
            final long curTime = System.currentTimeMillis();
            if ((curTime - oldTime) > 2000) {
                lastResID = resID;
                final String msg = mContext.getString(resID);
                ToastUtil.show(mContext,msg);
                oldTime = curTime;
            }
        }
    }

    public static void showShortTime(Context mContext,String msg) {
        // msg must be non-null, since equals is called on it.
        if (!msg.equals(lastMsg)) {
            lastMsg = msg;
            ToastUtil.show(mContext,msg);
            oldTime = System.currentTimeMillis();
        } else {
            final long curTime = System.currentTimeMillis();
            if ((curTime - oldTime) > 2000) {
                lastMsg = msg;
                ToastUtil.show(mContext,msg);
                oldTime = curTime;
            }
        }
    }

    private static void show(Context mContext,String msg) {
        final Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.show();

    }

}
