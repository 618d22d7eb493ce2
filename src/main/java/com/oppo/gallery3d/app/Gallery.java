package com.oppo.gallery3d.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;

import java.io.ByteArrayOutputStream;

// The launcher: shows the photo timeline. It also answers a view of the whole image collection
// (the dream's slideshow request) with the same page, the add-tag action with a photo picker, and
// a view of one image or the camera's review of a new photo with the photo page.
public class Gallery extends AbstractGalleryActivity {
    private static final String TAG = "Gallery";
    private static final String ACTION_REVIEW = "com.oppo.gallery3d.action.review";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initTab();
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else if (TagAddPhotoPage.ACTION_ADD_TAG.equals(getIntent().getAction())) {
            Bundle data = new Bundle();
            data.putLong(TagAddPhotoPage.KEY_TAG_FLAG, getIntent().getLongExtra("tagIndex", 0));
            getStateManager().startState(TagAddPhotoPage.class, data);
        } else if (!startViewAction(getIntent())) {
            Bundle data = new Bundle();
            data.putString("media-path", "/local/days");
            getStateManager().startState(TimerShaftPage.class, data);
        }
    }

    // A VIEW of one image, or the camera's review of the photo it has just taken: the photo page
    // shows that image alone.
    private boolean startViewAction(Intent intent) {
        String action = intent.getAction();
        Uri uri = intent.getData();
        if (uri == null || !(Intent.ACTION_VIEW.equals(action)
                || ACTION_REVIEW.equalsIgnoreCase(action))) {
            return false;
        }
        Path path = getDataManager().findPathByUri(uri, intent.resolveType(this));
        if (path == null || !(getDataManager().getMediaObject(path) instanceof MediaItem)) {
            return false;
        }
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, path.toString());
        getStateManager().startState(PhotoPage.class, data);
        return true;
    }

    // The bitmap as JPEG bytes.
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
