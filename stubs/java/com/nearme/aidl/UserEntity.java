// Stand-in for com.nearme.aidl.UserEntity of the maker's account service: the signed-in user that
// AccountAgent hands back, with the account's token and user name.
package com.nearme.aidl;

public class UserEntity {
    private final String mAuthToken;
    private final String mUsername;

    public UserEntity(String authToken, String username) {
        mAuthToken = authToken;
        mUsername = username;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getUsername() {
        return mUsername;
    }
}
