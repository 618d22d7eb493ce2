package com.oppo.gallery3d.app;

import android.app.Application;
import android.content.Context;

import com.oppo.gallery3d.data.Blacklist;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.ImageCacheService;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.ThreadPool;

// The Application: owns the process-wide services, each made on first use.
public class GalleryAppImpl extends Application implements GalleryApp {
    private static final String TAG = "GalleryAppImpl";

    // The running application, for code that has no context of its own.
    public static Context mContext;

    private DataManager mDataManager;
    private ImageCacheService mImageCacheService;
    private ThreadPool mThreadPool;
    private NetHelper mNetHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The forced hidden folders must be in place before the first album is listed.
        Blacklist.initializeBlacklist(this);
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    @Override
    public synchronized ImageCacheService getImageCacheService() {
        if (mImageCacheService == null) {
            mImageCacheService = new ImageCacheService(getAndroidContext());
        }
        return mImageCacheService;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public synchronized NetHelper getNetHelper() {
        if (mNetHelper == null) {
            mNetHelper = new NetHelper(this);
        }
        return mNetHelper;
    }
}
