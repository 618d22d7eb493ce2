package com.oppo.gallery3d.app;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.oppo.gallery3d.R;

import java.io.ByteArrayOutputStream;

// The launcher: shows the photo timeline. It also answers a view of the whole image collection
// (the dream's slideshow request) with the same page, and the add-tag action with a photo picker.
public class Gallery extends AbstractGalleryActivity {
    private static final String TAG = "Gallery";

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
