/*
 * Persists four strings in one private SharedPreferences file named by GLOBAL_PREFERENCES: an
 * access token, a refresh token, a user name and a snapshot JSON string. Each setter writes one
 * key, and the matching getter reads it back, always through getSharedPreferences.
 */
package com.nearme.cs.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
    private static final String GLOBAL_PREFERENCES = "global";
    private static final String P_ACCESS_TOKEN = "access_token";
	private static final String P_REFRESH_TOKEN = "refresh_token";
	private static final String P_USER_NAME = "user_name";
	private static final String P_LAST_SNAPSHOT = "last_snapshot";
	
    private PreferenceUtil() {
    	
    }

	/**
	 * A null context makes every setter skip the write without any error. commit writes
	 * synchronously on the calling thread, and its success flag is ignored.
	 */
	public static void setToken(Context context,String token){
		if(context != null){
			SharedPreferences mPref = getSharedPreferences(context);
			mPref.edit().putString(P_ACCESS_TOKEN, token).commit();
		}
	}
	
	public static String getToken(Context context){
		SharedPreferences mPref = getSharedPreferences(context);
		// Returns an empty string when no token was ever stored.
		return mPref.getString(P_ACCESS_TOKEN, "");
	}
	
	public static void setRefreshToken(Context context,String token){
		if(context != null){ 
			SharedPreferences mPref = getSharedPreferences(context);
			mPref.edit().putString(P_REFRESH_TOKEN, token).commit();
		}
	}
	
	public static String getRefreshToken(Context context){
		SharedPreferences mPref = getSharedPreferences(context);
		return mPref.getString(P_REFRESH_TOKEN, "");
	}
	
	public static void setUserName(Context context,String userName){
		if(context != null){ 
			SharedPreferences mPref = getSharedPreferences(context);
			mPref.edit().putString(P_USER_NAME, userName).commit();
		}
	}
	
	public static String getUserName(Context context){
		SharedPreferences mPref = getSharedPreferences(context);
		return mPref.getString(P_USER_NAME, "");
	}
	
	public static void setSnapshot(Context context,String json){
		if(context != null){ 
			SharedPreferences mPref = getSharedPreferences(context);
			mPref.edit().putString(P_LAST_SNAPSHOT, json).commit();
		}
	}
	
	public static String getSnapshot(Context context){
		SharedPreferences mPref = getSharedPreferences(context);
		// Unlike the other getters, this one defaults to null, so callers can tell a missing
		// snapshot apart from a stored empty string.
		return mPref.getString(P_LAST_SNAPSHOT, null);
	}
	
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
    }
}
