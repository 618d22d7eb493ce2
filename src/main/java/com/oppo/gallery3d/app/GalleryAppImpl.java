package com.oppo.gallery3d.app;

import android.app.Application;
import android.content.Context;

import com.nearme.cs.CloudServiceHelper;
import com.oppo.cloud.CloudManager;

import com.oppo.gallery3d.data.Blacklist;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.ImageCacheService;
import com.oppo.gallery3d.map.Geocoder;
import com.oppo.gallery3d.map.MapManager;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.ThreadPool;

// The Application: owns the process-wide services, each made on first use.
public class GalleryAppImpl extends Application implements GalleryApp {
    private static final String TAG = "GalleryAppImpl";

    private static final String CLOUD_IMAGE_CACHE_FILE = "cloudimgcache";

    // The running application, for code that has no context of its own.
    public static Context mContext;

    private DataManager mDataManager;
    private ImageCacheService mImageCacheService;
    private ImageCacheService mCloudImageCacheService;
    private CloudManager mCloudManager;
    private ThreadPool mThreadPool;
    private NetHelper mNetHelper;
    private MapManager mMapManager;
    private Geocoder mGeocoder;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The cloud calls read the account token through this context.
        CloudServiceHelper.setContext(this);
        // The forced hidden folders must be in place before the first album is listed.
        Blacklist.initializeBlacklist(this);
        // The network-use prompt's saved "use the network" answer holds from the start.
        GalleryUtils.mNetworkEnable = GalleryUtils.getBooleanPref(this, "use_network_remind", false);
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
    public synchronized CloudManager getCloudManager() {
        if (mCloudManager == null) {
            mCloudManager = new CloudManager(this);
        }
        return mCloudManager;
    }

    @Override
    public synchronized ImageCacheService getCloudImageCacheService() {
        if (mCloudImageCacheService == null) {
            mCloudImageCacheService = new ImageCacheService(getAndroidContext(),
                    CLOUD_IMAGE_CACHE_FILE);
        }
        return mCloudImageCacheService;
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

    @Override
    public synchronized MapManager getMapManager() {
        if (mMapManager == null) {
            mMapManager = new MapManager(this);
            mMapManager.onCreate();
        }
        return mMapManager;
    }

    // The Geocoder's constructor initialises the map engine, so the MapManager comes first.
    @Override
    public synchronized Geocoder getGeocoder() {
        if (mGeocoder == null) {
            getMapManager();
            mGeocoder = new Geocoder(this);
        }
        return mGeocoder;
    }
}
