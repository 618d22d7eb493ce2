package com.oppo.gallery3d.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.oppo.cloud.CloudManager;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.ImageCacheService;
import com.oppo.gallery3d.map.Geocoder;
import com.oppo.gallery3d.map.MapManager;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.ThreadPool;

// The services shared by the whole process; the Application implements it.
public interface GalleryApp {
    public DataManager getDataManager();

    public ImageCacheService getImageCacheService();

    public CloudManager getCloudManager();

    // The thumbnails of cloud pictures, kept apart from those of local files.
    public ImageCacheService getCloudImageCacheService();

    public ThreadPool getThreadPool();

    public NetHelper getNetHelper();

    public MapManager getMapManager();

    public Geocoder getGeocoder();

    public Context getAndroidContext();

    public ContentResolver getContentResolver();

    public Looper getMainLooper();

    public Resources getResources();
}
