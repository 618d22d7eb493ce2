package com.oppo.gallery3d.data;

import android.net.Uri;

import com.oppo.gallery3d.app.GalleryApp;

// The images that only a URI names, such as those other apps hand over to be viewed:
// "/uri/<encoded uri>/<encoded mime type>" is a UriImage.
class UriSource extends MediaSource {
    private static final String IMAGE_TYPE_PREFIX = "image/";

    private final GalleryApp mApplication;

    UriSource(GalleryApp application) {
        super("uri");
        mApplication = application;
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        String[] segment = path.split();
        if (segment.length != 3) throw new RuntimeException("bad path: " + path);
        return new UriImage(mApplication, path, Uri.parse(Uri.decode(segment[1])),
                Uri.decode(segment[2]));
    }

    // Any image URI; the type is asked of the URI's provider when the caller has none.
    @Override
    public Path findPathByUri(Uri uri, String type) {
        if (type == null || !type.startsWith(IMAGE_TYPE_PREFIX) || type.endsWith("*")) {
            type = mApplication.getContentResolver().getType(uri);
        }
        if (type == null || !type.startsWith(IMAGE_TYPE_PREFIX)) return null;
        return Path.fromString("/uri").getChild(Uri.encode(uri.toString())).getChild(Uri.encode(type));
    }
}
