package com.oppo.gallery3d.data;

import android.content.Context;
import android.util.Log;

import com.oppo.gallery3d.common.BlobCache;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.BytesBufferPool.BytesBuffer;
import com.oppo.gallery3d.util.CacheManager;
import com.oppo.gallery3d.util.GalleryUtils;

import java.io.IOException;

// Encoded thumbnails on disk, by item path, thumbnail type and the file's modification time,
// so that a changed file misses its old thumbnails.
public class ImageCacheService {
    private static final String TAG = "ImageCacheService";

    private static final String IMAGE_CACHE_FILE = "imgcache";
    private static final int IMAGE_CACHE_MAX_ENTRIES = 5000;
    private static final int IMAGE_CACHE_MAX_BYTES = 200 * 1024 * 1024;
    private static final int IMAGE_CACHE_VERSION = 1;

    // Null when the cache files cannot be opened: then nothing is found and nothing is kept.
    private final BlobCache mCache;

    public ImageCacheService(Context context) {
        this(context, IMAGE_CACHE_FILE);
    }

    // A cache of its own in the named cache files.
    public ImageCacheService(Context context, String fileName) {
        mCache = CacheManager.getCache(context, fileName,
                IMAGE_CACHE_MAX_ENTRIES, IMAGE_CACHE_MAX_BYTES, IMAGE_CACHE_VERSION);
    }

    // On a hit, the encoded image is buffer.data[buffer.offset, buffer.offset + buffer.length),
    // with offset 0.
    public boolean getImageData(Path path, int type, long timeModified, BytesBuffer buffer) {
        if (mCache == null) return false;
        byte[] key = makeKey(path, type, timeModified);
        byte[] value;
        try {
            value = mCache.lookup(Utils.crc64Long(key));
        } catch (IOException e) {
            Log.w(TAG, "cache lookup fail: " + path, e);
            return false;
        }
        // Each entry starts with its full key, which tells a crc64 collision from a hit.
        if (value == null || !isSameKey(key, value)) return false;
        // Copied to offset 0, into the buffer's own array when it is large enough.
        int length = value.length - key.length;
        if (buffer.data.length < length) buffer.data = new byte[length];
        System.arraycopy(value, key.length, buffer.data, 0, length);
        buffer.offset = 0;
        buffer.length = length;
        return true;
    }

    public void putImageData(Path path, int type, long timeModified, byte[] value) {
        if (mCache == null) return;
        byte[] key = makeKey(path, type, timeModified);
        byte[] entry = new byte[key.length + value.length];
        System.arraycopy(key, 0, entry, 0, key.length);
        System.arraycopy(value, 0, entry, key.length, value.length);
        try {
            mCache.insert(Utils.crc64Long(key), entry);
        } catch (IOException e) {
            Log.w(TAG, "cache insert fail: " + path, e);
        }
    }

    private static byte[] makeKey(Path path, int type, long timeModified) {
        return GalleryUtils.getBytes(path.toString() + "+" + type + "+" + timeModified);
    }

    private static boolean isSameKey(byte[] key, byte[] value) {
        if (value.length < key.length) return false;
        for (int i = 0; i < key.length; i++) {
            if (key[i] != value[i]) return false;
        }
        return true;
    }
}
