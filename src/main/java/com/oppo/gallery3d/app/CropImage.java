/*
 * Builds the wallpaper screen: onCreate inflates the layout, puts a SetWallpaperView in the GL
 * root, links the clip bar and its hint, wires the menu bar and decodes the intent's URI on the
 * thread pool. The decoded bitmap comes back on the UI thread to onBitmapAvailable, or the
 * activity finishes if decoding failed. Set-as asks for a target in a dialog, crops on the UI
 * thread, hands the crops to WallpaperSetter on the pool, and then finishes.
 */
package com.oppo.gallery3d.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.ui.GLRootView;
import com.oppo.gallery3d.ui.SetWallpaperView;
import com.oppo.gallery3d.ui.WallpaperClipView;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.wallpapersetter.WallpaperSetter;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.io.InputStream;

// Sets the photo of the intent's data as wallpaper: the photo fills the screen behind a
// view-sized window that the user pans and zooms, the clip bar previews the wide home screen
// wallpaper, and confirming sets the home screen (the wide crop), the lock screen (the window)
// or both.
public class CropImage extends AbstractGalleryActivity {
    private static final String TAG = "CropImage";
    /**
     * The decoded bitmap's longer side is aimed at this cap through the sample size.
     */
    private static final int MAX_BITMAP_SIZE = 2048;
    /**
     * These match the order of the dialog's items: 0 is home, 1 is lock, and 2 (both) is neither
     * constant, so it sets both.
     */
    private static final int TARGET_HOME = 0;
    private static final int TARGET_LOCK = 1;

    private SetWallpaperView mCropView;
    private TextView mClipText;
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        getLayoutInflater().inflate(R.layout.set_as_wallpaper,
                (ViewGroup) findViewById(R.id.cropimage_root));
        mCropView = new SetWallpaperView(this);
        ((GLRootView) findViewById(R.id.gl_root_view)).setContentPane(mCropView);
        WallpaperClipView clip = (WallpaperClipView) findViewById(R.id.wallpaper_clip_view);
        clip.SetWallpaperView(mCropView);
        clip.SetWallpaperViewText(this);
        mClipText = (TextView) findViewById(R.id.wallpaper_clip_view_text);
        OppoOptionMenuBar bar = getOppoOptionMenuBar();
        bar.setMenuItems(R.menu.wallpaper_operation);
        bar.setOnOptionsItemSelectedListener(new OppoOptionMenuBar.OnOptionsItemSelectedListener() {
            public boolean onOptionsItemSelected(OppoMenuItem item) {
                return onMenuItem(item.getItemId());
            }
        });
        // The URI is read once on the UI thread, and the job gets it through a final local.
        final Uri uri = getIntent().getData();
        getThreadPool().submit(new ThreadPool.Job<Bitmap>() {
            public Bitmap run(ThreadPool.JobContext jc) {
                return loadBitmap(uri);
            }
        }, new FutureListener<Bitmap>() {
            public void onFutureDone(final Future<Bitmap> future) {
                // The result is passed to the UI thread because onBitmapAvailable touches the
                // views.
                runOnUiThread(new Runnable() {
                    public void run() {
                        onBitmapAvailable(future.get());
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(Uri uri) {
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only reads the bounds, to size the sample before any pixels are
            // decoded.
            options.inJustDecodeBounds = true;
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            // The stream used for the bounds is closed and a new one is opened, since the first
            // decode consumed it.
            Utils.closeSilently(is);
            // The ratio of the cap to the longer side, for example 0.5 for a 4096x3072 photo, is
            // turned into a sample size by computeSampleSizeLarger.
            options.inSampleSize = BitmapUtils.computeSampleSizeLarger(
                    (float) MAX_BITMAP_SIZE / Math.max(options.outWidth, options.outHeight));
            options.inJustDecodeBounds = false;
            is = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            Log.w(TAG, "cannot load " + uri, e);
            return null;
        } finally {
            Utils.closeSilently(is);
        }
    }

    private void onBitmapAvailable(Bitmap bitmap) {
        if (bitmap == null) {
            finish();
            return;
        }
        mBitmap = bitmap;
        mCropView.setDataModel(bitmap);
        mCropView.initializeHighlightRectangle();
    }

    // The clip bar's hint shows while its thumb is held.
    public void onShowClipText(boolean show) {
        mClipText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean onMenuItem(int id) {
        switch (id) {
            case R.id.action_preview:
                mCropView.previewImage();
                return true;
            case R.id.action_setas:
                // Set-as is ignored until a bitmap has loaded, since crop reads mBitmap.
                if (mBitmap == null) return true;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.set_wallpaper_dialog)
                        .setItems(new CharSequence[] {
                                getString(R.string.homescreen_wallpaper),
                                getString(R.string.lockscreen_wallpaper),
                                getString(R.string.homescreen_and_lockscreen_wallpaper)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        setWallpaper(which);
                                    }
                                }).show();
                return true;
            case R.id.action_cancel:
                finish();
                return true;
        }
        return false;
    }

    private Bitmap crop(RectF region) {
        Rect rect = new Rect();
        region.round(rect);
        // The region is rounded and clamped to the bitmap: on a 100x200 bitmap, the region (-10,
        // 20, 110.6, 220) rounds to (-10, 20, 111, 220) and is clamped to (0, 20, 100, 200),
        // giving a 100x180 crop, while a region with no overlap gives null.
        if (!rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) return null;
        return Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    private void setWallpaper(int target) {
        // The crops are taken on the UI thread before the job starts; true asks for the wide home
        // crop, false for the window crop.
        final Bitmap home = target != TARGET_LOCK ? crop(mCropView.getCropRectangle(true)) : null;
        final Bitmap lock = target != TARGET_HOME ? crop(mCropView.getCropRectangle(false)) : null;
        getThreadPool().submit(new ThreadPool.Job<Void>() {
            public Void run(ThreadPool.JobContext jc) {
                WallpaperSetter setter = WallpaperSetter.getWallpaperSetter(getApplicationContext());
                // Null crops, whether not wanted or off the bitmap, are skipped.
                if (home != null) setter.setDeskWallpaper(home);
                if (lock != null) setter.setKeyguardWallpaperBmp(lock, false);
                return null;
            }
        }, new FutureListener<Void>() {
            public void onFutureDone(Future<Void> future) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The activity finishes once the job is done, whatever the setter calls
                        // did.
                        finish();
                    }
                });
            }
        });
    }
}
