package com.oppo.gallery3d.data;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.oppo.cloud.CloudSource;
import com.oppo.gallery3d.app.GalleryApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

// Turns paths into media objects. A path whose object is still alive gives that same object;
// otherwise the source named by the path's prefix builds a new one. It also forwards resume and
// pause to the sources, and shares one content observer per URI among all ChangeNotifiers.
public class DataManager {
    private static final String TAG = "DataManager";

    // Held while media objects are looked up or created.
    public static final Object LOCK = new Object();

    // Type codes for getTopSetPath.
    public static final int INCLUDE_LOCAL_IMAGE_ONLY = 5;
    public static final int INCLUDE_LOCAL_VIDEO_ONLY = 6;
    public static final int INCLUDE_LOCAL_ALL_ONLY = 7;

    private static final String TOP_LOCAL_IMAGE_SET_PATH = "/local/image";
    private static final String TOP_LOCAL_VIDEO_SET_PATH = "/local/video";
    private static final String TOP_LOCAL_SET_PATH = "/local/all";

    // Newest first.
    public static final Comparator<MediaItem> sDateTakenComparator = new DateTakenComparator();

    private static class DateTakenComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            return Long.compare(item2.getDateInMs(), item1.getDateInMs());
        }
    }

    private final GalleryApp mApplication;
    private final Handler mDefaultMainHandler;
    private final HashMap<String, MediaSource> mSourceMap = new LinkedHashMap<String, MediaSource>();
    private final HashMap<Uri, NotifyBroadcaster> mNotifierMap = new HashMap<Uri, NotifyBroadcaster>();
    private int mActiveCount = 0;

    public DataManager(GalleryApp application) {
        mApplication = application;
        mDefaultMainHandler = new Handler(application.getMainLooper());
    }

    // Called once, after the DataManager is reachable through the GalleryApp.
    public synchronized void initializeSourceMap() {
        if (!mSourceMap.isEmpty()) return;
        addSource(new LocalSource(mApplication));
        addSource(new CloudSource(mApplication));
        // asked last for a URI: it takes any image
        addSource(new UriSource(mApplication));
        if (mActiveCount > 0) {
            for (MediaSource source : mSourceMap.values()) {
                source.resume();
            }
        }
    }

    private void addSource(MediaSource source) {
        mSourceMap.put(source.getPrefix(), source);
    }

    public String getTopSetPath(int typeBits) {
        switch (typeBits) {
            case INCLUDE_LOCAL_IMAGE_ONLY: return TOP_LOCAL_IMAGE_SET_PATH;
            case INCLUDE_LOCAL_VIDEO_ONLY: return TOP_LOCAL_VIDEO_SET_PATH;
            case INCLUDE_LOCAL_ALL_ONLY: return TOP_LOCAL_SET_PATH;
            default: throw new IllegalArgumentException();
        }
    }

    // The live object of the path, or null; never creates one.
    public MediaObject peekMediaObject(Path path) {
        return path.getObject();
    }

    // The object of the path, created by its source if needed; null if that fails.
    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            MediaObject obj = path.getObject();
            if (obj != null) return obj;

            MediaSource source = mSourceMap.get(path.getPrefix());
            if (source == null) {
                Log.w(TAG, "cannot find media source for path: " + path);
                return null;
            }
            try {
                MediaObject object = source.createMediaObject(path);
                if (object == null) {
                    Log.w(TAG, "cannot create media object: " + path);
                }
                return object;
            } catch (RuntimeException e) {
                Log.w(TAG, "exception in creating media object: " + path, e);
                return null;
            }
        }
    }

    // The path of the item a URI names, from the first source that knows it; null if none does.
    public Path findPathByUri(Uri uri, String type) {
        for (MediaSource source : mSourceMap.values()) {
            Path path = source.findPathByUri(uri, type);
            if (path != null) return path;
        }
        return null;
    }

    public MediaSet getMediaSet(String s) {
        return (MediaSet) getMediaObject(Path.fromString(s));
    }

    public MediaSet getMediaSet(Path path) {
        return (MediaSet) getMediaObject(path);
    }

    // Sources are resumed on the first resume and paused on the matching last pause.
    public synchronized void resume() {
        if (++mActiveCount == 1) {
            for (MediaSource source : mSourceMap.values()) {
                source.resume();
            }
        }
    }

    public synchronized void pause() {
        if (--mActiveCount == 0) {
            for (MediaSource source : mSourceMap.values()) {
                source.pause();
            }
        }
    }

    // Changes of the URI (and its descendants) reach the notifier on the main thread while the
    // notifier is alive.
    public void registerChangeNotifier(Uri uri, ChangeNotifier notifier) {
        NotifyBroadcaster broadcaster;
        synchronized (mNotifierMap) {
            broadcaster = mNotifierMap.get(uri);
            if (broadcaster == null) {
                broadcaster = new NotifyBroadcaster(mDefaultMainHandler);
                mApplication.getContentResolver().registerContentObserver(uri, true, broadcaster);
                mNotifierMap.put(uri, broadcaster);
            }
        }
        broadcaster.registerNotifier(notifier);
    }

    // One observer per URI: registering one for every media set would keep every set alive
    // through the content resolver.
    private static class NotifyBroadcaster extends ContentObserver {
        private final WeakHashMap<ChangeNotifier, Object> mNotifiers =
                new WeakHashMap<ChangeNotifier, Object>();

        public NotifyBroadcaster(Handler handler) {
            super(handler);
        }

        public synchronized void registerNotifier(ChangeNotifier notifier) {
            mNotifiers.put(notifier, null);
        }

        @Override
        public void onChange(boolean selfChange) {
            ArrayList<ChangeNotifier> notifiers;
            synchronized (this) {
                notifiers = new ArrayList<ChangeNotifier>(mNotifiers.keySet());
            }
            for (ChangeNotifier notifier : notifiers) {
                notifier.onChange(selfChange);
            }
        }
    }
}
