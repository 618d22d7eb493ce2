/*
 * Reacts to a broadcast by passing the file behind the intent's content Uri to an upload service.
 * It does so only when Wi-Fi is connected, the cloud account is logged in and the auto-upload
 * preference is on. It reads the file path from the "_data" column of the first row and starts a
 * service with an explicit action string, a fixed "action" code and a one-element path list.
 */
package com.oppo.gallery3d.data;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.cloud.CloudUserActionStatistics;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.NetHelper;

import java.util.ArrayList;

public class AutoUploadReceiver extends BroadcastReceiver {

    private static final String TAG = "AutoUploadReceiver";
    private static final String ACTION = "com.oppo.gallery.AUTOUPLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.d(TAG, "onReceive\t intent = " + intent);

        // Every later step sits inside this check, so a broadcast that arrives without Wi-Fi is
        // dropped and not retried.
        if (NetHelper.isWifiConnected(context)) {
            boolean isLoginValue = OcloudAccountAgent.isLogin(context.getApplicationContext());

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to false, so auto-upload stays off until the user has set
            // it.
            boolean isAutoUploadValue = preferences.getBoolean("pref_auto_upload_key", false);

            if (isAutoUploadValue && isLoginValue) {
                // The statistic is recorded before the query runs, so it is counted even when the
                // Uri yields no row.
                CloudUserActionStatistics.addUserAction(context, 200080005);

                ContentResolver resolver = context.getContentResolver();
                Uri uri = intent.getData();
                // The intent's Uri is queried directly, so the intent must carry a content Uri
                // whose row has a "_data" column.
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor == null) {
                    return;
                }
                // An empty result ends the method after closing the cursor, while a null cursor
                // has nothing to close.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }

                // Only the first row is read, and any further rows are ignored.
                int index = cursor.getColumnIndex("_data");
                String str = cursor.getString(index);
                Intent mIntent = new Intent(ACTION);
                mIntent.putExtra("action", 2);
                ArrayList<String> result = new ArrayList<String>();
                result.add(str);
                // The path goes out as an ArrayList extra, so the service receives a list that
                // here holds a single entry.
                mIntent.putExtra("path", result);
                context.startService(mIntent);
                cursor.close();
            }

        }
    }

}
