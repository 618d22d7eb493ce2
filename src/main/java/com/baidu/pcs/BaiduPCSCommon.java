/*
 * Process-wide holder of the transfer account as a lazily created singleton. Its token and id
 * never read as null, because the setters turn null into an empty string. destroy resets the
 * fields but keeps the instance, so a later getInstance returns the same emptied object.
 */
package com.baidu.pcs;

import android.content.Context;

/**
 * The account the transfer client works for: its token, its id and the application context.
 */
public class BaiduPCSCommon {
    private static BaiduPCSCommon sInstance = null;

    private String mAccessToken = "";
    private String mAccountID = "";
    private Context mContext = null;

    public static synchronized BaiduPCSCommon getInstance() {
        if (sInstance == null) {
            sInstance = new BaiduPCSCommon();
        }
        return sInstance;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken == null ? "" : accessToken;
    }

    public String getAccountID() {
        return mAccountID;
    }

    public void setAccountID(String accountID) {
        mAccountID = accountID == null ? "" : accountID;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void destroy() {
        mAccessToken = "";
        mAccountID = "";
        mContext = null;
    }
}
