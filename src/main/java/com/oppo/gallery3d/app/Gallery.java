package com.oppo.gallery3d.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

// The launcher: shows the photo timeline. It also answers a view of the whole image collection with
// the same page, or with a slideshow of its photos when asked (the dream), the add-tag action with a
// photo picker, a view of one image or the camera's review of a new photo with the photo page, the
// photo map's cluster with its album page, and the choice of the cloud album an upload goes to: the
// cloud page, which asks to sign in first, then the cloud albums to pick from.
public class Gallery extends AbstractGalleryActivity {
    private static final String TAG = "Gallery";
    private static final String ACTION_REVIEW = "com.oppo.gallery3d.action.review";
    // The photo map's request to show the photos of a cluster (a MapAlbum) in an album page.
    private static final String ACTION_VIEW_MAP_ALBUM = "com.oppo.gallery3d.viewmapalbum";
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
        } else if (TagAddPhotoPage.ACTION_ADD_TAG.equals(getIntent().getAction())) {
            Bundle data = new Bundle();
            data.putLong(TagAddPhotoPage.KEY_TAG_FLAG, getIntent().getLongExtra("tagIndex", 0));
            getStateManager().startState(TagAddPhotoPage.class, data);
        } else if (ACTION_VIEW_MAP_ALBUM.equals(getIntent().getAction())) {
            getStateManager().startState(AlbumPage.class, getIntent().getExtras());
        } else if (upload) {
            Bundle data = new Bundle();
            data.putInt(OppoLoginPage.LOGIN_REQUEST, OppoLoginPage.REQUEST_UPLOAD);
            data.putBoolean(KEY_CHOOSE_UPLOAD_TARGET_ALBUM,
                    getIntent().getBooleanExtra(KEY_CHOOSE_UPLOAD_TARGET_ALBUM, false));
            getStateManager().startState(OppoLoginPage.class, data);
        } else if (!startSlideshow(getIntent()) && !startViewAction(getIntent())) {
            Bundle data = new Bundle();
            data.putString("media-path", "/local/days");
            getStateManager().startState(TimerShaftPage.class, data);
        }
    }

    // The action bar holds the menu of the page on top.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return getStateManager().createOptionsMenu(menu);
    }

    // The dream's VIEW with "slideshow": the timeline's photos full screen one after another, from the
    // newest.
    private boolean startSlideshow(Intent intent) {
        if (!intent.getBooleanExtra(PhotoPage.KEY_SLIDESHOW, false)) return false;
        MediaSet set = getDataManager().getMediaSet("/local/days");
        ArrayList<MediaItem> newest = set.getMediaItem(0, 1);
        if (newest.isEmpty()) return false;
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_SET_PATH, set.getPath().toString());
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, newest.get(0).getPath().toString());
        data.putBoolean(PhotoPage.KEY_SLIDESHOW, true);
        getStateManager().startState(PhotoPage.class, data);
        return true;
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
