/*
 * Receives broadcast intents, logs every action, and calls CloudServiceHelper.reset() only when
 * the action equals the logout action string.
 */
package com.nearme.cs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.pcs.common.tools.CloudDebugger;

public class AuthBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "AuthBroadcastReceiver";
	private static final String ACTION_LOGOUT = "com.oppo.usercenter.intent.logout";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		CloudDebugger.i(TAG, "onReceive action = " + action);
		// equals is called on the constant, so a null action simply fails the match.
		if (ACTION_LOGOUT.equals(action)) {
			CloudServiceHelper.reset();
		}
	}
}
