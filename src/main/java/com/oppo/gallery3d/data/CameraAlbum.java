/*
 * A leaf MediaSet whose items come from one MediaStore files query over the camera folders.
 * updateFolders builds that query from the bucket ids of each camera folder under each card root
 * found. getMediaItem and getMediaItemCount both run the same clause through LocalAlbum, and the
 * count is cached. A ChangeNotifier watches the external image and video URIs; when reload finds
 * it dirty, it rebuilds the clause, takes a new data version and drops the cached count.
 */
package com.oppo.gallery3d.data;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.GalleryUtils;

import java.util.ArrayList;

// The photos and videos of the camera folders (R.array.camera_folders, under the internal and
// the external sd card), newest first.
public class CameraAlbum extends MediaSet {
    private static final String TAG = "CameraAlbum";

    public static final Path PATH = Path.fromString("/local/camera");

    /**
     * Marks the cached count as not yet queried, since a real count is never negative.
     */
    private static final int INVALID_COUNT = -1;

    private final GalleryApp mApplication;
    /**
     * Watches both the image and the video URIs, because the album holds both kinds of media.
     */
    private final ChangeNotifier mNotifier;
    private final String mName;
    private String mWhereClause;
    private String[] mWhereArgs;
    private int mCachedCount = INVALID_COUNT;

    public CameraAlbum(GalleryApp application) {
        super(PATH, nextVersionNumber());
        mApplication = application;
        mName = application.getResources().getString(R.string.camera_image_folder);
        mNotifier = new ChangeNotifier(this, new Uri[] {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}, application);
        // The clause must exist before any query, so it is built in the constructor.
        updateFolders();
    }

    // The camera folders of the cards mounted now.
    private void updateFolders() {
        Context context = mApplication.getAndroidContext();
        String[] folders = mApplication.getResources().getStringArray(R.array.camera_folders);
        ArrayList<String> buckets = new ArrayList<String>();
        for (String root : new String[] {OppoEnvironment.getInternalSdcard(context),
                OppoEnvironment.getExternalSdcard(context)}) {
            // A card root that is not available adds no buckets.
            if (root == null) continue;
            for (String folder : folders) {
                // Bucket ids are passed as string selection arguments, one per card root and
                // folder; for example, two folders on both cards give four.
                buckets.add(String.valueOf(GalleryUtils.getBucketId(root + folder)));
            }
        }
        StringBuilder where = new StringBuilder(FileColumns.MEDIA_TYPE + " IN ("
                + FileColumns.MEDIA_TYPE_IMAGE + "," + FileColumns.MEDIA_TYPE_VIDEO
                + ") AND bucket_id IN (");
        // One placeholder per bucket, so the clause always matches the length of mWhereArgs; four
        // buckets give "bucket_id IN (?,?,?,?)".
        for (int i = 0; i < buckets.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        mWhereClause = where.append(')').toString();
        mWhereArgs = buckets.toArray(new String[buckets.size()]);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Uses the same clause and arguments as the count, so items and count describe the same
        // rows.
        return LocalAlbum.queryItems(mApplication, LocalAlbum.FILES_URI, mWhereClause,
                mWhereArgs, start, count);
    }

    @Override
    public int getMediaItemCount() {
        // Queried at most once per data version; reload resets the cache when the media changes.
        if (mCachedCount == INVALID_COUNT) {
            mCachedCount = LocalAlbum.queryCount(mApplication, LocalAlbum.FILES_URI,
                    mWhereClause, mWhereArgs);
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
            // The folders are rebuilt because the set of available cards may differ from when the
            // clause was last made.
            updateFolders();
            mDataVersion = nextVersionNumber();
            // Forces the next getMediaItemCount to query again under the new clause.
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        // The album holds media items directly and has no sub-albums.
        return true;
    }
}
