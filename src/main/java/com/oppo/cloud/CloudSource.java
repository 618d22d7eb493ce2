package com.oppo.cloud;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.MediaObject;
import com.oppo.gallery3d.data.MediaSource;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.data.PathMatcher;

// Makes the objects of the "cloud" path namespace that stand on their own: the album set "/cloud"
// and the cover drawn for an album still loading. The albums and their pictures exist only as the
// set lists them: CloudAlbumSet makes the albums, CloudAlbum the pictures.
public class CloudSource extends MediaSource {
    private static final int CLOUD_ALBUMSET = 0;
    private static final int CLOUD_DEFAULT_COVER = 1;

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher;

    public CloudSource(GalleryApp application) {
        super("cloud");
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/cloud", CLOUD_ALBUMSET);
        mMatcher.add(CloudAlbumSet.PATH_ALL.toString(), CLOUD_ALBUMSET);
        mMatcher.add(CloudDefaultCoverItem.PATH_STRING, CLOUD_DEFAULT_COVER);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case CLOUD_ALBUMSET:
                return new CloudAlbumSet(path, mApplication);
            case CLOUD_DEFAULT_COVER:
                return new CloudDefaultCoverItem(mApplication, path);
            default:
                throw new RuntimeException("bad path: " + path);
        }
    }
}
