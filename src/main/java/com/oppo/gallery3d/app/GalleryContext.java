/*
 * The minimum that data code needs from its host: a Context, the data manager, resources and the
 * main looper.
 */
package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.oppo.gallery3d.data.DataManager;

public interface GalleryContext {
    public Context getAndroidContext();

    public DataManager getDataManager();

    public Resources getResources();

    public Looper getMainLooper();
}
