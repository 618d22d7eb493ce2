/*
 * An album that behaves as LocalAlbum, except that getFilterUri adds the query parameter
 * is_hidden=0 to each URI it returns. Its name is either passed in or looked up from the bucket
 * id.
 */
package com.oppo.gallery3d.data;

import android.net.Uri;

import com.oppo.gallery3d.app.GalleryApp;

public class VisitorPublicLocalAlbum extends LocalAlbum{
    private static final String TAG = "VisitorPublicLocalAlbum";

    public VisitorPublicLocalAlbum(Path path, GalleryApp application, int bucketId,
            boolean isImage, String name) {
        super(path, application, bucketId, isImage, name);
    }

    public VisitorPublicLocalAlbum(Path path, GalleryApp application, int bucketId,
            boolean isImage) {
        // Fetches the bucket name through the content resolver before delegating to the full
        // constructor.
        this(path, application, bucketId, isImage, LocalAlbumSet.getBucketName(application
                .getContentResolver(), bucketId));
    }

    @Override
    protected Uri getFilterUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("is_hidden", "0").build();
    }
}
