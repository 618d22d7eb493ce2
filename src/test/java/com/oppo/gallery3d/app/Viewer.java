package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.widget.Button;

import com.oppo.gallery3d.data.MediaItem;
import com.oppo.widget.OppoOptionMenuBar;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The photo page on one photo of the media store, opened by the camera's review intent. */
public class Viewer {
    public final Timeline timeline;
    public final Gallery gallery;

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

    /** Presses the option menu bar's item of that title. */
    public static void press(OppoOptionMenuBar bar, String title) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button button = (Button) bar.getChildAt(i);
            if (button.getText().toString().equals(title) && button.isShown() && button.isEnabled()) {
                button.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no enabled " + title + " in the option menu bar");
    }

    public void press(String title) {
        press(gallery.getOppoOptionMenuBar(), title);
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
