package com.oppo.gallery3d.app;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.oppo.gallery3d.R;

import java.io.ByteArrayOutputStream;

// The launcher: shows the photo timeline. It also answers a view of the whole image collection
// (the dream's slideshow request) with the same page, and the photo map's cluster with its album page.
public class Gallery extends AbstractGalleryActivity {
    private static final String TAG = "Gallery";
    // The photo map's request to show the photos of a cluster (a MapAlbum) in an album page.
    private static final String ACTION_VIEW_MAP_ALBUM = "com.oppo.gallery3d.viewmapalbum";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initTab();
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else if (ACTION_VIEW_MAP_ALBUM.equals(getIntent().getAction())) {
            getStateManager().startState(AlbumPage.class, getIntent().getExtras());
        } else {
            Bundle data = new Bundle();
            data.putString("media-path", "/local/days");
            getStateManager().startState(TimerShaftPage.class, data);
        }
    }

    // The bitmap as JPEG bytes.
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
