/*
 * Owns the map engine object. onCreate builds the BMapManager once, and init initialises it with a
 * listener only when the network flag is set. A success is cached in mIsInit, so later init calls
 * return true at once. onStart, onStop and onDestroy forward to the engine, and onDestroy also
 * drops it. The listener only logs network and permission results.
 */
package com.oppo.gallery3d.map;

import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;

public class MapManager {
	private static final String TAG = "MapManager";
	private BMapManager mBMapManager;
	private final Context mContext;
	private boolean mIsInit = false;
	
	public MapManager(Context context) {
		Debugger.i(TAG, "MapManager");
		mContext = context;
	}

	public void onCreate(){
		initEngineManager(mContext);
	}

	public void onStart() {
			mBMapManager.start();
	}

	public void onStop() {
		mBMapManager.stop();
	}

	public void onDestroy() {		
			mBMapManager.destroy();
			mBMapManager = null;	
	}

	public BMapManager getBMapManager() {
		return mBMapManager;
	}

	private void initEngineManager(Context context) {
		// The engine is created at most once. If construction throws, the exception is swallowed
		// and the field stays null.
		if (mBMapManager == null) {
			try {
				mBMapManager = new BMapManager(context);
			} catch(Exception e) {
				
			}
		}
	}

	public boolean init() {
		Debugger.i(TAG, "init, GalleryUtils.mNetworkEnable = " + GalleryUtils.mNetworkEnable + 
				"\\mIsInit = " + mIsInit );
 		// onCreate must have run first. Init returns false when the network flag is off, and the
 		// cached true after the first success.
 		if (GalleryUtils.mNetworkEnable && !mIsInit) {
			if (!mBMapManager.init(new MyGeneralListener())) {
				Debugger.w(TAG, "init, BMapManager init error!");
			} else {
				mIsInit = true;
			}
		}
		return mIsInit;
	}
	

	private class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Debugger.d(TAG, "onGetNetworkState: iError=" + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			// A non-zero code means the map key was rejected.
			if (iError !=  0) {
				Log.w(TAG, "onGetPermissionState: baidu_key error, iError is "
						+ iError);
			} else {
				Log.i(TAG, "onGetPermissionState: baidu_key success");
			}
		}
	}
}
