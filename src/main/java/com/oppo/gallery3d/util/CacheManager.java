package com.oppo.gallery3d.util;

import android.content.Context;
import android.util.Log;

import com.oppo.gallery3d.common.BlobCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

// Hands out one BlobCache per file name, kept in the app's cache folder.
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final HashMap<String, BlobCache> sCacheMap = new HashMap<String, BlobCache>();

    // Returns null if the cache files cannot be opened.
    public static BlobCache getCache(Context context, String filename,
            int maxEntries, int maxBytes, int version) {
        synchronized (sCacheMap) {
            BlobCache cache = sCacheMap.get(filename);
            if (cache == null) {
                String path = new File(context.getCacheDir(), filename).getAbsolutePath();
                try {
                    cache = new BlobCache(path, maxEntries, maxBytes, version);
                    sCacheMap.put(filename, cache);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot instantiate cache!", e);
                }
            }
            return cache;
        }
    }
}
