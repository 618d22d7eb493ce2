/*
 * Saves, loads and clears one UserInfo in a SharedPreferences file named by the key given to the
 * constructor, such as one of the session constants. Each method fetches the preferences again
 * from the Context, so an instance keeps no cached copy.
 */
package com.oppo.jigsaw.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class UserInfoUtil {
	
	/**
	 * 新浪微博Session
	 */
	public static final String SINA_KEY = "sina-session";
	
	/**
	 * 腾讯微博Session
	 */
	public static final String QQ_KEY = "qq-session";
	
	/**
	 * 网易微博Session
	 */
	public static final String NETEASE_KEY = "netease-session";
	
	/**
	 * Twitter Session
	 */
	public static final String TWITTER_KEY = "twitter-session";
	
	/**
	 * facebook Session
	 */
	public static final String FACEBOOK_KEY = "facebook-session";
	
	private static final String TOKEN = "access_token";
	
	private static final String TOKEN_SECRET = "access_token_secret";
	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	/**
	 * Name of the preferences file; each key holds at most one user's data.
	 */
	private String KEY;

	private Context mContext;

	public UserInfoUtil(Context mContext, String key) {
		this.KEY = key;
		this.mContext = mContext;
	}

	
	/**
	 * 初始化用户信息
	 * @param info 
	 * @return true和false表示初始化成功或失败
	 */
	public boolean save(UserInfo info) {
		SharedPreferences sp = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString(TOKEN, info.getToken());
		edit.putString(TOKEN_SECRET, info.getTokenSecret());
		edit.putString(USER_ID, info.getUserId());
		edit.putString(USER_NAME, info.getUserName());
		// commit writes synchronously and returns false if the write did not persist.
		return edit.commit();
	}
	
	/**
	 * 获取保存的用户数据
	 */
	public UserInfo getUserInfo() {
		SharedPreferences sp = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		UserInfo info = null;
		// Only the token decides: with no stored token this returns null even if other fields are
		// present.
		if (sp.getString(TOKEN, null) == null) {
			info = null;
		} else {
			info = new UserInfo();
			info.setToken(sp.getString(TOKEN, null));
			info.setTokenSecret(sp.getString(TOKEN_SECRET, null));
			info.setUserId(sp.getString(USER_ID, null));
			info.setUserName(sp.getString(USER_NAME, null));
		}
		return info;
	}
	
	public void clear(){
		SharedPreferences sp = mContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		// Removes every entry in this key's file; the result of commit is ignored.
		ed.clear();
		ed.commit();
	}
}
