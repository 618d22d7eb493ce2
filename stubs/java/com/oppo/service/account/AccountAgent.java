// Stand-in for the phone maker's account service (com.oppo.service.account.AccountAgent of the user
// center app), which tells who is signed in and hands out their token. Here the account comes from two
// Java system properties, "gallery.account.user" (the user name) and "gallery.account.token" (the
// token); the user is signed in while a token is set. Requests are answered at once, through the
// caller's handler, with a message whose obj is the UserEntity, or null when nobody is signed in.
package com.oppo.service.account;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nearme.aidl.UserEntity;

public class AccountAgent {
    private static final String TAG = "AccountAgent";

    public static final String KEY_USER = "gallery.account.user";
    public static final String KEY_TOKEN = "gallery.account.token";

    public static boolean isLogin(Context context, String appCode) {
        return !TextUtils.isEmpty(System.getProperty(KEY_TOKEN));
    }

    public static String getTokenByProvider(Context context, String appCode) {
        return System.getProperty(KEY_TOKEN);
    }

    public static String getNameByProvider(Context context, String appCode) {
        return System.getProperty(KEY_USER);
    }

    public static void reqToken(Context context, Handler handler, String appCode) {
        sendUser(context, handler, appCode);
    }

    // The account app would show its sign-in page; the configured account answers instead.
    public static void reqReSignin(Context context, Handler handler, String appCode) {
        sendUser(context, handler, appCode);
    }

    public static void forceReqToken(Context context, Handler handler, String appCode) {
        sendUser(context, handler, appCode);
    }

    public static void forceReqReSignin(Context context, Handler handler, String appCode) {
        sendUser(context, handler, appCode);
    }

    // The account app's own page for the app; there is none here.
    public static void jumpToFuc(Context context, String appCode) {
        Log.i(TAG, "jumpToFuc: " + appCode);
    }

    private static void sendUser(Context context, Handler handler, String appCode) {
        Message msg = handler.obtainMessage();
        if (isLogin(context, appCode)) {
            msg.obj = new UserEntity(System.getProperty(KEY_TOKEN), System.getProperty(KEY_USER));
        }
        Log.d(TAG, "answer for " + appCode + ": " + (msg.obj != null ? "signed in" : "signed out"));
        handler.sendMessage(msg);
    }
}
