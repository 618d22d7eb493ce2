package com.oppo.gallery3d.app;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.oppo.gallery3d.R;

import java.io.ByteArrayOutputStream;

// The launcher: shows the photo timeline. It also answers a view of the whole image collection
// (the dream's slideshow request) with the same page, and the choice of the cloud album an upload
// goes to: the cloud page, which asks to sign in first, then the cloud albums to pick from.
public class Gallery extends AbstractGalleryActivity {
    private static final String TAG = "Gallery";
    public static final String ACTION_UPLOAD = "com.oppo.gallery3d.upload";
    public static final String ACTION_CHOOSE_UPLOAD_TARGET_ALBUM = "com.oppo.gallery3d.chooseuploadtargetalbum";
    public static final String KEY_CHOOSE_UPLOAD_TARGET_ALBUM = "choose-upload-target-album";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        String action = getIntent().getAction();
        boolean upload = ACTION_UPLOAD.equals(action) || ACTION_CHOOSE_UPLOAD_TARGET_ALBUM.equals(action);
        if (!upload) initTab();
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else if (upload) {
            Bundle data = new Bundle();
            data.putInt(OppoLoginPage.LOGIN_REQUEST, OppoLoginPage.REQUEST_UPLOAD);
            data.putBoolean(KEY_CHOOSE_UPLOAD_TARGET_ALBUM,
                    getIntent().getBooleanExtra(KEY_CHOOSE_UPLOAD_TARGET_ALBUM, false));
            getStateManager().startState(OppoLoginPage.class, data);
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
