/*
 * Turns the media store's folders into child albums and refreshes them in the background. When the
 * ChangeNotifier reports a change, reload() cancels any running load and submits an AlbumsLoader
 * to the thread pool. onFutureDone keeps the finished list in mLoadBuffer and posts
 * notifyContentChanged to the main thread. The next reload() then moves the buffer into mAlbums,
 * reloads each child and takes a new data version. Children are made or reused through
 * getLocalAlbum, so a folder whose album the DataManager still holds gets that same object back.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

// The albums of the media store, one per folder, the folder with the newest item first:
// "/local/image", "/local/video" and "/local/all" leave out the folders in AlbumsProvider's
// hidedirs table; PATH_HIDE_IMAGE, the set the folders are shown or hidden in, lists every image
// folder, the hidden ones too. The list is loaded in the
// background; reload() takes it in when it is ready.
public class LocalAlbumSet extends MediaSet implements FutureListener<ArrayList<MediaSet>> {
    private static final String TAG = "LocalAlbumSet";

    public static final Path PATH_IMAGE = Path.fromString("/local/image");
    public static final Path PATH_VIDEO = Path.fromString("/local/video");
    public static final Path PATH_HIDE_IMAGE = Path.fromString("/local/hide/image");

    /**
     * Both media flags together; getTypeFromPath returns it for an "all" path, and getLocalAlbum
     * builds a merged album for it.
     */
    private static final int MEDIA_TYPE_ALL = MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO;

    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    private static final String[] PROJECTION_BUCKET = {"bucket_id", "bucket_display_name"};
    /**
     * Handed to the ChangeNotifier, whose isDirty() decides in reload() whether a new load starts.
     */
    private static final Uri[] mWatchUris = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            AlbumsProvider.HIDE_DIRS_URI
    };

    protected final GalleryApp mApplication;
    private final int mType;
    private final Handler mHandler;
    private final ChangeNotifier mNotifier;
    private final String mName;
    /**
     * What getSubMediaSet and getSubMediaSetCount serve; only reload() replaces it, as a whole,
     * and it is never edited in place.
     */
    private ArrayList<MediaSet> mAlbums = new ArrayList<MediaSet>();
    /**
     * A finished load that reload() has not taken in yet; onFutureDone sets it and reload() clears
     * it.
     */
    private ArrayList<MediaSet> mLoadBuffer;
    /**
     * The latest submitted load; onFutureDone drops any result whose future is not this one.
     */
    private Future<ArrayList<MediaSet>> mLoadTask;
    /**
     * True from the submission of a load until the latest one completes.
     */
    private boolean mIsLoading;

    public LocalAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        // Bound to the main looper, so that onFutureDone, which runs on whatever thread completes
        // the future, can post the change notification there.
        mHandler = new Handler(application.getMainLooper());
        // Throws IllegalArgumentException for an unknown suffix; PATH_HIDE_IMAGE ends in "image",
        // so the hide set lists image folders.
        mType = getTypeFromPath(path);
        mNotifier = new ChangeNotifier(this, mWatchUris, application);
        mName = application.getResources().getString(R.string.local_albums);
    }

    // MEDIA_TYPE_IMAGE, MEDIA_TYPE_VIDEO or both, after the last segment of the path.
    protected int getTypeFromPath(Path path) {
        String type = path.getSuffix();
        if ("image".equals(type)) return MEDIA_TYPE_IMAGE;
        if ("video".equals(type)) return MEDIA_TYPE_VIDEO;
        if ("all".equals(type)) return MEDIA_TYPE_ALL;
        throw new IllegalArgumentException(path.toString());
    }

    // The URI the folders are listed from; subclasses narrow it with query parameters.
    protected Uri getFilterUri(Uri uri) {
        return uri;
    }

    // The live album of the folder under parent, or a new one.
    protected MediaSet getLocalAlbum(DataManager manager, int type, Path parent, int id,
            String name) {
        // The lock spans both the lookup and the creation, so two threads asking for the same path
        // cannot both build an album; the recursive calls for MEDIA_TYPE_ALL take the lock again,
        // which Java's reentrant monitors allow.
        synchronized (DataManager.LOCK) {
            // The child path is the parent plus the bucket id; for example, bucket 12345 under
            // PATH_IMAGE gives "/local/image/12345".
            Path path = parent.getChild(id);
            MediaObject object = manager.peekMediaObject(path);
            // An existing album is returned as it is, and the name passed in is not applied to it.
            if (object != null) return (MediaSet) object;
            switch (type) {
                case MEDIA_TYPE_IMAGE:
                    return new LocalAlbum(path, mApplication, id, true, name);
                case MEDIA_TYPE_VIDEO:
                    return new LocalAlbum(path, mApplication, id, false, name);
                case MEDIA_TYPE_ALL:
                    Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                    // The merged album under mPath wraps the image album under PATH_IMAGE and the
                    // video album under PATH_VIDEO for the same bucket, reusing them when the
                    // DataManager still holds them.
                    return new LocalMergeAlbum(path, comp, new MediaSet[] {
                            getLocalAlbum(manager, MEDIA_TYPE_IMAGE, PATH_IMAGE, id, name),
                            getLocalAlbum(manager, MEDIA_TYPE_VIDEO, PATH_VIDEO, id, name)
                    }, id);
                default:
                    throw new IllegalArgumentException(String.valueOf(type));
            }
        }
    }

    // The folder name of the bucket, or "" when the media store holds nothing of it.
    public static String getBucketName(ContentResolver resolver, int bucketId) {
        // The "limit" parameter asks the provider for a single row, and the name comes from the
        // first row found.
        Uri uri = FILES_URI.buildUpon().appendQueryParameter("limit", "0,1").build();
        Cursor cursor = resolver.query(uri, new String[] {"bucket_display_name"},
                "bucket_id = ?", new String[] {String.valueOf(bucketId)}, null);
        // A failed query is logged and answered the same way as an empty one.
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return "";
        }
        try {
            return cursor.moveToNext() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * True when the hidedirs table has a row for the bucket; a failed query counts as not hidden.
     */
    public static boolean isHideDir(ContentResolver resolver, String bucketId) {
        Cursor cursor = resolver.query(AlbumsProvider.HIDE_DIRS_URI, new String[] {"_id"},
                "bucket_id = ?", new String[] {bucketId}, null);
        if (cursor == null) return false;
        try {
            return cursor.getCount() > 0;
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * The bucket ids in the hidedirs table; the set is empty when the query fails, and then no
     * folder is left out.
     */
    private HashSet<Integer> loadHideDirs() {
        HashSet<Integer> hideDirs = new HashSet<Integer>();
        Cursor cursor = mApplication.getContentResolver().query(AlbumsProvider.HIDE_DIRS_URI,
                new String[] {"bucket_id"}, null, null, null);
        if (cursor == null) return hideDirs;
        try {
            while (cursor.moveToNext()) {
                hideDirs.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return hideDirs;
    }

    /**
     * Runs on the thread pool through AlbumsLoader. Rows come newest first by datetaken, and only
     * the first row of each bucket is kept, so the LinkedHashMap orders folders by their newest
     * item: rows (A, 300), (B, 200), (A, 100) give A, then B.
     */
    private ArrayList<MediaSet> loadSubMediaSets() {
        String where;
        if (mType == MEDIA_TYPE_IMAGE) {
            where = "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mType == MEDIA_TYPE_VIDEO) {
            where = "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else {
            where = "media_type IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
        }
        // Compared by reference, so this is true only when mPath is the very object
        // PATH_HIDE_IMAGE; in that case hidden folders are listed too.
        boolean listHidden = mPath == PATH_HIDE_IMAGE;
        HashSet<Integer> hideDirs = loadHideDirs();
        LinkedHashMap<Integer, String> buckets = new LinkedHashMap<Integer, String>();
        Cursor cursor = mApplication.getContentResolver().query(getFilterUri(FILES_URI),
                PROJECTION_BUCKET, where, null, "datetaken DESC");
        // With no cursor, the map stays empty and the set gets no albums.
        if (cursor == null) {
            Log.w(TAG, "query fail: " + FILES_URI);
        } else {
            try {
                while (cursor.moveToNext()) {
                    int bucketId = cursor.getInt(0);
                    // A bucket enters once, under the name from its newest row, and hidden buckets
                    // enter only when listHidden is true.
                    if (!buckets.containsKey(bucketId)
                            && (listHidden || !hideDirs.contains(bucketId))) {
                        buckets.put(bucketId, cursor.getString(1));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // A folder shown there is an ordinary image album.
        Path parent = listHidden ? PATH_IMAGE : mPath;
        DataManager dataManager = mApplication.getDataManager();
        ArrayList<MediaSet> albums = new ArrayList<MediaSet>();
        // Going through getLocalAlbum lets albums the DataManager already holds be reused instead
        // of rebuilt.
        for (Map.Entry<Integer, String> bucket : buckets.entrySet()) {
            albums.add(getLocalAlbum(dataManager, mType, parent, bucket.getKey(),
                    bucket.getValue()));
        }
        return albums;
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        return mAlbums.get(index);
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public synchronized boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public synchronized long reload() {
        // A dirty notifier starts a fresh load and cancels the running one; if that old load still
        // finishes, onFutureDone ignores it because mLoadTask no longer points to it.
        if (mNotifier.isDirty()) {
            if (mLoadTask != null) mLoadTask.cancel();
            mIsLoading = true;
            mLoadTask = mApplication.getThreadPool().submit(new AlbumsLoader(), this);
        }
        // A finished load is taken in once: the buffer is cleared, so later calls keep the same
        // list and version until another load completes.
        if (mLoadBuffer != null) {
            mAlbums = mLoadBuffer;
            mLoadBuffer = null;
            for (MediaSet album : mAlbums) {
                // Each child reloads so that its own items and version are current before callers
                // read them.
                album.reload();
            }
            // A new version tells callers that compare versions that the album list has changed.
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    @Override
    public synchronized void onFutureDone(Future<ArrayList<MediaSet>> future) {
        if (mLoadTask != future) return; // a newer load is running
        // The result is kept only in the buffer; mAlbums changes on the next reload(), not here,
        // so readers see the old list until then.
        mLoadBuffer = future.get();
        mIsLoading = false;
        // A null result becomes an empty list, so reload() still takes it in and empties the set.
        if (mLoadBuffer == null) mLoadBuffer = new ArrayList<MediaSet>();
        // The change is announced on the main thread, and the buffer waits for the next reload().
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyContentChanged();
            }
        });
    }

    private class AlbumsLoader implements ThreadPool.Job<ArrayList<MediaSet>> {
        /**
         * The job context is not consulted while querying; if the load is no longer mLoadTask when
         * it finishes, onFutureDone drops its result.
         */
        @Override
        public ArrayList<MediaSet> run(ThreadPool.JobContext jc) {
            return loadSubMediaSets();
        }
    }
}
