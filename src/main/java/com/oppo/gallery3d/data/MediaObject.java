package com.oppo.gallery3d.data;

import android.net.Uri;

// Base of every media set and item. Creating one registers it with its path, so that
// DataManager.peekMediaObject(path) finds it while it is alive.
public abstract class MediaObject {
    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;

    // Operations, as the option menus read them (OppoMenuHelper).
    public static final int SUPPORT_SETAS = 32;
    public static final int SUPPORT_INFO = 1024;
    public static final int SUPPORT_SAVE = 524288;

    private static long sVersionSerial = 0;

    protected long mDataVersion;
    protected final Path mPath;

    public MediaObject(Path path, long version) {
        path.setObject(this);
        mPath = path;
        mDataVersion = version;
    }

    public Path getPath() {
        return mPath;
    }

    // A bit mask of the operations the object allows; none by default.
    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
        throw new UnsupportedOperationException();
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }

    public int getMediaType() {
        return MEDIA_TYPE_UNKNOWN;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    // Each call returns a larger number, so a changed object never reuses an old version.
    public static synchronized long nextVersionNumber() {
        return ++sVersionSerial;
    }
}
