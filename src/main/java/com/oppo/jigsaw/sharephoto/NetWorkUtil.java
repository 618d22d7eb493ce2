/*
 * Reports whether ConnectivityManager has an active network that is available; it returns false
 * when no active network info exists, and true only if isAvailable holds.
 */
package com.oppo.jigsaw.sharephoto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络是否可用
 * 
 * 
 */
public class NetWorkUtil {
	public static boolean checkNetWork(Context context) {

		boolean isNetWorkOK = false;
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			isNetWorkOK = true;
		}
		return isNetWorkOK;
	}
}
