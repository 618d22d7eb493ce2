/*
 * An album set whose getTypeFromPath returns type 2 for any path. It builds
 * VisitorPublicLocalAlbum children and adds is_hidden=0 to URIs given to getFilterUri.
 */
package com.oppo.gallery3d.data;

import android.net.Uri;

import com.oppo.gallery3d.app.GalleryApp;

public class VisitorPublicLocalAlbumSet extends LocalAlbumSet {
    
    private static final String TAG = "VisitorPublicLocalAlbumSet";
    public static final Path PATH_VISITOR_IMAGE = Path.fromString("/local/visitorPublic/image");
    @Override
    protected int getTypeFromPath(Path path) {
        return 2;
    }

    public VisitorPublicLocalAlbumSet(Path path, GalleryApp application) {
        super(path, application);
    }

    @Override
    protected Uri getFilterUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("is_hidden", "0").build();
    }
    @Override
    protected MediaSet getLocalAlbum(DataManager dataManager, int type, Path parent, int id, String name) {
        // Lookup and creation run under DataManager.LOCK, and a cached object from peekMediaObject
        // is reused.
        synchronized (DataManager.LOCK) {
            Path path = parent.getChild(id);
            MediaObject object = dataManager.peekMediaObject(path);
            if (object != null) return (MediaSet) object;
            switch (type) {
                case 2:
                    return new VisitorPublicLocalAlbum(path, mApplication, id, true, name);
                default:
                    // Any type but 2 is rejected, with the type as the message.
                    throw new IllegalArgumentException(String.valueOf(type));
            }
        }
    } 
}
