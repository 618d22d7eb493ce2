/*
 * Clears every cookie in the WebView cookie store, creating the CookieSyncManager instance first
 * because the deprecated cookie API is used.
 */
package com.oppo.jigsaw.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtil {
    @SuppressWarnings("deprecation")
    public  static void remove(Context context){
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

    }
}
