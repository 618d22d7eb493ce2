package com.oppo.gallery3d.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the connection while resumed and tells its listeners when the state changes.
 * States: 0 not connected, 1 Wi-Fi, 2 another network (mobile).
 */
public class NetHelper {
    private static final int STATE_NONE = 0;
    private static final int STATE_WIFI = 1;
    private static final int STATE_MOBILE = 2;

    public interface NetStateListener {
        void onStateChange(int state);
    }

    private final Context mContext;
    // Loaders add and remove themselves on their own threads.
    private final CopyOnWriteArrayList<NetStateListener> mListeners =
            new CopyOnWriteArrayList<NetStateListener>();
    private boolean mRegistered;
    private int mState = -1;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = isConnected();
            if (state == mState) return;
            mState = state;
            for (NetStateListener l : mListeners) {
                l.onStateChange(state);
            }
        }
    };

    public NetHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static boolean isWifiConnected(Context context) {
        return getState(context) == STATE_WIFI;
    }

    private static int getState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return STATE_NONE;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? STATE_WIFI : STATE_MOBILE;
    }

    public int isConnected() {
        return getState(mContext);
    }

    public void addNetStateListener(NetStateListener listener) {
        mListeners.add(listener);
    }

    public void removeNetStateListener(NetStateListener listener) {
        mListeners.remove(listener);
    }

    // The connectivity broadcast is sticky: registering delivers it at once, so the first resume
    // reports the current state and a later one any change made while paused.
    public void resume() {
        if (mRegistered) return;
        mRegistered = true;
        mContext.registerReceiver(mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void pause() {
        if (!mRegistered) return;
        mRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }
}
