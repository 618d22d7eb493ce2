/*
 * On each received broadcast, clears all tasks through CloudServiceHelper and records a user
 * action with a fixed code through CloudUserActionStatistics.
 */
package com.oppo.gallery3d.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nearme.cs.CloudServiceHelper;
import com.oppo.cloud.CloudUserActionStatistics;

/**
 * Receiver when user logout.
 */
public class LogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CloudServiceHelper.removeAllTask();
        CloudUserActionStatistics.addUserAction(context, 200080011);
    }
}
