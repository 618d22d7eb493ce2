package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.oppo.gallery3d.data.MediaItem;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The photo page on one photo of the media store, opened by the camera's review intent. */
public class Viewer {
    public final Timeline timeline;
    public final AbstractGalleryActivity gallery;

    public Viewer(Context context, File photo) throws Exception {
        timeline = new Timeline(context, new Intent("com.oppo.gallery3d.action.review")
                .setDataAndType(uri(context, photo), "image/jpeg").setClass(context, Gallery.class));
        gallery = timeline.gallery;
    }

    public static Uri uri(Context context, File photo) {
        Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {photo.getPath()}, null);
        cursor.moveToFirst();
        Uri uri = Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(cursor.getString(0)).build();
        cursor.close();
        return uri;
    }

    public MediaItem item() throws Exception {
        return PhotoPageTest.model(timeline).getMediaItem();
    }

    public void press(int menuItem) throws Exception {
        timeline.pressMenu(menuItem);
    }

    /** Lets the worker threads and the main looper run until the condition holds (3 s at most), then once more. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }
}
