package com.oppo.gallery3d.data;

import android.net.Uri;

import com.oppo.gallery3d.app.GalleryApp;

import java.util.concurrent.atomic.AtomicBoolean;

// Watches content URIs for a media set. A change marks the set dirty and tells its listeners;
// isDirty() reports and clears the mark. A new notifier starts dirty, so the first reload loads.
public class ChangeNotifier {
    private final MediaSet mMediaSet;
    private final AtomicBoolean mContentDirty = new AtomicBoolean(true);

    public ChangeNotifier(MediaSet set, Uri uri, GalleryApp application) {
        mMediaSet = set;
        application.getDataManager().registerChangeNotifier(uri, this);
    }

    public ChangeNotifier(MediaSet set, Uri[] uris, GalleryApp application) {
        mMediaSet = set;
        for (Uri uri : uris) {
            application.getDataManager().registerChangeNotifier(uri, this);
        }
    }

    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    // Acts as if the watched content had changed.
    public void fakeChange() {
        onChange(false);
    }

    // The set is told only when it was clean, so a burst of changes before the next reload
    // notifies once.
    void onChange(boolean selfChange) {
        if (mContentDirty.compareAndSet(false, true)) {
            mMediaSet.notifyContentChanged();
        }
    }
}
