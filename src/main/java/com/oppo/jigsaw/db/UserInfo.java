/*
 * A plain holder of four strings, each with a getter and a setter. They start null and are neither
 * checked nor derived here, so callers decide what a missing or empty value means.
 */
package com.oppo.jigsaw.db;

// A share account's saved sign-in: its token and secret, user id and name.
public class UserInfo {
    private String mToken;
    private String mTokenSecret;
    private String mUserId;
    private String mUserName;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        mTokenSecret = tokenSecret;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }
}
