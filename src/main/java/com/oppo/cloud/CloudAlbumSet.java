package com.oppo.cloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.nearme.cs.CloudServiceResponse.CSFileInfo;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.ChangeNotifier;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.provider.AlbumsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

// The cloud albums of the signed-in user, "/cloud": one per album on the server, the album with the
// newest picture first and empty albums last. A CloudAlbumsLoader lists them in the background, on
// the first reload and again after each change of AlbumsProvider.CLOUD_URI (an upload finished, a
// picture was deleted) or of the hidden cloud albums; reload() takes the new list in when it is
// ready. "/cloud" leaves out the albums the user hid; PATH_ALL, the show-or-hide page, lists them all.
public class CloudAlbumSet extends MediaSet implements CloudAlbumsLoader.Listener {
    private static final String TAG = "CloudAlbumSet";
    public static final Path PATH_ALL = Path.fromString("/cloud/all");

    // True from addSubMediaSet until reload() takes the added album in.
    public static boolean mAddSubMediaSet;

    private final GalleryApp mApplication;
    private final Handler mHandler;
    private final ChangeNotifier mNotifier;
    private final String mName;
    private ArrayList<CloudAlbum> mAlbums = new ArrayList<CloudAlbum>();
    private ArrayList<CloudAlbum> mLoadBuffer;
    private CloudAlbumsLoader mLoader;

    private final Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyContentChanged();
        }
    };

    private static final Comparator<CloudAlbum> sNewestFirst = new Comparator<CloudAlbum>() {
        @Override
        public int compare(CloudAlbum a, CloudAlbum b) {
            long ta = a.getItemInfos().isEmpty() ? Long.MIN_VALUE : a.getItemInfos().get(0).mTime;
            long tb = b.getItemInfos().isEmpty() ? Long.MIN_VALUE : b.getItemInfos().get(0).mTime;
            int result = Long.compare(tb, ta);
            return result != 0 ? result : a.getName().compareTo(b.getName());
        }
    };

    public CloudAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mHandler = new Handler(application.getMainLooper());
        mNotifier = new ChangeNotifier(this, new Uri[] {
                AlbumsProvider.CLOUD_URI, AlbumsProvider.CLOUD_HIDE_DIRS_URI}, application);
        mName = application.getResources().getString(R.string.cloud_albums);
    }

    // Adds an empty album for the remote folder "/apps/NearMe网盘/<album>", just made on the
    // server, unless the set holds it already.
    public synchronized void addSubMediaSet(String folder) {
        ArrayList<CloudAlbum> albums = new ArrayList<CloudAlbum>(
                mLoadBuffer != null ? mLoadBuffer : mAlbums);
        Path path = CloudAlbum.PATH.getChild(CloudAlbum.getBucketId(folder));
        for (CloudAlbum album : albums) {
            if (album.getPath() == path) return;
        }
        albums.add(new CloudAlbum(mApplication, folder, new LinkedList<CSFileInfo>()));
        mLoadBuffer = albums;
        mAddSubMediaSet = true;
        mHandler.post(mNotifyRunnable);
    }

    public static HashSet<Integer> getHiddenBucketIds(ContentResolver resolver) {
        HashSet<Integer> ids = new HashSet<Integer>();
        Cursor cursor = resolver.query(AlbumsProvider.CLOUD_HIDE_DIRS_URI,
                new String[] {"bucket_id"}, null, null, null);
        if (cursor == null) return ids;
        try {
            while (cursor.moveToNext()) ids.add(cursor.getInt(0));
        } finally {
            cursor.close();
        }
        return ids;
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
        return mLoader != null;
    }

    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            if (mLoader != null) mLoader.cancel();
            mLoader = new CloudAlbumsLoader(mApplication, this);
        }
        if (mLoadBuffer != null) {
            mAlbums = mLoadBuffer;
            mLoadBuffer = null;
            mAddSubMediaSet = false;
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    // Called on the loader's thread. A cancelled load (state false) keeps the albums shown.
    @Override
    public void loadComplete(CloudAlbumsLoader loader, boolean state,
            HashMap<String, LinkedList<CSFileInfo>> hashMap) {
        synchronized (this) {
            if (mLoader != loader) return; // a newer load is running
            mLoader = null;
            if (state) {
                ArrayList<CloudAlbum> albums = new ArrayList<CloudAlbum>();
                HashSet<Integer> hidden = mPath == PATH_ALL ? new HashSet<Integer>()
                        : getHiddenBucketIds(mApplication.getContentResolver());
                for (Map.Entry<String, LinkedList<CSFileInfo>> entry : hashMap.entrySet()) {
                    if (hidden.contains(CloudAlbum.getBucketId(entry.getKey()))) continue;
                    albums.add(new CloudAlbum(mApplication, entry.getKey(), entry.getValue()));
                }
                Collections.sort(albums, sNewestFirst);
                mLoadBuffer = albums;
            }
        }
        mHandler.post(mNotifyRunnable);
    }
}
