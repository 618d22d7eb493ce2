// Stand-in for the Baidu map SDK's com.baidu.mapapi.BMapManager: the map engine that searches run on.
// Here the engine has no key check and no network of its own; init grants permission at once.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class BMapManager {
    private static final String TAG = "BMapManager";
    private final Context mContext;
    private MKGeneralListener mListener;
    private boolean mStarted;

    public BMapManager(Context context) {
        mContext = context;
    }

    public boolean init(MKGeneralListener listener) {
        mListener = listener;
        mListener.onGetPermissionState(0);
        return true;
    }

    public boolean start() {
        mStarted = true;
        Log.d(TAG, "start");
        return true;
    }

    public boolean stop() {
        mStarted = false;
        Log.d(TAG, "stop");
        return true;
    }

    public void destroy() {
        mStarted = false;
        mListener = null;
    }
}
