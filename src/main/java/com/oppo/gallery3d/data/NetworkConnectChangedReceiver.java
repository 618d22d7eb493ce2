/*
 * Responds to account, settings and Wi-Fi broadcasts by sending commands to the auto-upload
 * service, which is started with the ACTION intent and an "action" extra. Logout sends 4 and the
 * pause-upload setting sends 3. A Wi-Fi state change or the auto-upload setting starts an upload
 * run only when the active network is Wi-Fi, the cloud account is logged in and the preference is
 * on. A run lists the cloud upload folder asynchronously and raises mCloudPicLastTime to the
 * newest creation time found. It then has getPicFileDir collect camera files changed after that
 * time into pathList, and uploadAllCameraPic sends them with action 2 in batches of
 * MAX_TRANSFORM_NUM. mContext, set at the start of onReceive, must be present before any helper
 * runs.
 */
package com.oppo.gallery3d.data;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.nearme.cs.Callback;
import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.cloud.CloudManager;
import com.oppo.cloud.CloudTransferManager;
import com.oppo.cloud.cloudthumbnail.TypeHelper;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.Debugger;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.oppo.gallery.AUTOUPLOAD";
    /**
     * Largest number of paths placed in one service intent.
     */
    private final int MAX_TRANSFORM_NUM = 500;
    private Context mContext;

    private static final String TAG = "NetworkConnectChangedReceiver";
    /**
     * Newest cloud creation time in milliseconds. It starts at 0, so on a first run every matching
     * camera file counts as new.
     */
    private long mCloudPicLastTime = 0;
    /**
     * Built by getPicFileDir, then drained and set back to null by uploadAllCameraPic.
     */
    private ArrayList<String> pathList = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored because the helper methods and the asynchronous list callback all use this
        // context.
        mContext = context;
        String action = intent.getAction();
        if ("com.oppo.usercenter.intent.logout".equals(action)) {
            clearTransforTaskList();
        } else if ("com.oppo.cloud.settings.pref_pause_auto_upload_key".equals(action)) {
            Intent i = new Intent(ACTION);
            i.putExtra("action", 3);
            mContext.startService(i);
        } else if ("android.net.wifi.STATE_CHANGE".equals(action)
                || "com.oppo.cloud.settings.pref_auto_upload_key".equals(action)) {
            // getConnectedType returns -1 when no usable network is active, so this check also
            // fails when offline.
            if (getConnectedType() == ConnectivityManager.TYPE_WIFI) {
                boolean islogin = OcloudAccountAgent.isLogin(mContext.getApplicationContext());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Boolean isAutoUpload = prefs.getBoolean("pref_auto_upload_key", false);
                if (isAutoUpload && islogin) {
                    executeAutoUpload();
                }
            }
        }
    }

    private void clearTransforTaskList() {
        Intent i = new Intent(ACTION);
        i.putExtra("action", 4);
        mContext.startService(i);
    }

    /**
     * Turns off both network preferences if they are set; disabling auto-upload also writes
     * autoupload = 2 through AlbumsProvider.
     */
    private void clearSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean pref_net = prefs.getBoolean("pref_net_key", false);
        if (pref_net)
            prefs.edit().putBoolean("pref_net_key", false).commit();

        Boolean pref_auto_upload = prefs.getBoolean("pref_auto_upload_key", false);
        if (pref_auto_upload) {
            prefs.edit().putBoolean("pref_auto_upload_key", false).commit();
            ContentValues ctv = new ContentValues();
            ctv.put("autoupload", Integer.valueOf(2));
            mContext.getContentResolver().update(AlbumsProvider.AUTO_UPLOAD_URI, ctv, null, null);
        }
    }

    private void executeAutoUpload() {
        getCloudListLastTime();
    }

    private void getCloudListLastTime() {
        // The upload continues only from onSuccess, so a failed listing sends nothing.
        CloudServiceHelper.list(CloudManager.UPLOAD_FOLDER, new Callback<CloudServiceResponse>() {

            @Override
            protected void onSuccess(CloudServiceResponse response) {
                List<CloudServiceResponse.CSFileInfo> list = response.list;
                for (int i = 0; i < list.size(); i++) {
                    // Scaled by 1000 so it can be compared with the millisecond values from
                    // File.lastModified in getPicFileDir.
                    long ctime = list.get(i).cTime * 1000L;
                    if (ctime > mCloudPicLastTime) {
                        mCloudPicLastTime = ctime;
                    }
                }
                uploadAllCameraPic();
            }

        });
    }

    public int getConnectedType() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            return mNetworkInfo.getType();
        }
        return -1;
    }

    private void uploadAllCameraPic() {
        getPicFileDir(CloudTransferManager.CAMERA_PATH);
        Intent intent = new Intent(ACTION);
        // Full batches are taken from the front of the list in order. With 1200 paths, two batches
        // of 500 are sent here and the remaining 200 are sent below. With exactly 1000, the loop
        // sends one batch and the last 500 go below.
        while (pathList.size() - MAX_TRANSFORM_NUM > 0) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < MAX_TRANSFORM_NUM; i++) {
                String path = pathList.get(0);
                tempList.add(path);
                pathList.remove(0);
            }
            intent.putExtra("action", 2);
            intent.putExtra("path", tempList);
            mContext.startService(intent);
            tempList.clear();
        }
        if (pathList.size() > 0) {
            intent.putExtra("action", 2);
            intent.putExtra("path", pathList);
            mContext.startService(intent);
        }
        pathList.clear();
        pathList = null;
    }

    /**
     * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns the sign of their comparison. A
     * string that fails to parse leaves its calendar at the moment it was created.
     */
    private int cmpTime(String str1, String str2) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            c1.setTime(df.parse(str1));
            c2.setTime(df.parse(str2));
            Debugger.v(TAG, "c1 = " + c1);
            Debugger.v(TAG, "c2 = " + c2);
        } catch (ParseException e) {
        }
        int result = c1.compareTo(c2);
        return result;
    }

    public void getPicFileDir(String filePath) {
        long mCloudLastTime = mCloudPicLastTime;
        File f = null;
        try {
            pathList = new ArrayList<String>();
            f = new File(filePath);
            File fileAll[] = f.listFiles();
            // listFiles returns null when the path is not a readable directory, which leaves
            // pathList empty.
            if (fileAll != null) {
                for (int i = 0, count = fileAll.length; i < count; i++) {
                    File file = fileAll[i];
                    String path = file.getPath();
                    // Only files TypeHelper classifies as type 4 are considered.
                    if (TypeHelper.getTypeByPath(path) == 4) {
                        long time = file.lastModified();
                        // The comparison is strict, so a file modified at exactly the cloud time
                        // is not resent.
                        if (time > mCloudLastTime) {
                            pathList.add(file.getPath());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
