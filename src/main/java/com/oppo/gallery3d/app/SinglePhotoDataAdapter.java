/*
 * Loads one media item for a tiled photo view in two background steps: a thumbnail becomes the
 * screen nail, sized by the item where it can be, then a region decoder for the full image is
 * handed to the tile adapter. resume submits the job to the activity's thread pool, and pause
 * cancels it and releases what was set, so the two must alternate; setMediaItem uses this pair to
 * swap items. Each result is posted through a handler built on the activity's GL root, and the
 * listener is told after each change is applied.
 */
package com.oppo.gallery3d.app;

import android.graphics.Bitmap;
import android.os.Handler;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.data.LocalMediaItem;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.ui.BitmapScreenNail;
import com.oppo.gallery3d.ui.GifScreenNail;
import com.oppo.gallery3d.ui.ScreenNail;
import com.oppo.gallery3d.ui.SynchronizedHandler;
import com.oppo.gallery3d.ui.TileImageViewAdapter;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.ThreadPool.Job;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

// The model of the photo page for one item: its screen nail (a GIF's plays its frames), then its
// full image for tiles, both loaded in the background while the page is resumed.
public class SinglePhotoDataAdapter extends TileImageViewAdapter {
    private static final String TAG = "SinglePhotoDataAdapter";

    public interface DataListener {
        // The screen nail or the full image of the item has arrived.
        void onPhotoChanged();
    }

    protected final GalleryActivity mActivity;
    /**
     * Every result of the background job reaches the adapter through this handler, not from the
     * pool thread.
     */
    private final Handler mHandler;
    private MediaItem mItem;
    /**
     * The running load; null before the first resume and after each pause.
     */
    private Future<Void> mTask;
    private DataListener mDataListener;
    /**
     * True between resume and pause, even with no item; setMediaItem reads it to decide whether to
     * start loading the new item.
     */
    private boolean mIsActive;

    public SinglePhotoDataAdapter(GalleryActivity activity, MediaItem item) {
        mActivity = activity;
        mItem = item;
        mHandler = new SynchronizedHandler(activity.getGLRoot());
    }

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    public MediaItem getMediaItem() {
        return mItem;
    }

    // Shows another item: what was loaded for the last one is let go.
    protected void setMediaItem(MediaItem item) {
        // Read before pause clears the flag; otherwise the new item would never be loaded.
        boolean active = mIsActive;
        pause();
        mItem = item;
        if (active) resume();
    }

    public void resume() {
        mIsActive = true;
        // Captured so the job keeps loading the item it started with even if mItem is replaced
        // meanwhile.
        final MediaItem item = mItem;
        if (item == null) return;
        mTask = mActivity.getThreadPool().submit(new Job<Void>() {
            @Override
            public Void run(JobContext jc) {
                Bitmap bitmap = item.requestImage(MediaItem.TYPE_THUMBNAIL).run(jc);
                // A missing thumbnail or a cancelled job ends the load: neither a screen nail nor
                // a full image is set.
                if (bitmap == null || jc.isCancelled()) return null;
                final ScreenNail screenNail = "image/gif".equalsIgnoreCase(item.getMimeType())
                        ? new GifScreenNail(bitmap, item) : new BitmapScreenNail(bitmap);
                // The item's own size wins over the thumbnail's: a 4000x3000 item with a 512x384
                // thumbnail is laid out as 4000x3000, while a size of 0 or less falls back to the
                // bitmap's.
                final int width = item.getWidth() > 0 ? item.getWidth() : bitmap.getWidth();
                final int height = item.getHeight() > 0 ? item.getHeight() : bitmap.getHeight();
                // The screen nail is posted before the slower full-image decoder is requested, so
                // the page has something to show meanwhile.
                post(jc, new Runnable() {
                    @Override
                    public void run() {
                        setScreenNail(screenNail, width, height);
                    }
                });
                final RegionDecoder decoder = item.requestLargeImage().run(jc);
                // Without a decoder the page keeps showing the screen nail alone.
                if (decoder == null) return null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A pause can come between posting and running; the decoder is then
                        // released here instead of being set on a cleared adapter, under the same
                        // lock that pause takes.
                        if (jc.isCancelled()) {
                            synchronized (decoder) {
                                decoder.recycle();
                            }
                            return;
                        }
                        setRegionDecoder(decoder);
                        if (mDataListener != null) mDataListener.onPhotoChanged();
                    }
                });
                return null;
            }
        });
    }

    // Runs the change on the main thread unless the load has been cancelled meanwhile.
    private void post(final JobContext jc, final Runnable change) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jc.isCancelled()) return;
                change.run();
                if (mDataListener != null) mDataListener.onPhotoChanged();
            }
        });
    }

    public void pause() {
        mIsActive = false;
        // Cancelling first means any change still waiting on the handler sees the cancellation and
        // is dropped.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        ScreenNail screenNail = getScreenNail();
        if (screenNail instanceof BitmapScreenNail) {
            ((BitmapScreenNail) screenNail).recycle();
        }
        // Kept aside before the screen nail is reset, so it can still be released afterwards.
        RegionDecoder decoder = mRegionDecoder;
        setScreenNail(null, 0, 0);
        if (decoder != null) {
            // Locked on the decoder itself, the same lock the cancelled-load path holds while
            // recycling.
            synchronized (decoder) {
                decoder.recycle();
            }
        }
    }

    // The picture of a refocusable photo last chosen; kept by the media store id.
    @Override
    public int getDefaultIndex() {
        // Any item that is not a LocalMediaItem always uses index 0.
        return mItem instanceof LocalMediaItem ? UbiFocusDataManager.getInstance(
                mActivity.getAndroidContext()).getImageIndex(((LocalMediaItem) mItem).id) : 0;
    }

    @Override
    public void setDefaultIndex(int index) {
        // Only a LocalMediaItem's choice is stored; for other items the call does nothing.
        if (mItem instanceof LocalMediaItem) {
            UbiFocusDataManager.getInstance(mActivity.getAndroidContext())
                    .setUbiFocusImageIndex(((LocalMediaItem) mItem).id, index);
        }
    }
}
