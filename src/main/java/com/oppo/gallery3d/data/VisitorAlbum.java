/*
 * Counts and pages through the images of the Files table, using MixAlbum's images-only clause to
 * leave out hidden folders and a query parameter on the URI to leave out items marked hidden. Like
 * MixAlbum it caches only the count, and reload() rebuilds the clause and takes a new version when
 * the notifier reports a change to the image store or the hidden-folder list.
 */
package com.oppo.gallery3d.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.provider.AlbumsProvider;

import java.util.ArrayList;

// What a visitor may see: the photos outside the hidden folders that are not marked hidden
// (the media store's is_hidden), newest first.
public class VisitorAlbum extends MediaSet {
    private static final String TAG = "VisitorAlbum";

    public static final Path PATH = Path.fromString("/local/visitor");

    private static final int INVALID_COUNT = -1;
    /**
     * The filter rides on the URI rather than in mWhereClause, so both the item and the count
     * queries carry it.
     */
    private static final Uri BASE_URI = LocalAlbum.FILES_URI.buildUpon()
            .appendQueryParameter("is_hidden", "0").build();
    /**
     * Videos are not watched, since this album holds images only.
     */
    private static final Uri[] mWatchUris = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            AlbumsProvider.HIDE_DIRS_URI
    };

    private final GalleryApp mApplication;
    private final ChangeNotifier mNotifier;
    private final String mName;
    private String mWhereClause;
    private int mCachedCount = INVALID_COUNT;

    public VisitorAlbum(GalleryApp application) {
        super(PATH, nextVersionNumber());
        mApplication = application;
        mName = application.getResources().getString(R.string.visitor_image);
        mNotifier = new ChangeNotifier(this, mWatchUris, application);
        // true asks for images only.
        mWhereClause = MixAlbum.getWhereClause(application, true);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return LocalAlbum.queryItems(mApplication, BASE_URI, mWhereClause, null, start, count);
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == INVALID_COUNT) {
            mCachedCount = LocalAlbum.queryCount(mApplication, BASE_URI, mWhereClause, null);
        }
        return mCachedCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        if (mNotifier.isDirty()) {
            mWhereClause = MixAlbum.getWhereClause(mApplication, true);
            // The version and cached count are reset here directly, since this class has no
            // updateVersion().
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }
}
