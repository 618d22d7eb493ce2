/*
 * Groups the geotagged images of a DayTimerShaft into map clusters for the part of the map that is
 * currently visible. A background ReloadTask runs a pass each time it is marked dirty. Each pass
 * reloads the source and rebuilds the SmallItem list when the source version has changed. split()
 * then keeps only the items inside mVisibilityRect and puts each one in the first Entry whose
 * padding region contains it, or in a new Entry whose region the listener supplies. The result is
 * pushed to onChangeListener on the reload thread. While no task exists, before resume() or after
 * pause(), dirty notifications from the source, the hint or the visibility updates are dropped.
 */
package com.oppo.gallery3d.map;

import android.graphics.Rect;
import android.os.Handler;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.ContentListener;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;

public class GeocodeClustering {
    private static final String TAG = "GeocodeClustering";
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    /**
     * Caches an image's coordinates as integer micro-degrees, truncated by the int cast; for
     * example latitude 39.9154321 becomes 39915432. Clustering treats longitude as x and latitude
     * as y.
     */
    public class SmallItem {
        public LocalImage image;
        public int latitudeE6;
        public int longitudeE6;

        public SmallItem(LocalImage path) {
            image = path;
            latitudeE6 = (int) (image.latitude * 1E6);
            longitudeE6 = (int) (image.longitude * 1E6);
        }
        @Override
        public String toString() {
            return "[" + image
                + ", (latitudeE6,longitudeE6)="
                + latitudeE6 + "," + longitudeE6 + "]";
        }
    }

    /**
     * One cluster. region is the padding rectangle in the same E6 space, coverItem is the item
     * that opened the entry, and cluster holds the paths of every item that fell into it, the
     * cover included.
     */
    public static class Entry {
        public SmallItem coverItem;
        public Rect region = new Rect();
        public ArrayList<Path> cluster = new ArrayList<Path>();
    };

    private final DayTimerShaft mSource;
    private ReloadTask mReloadTask;
    private ArrayList<SmallItem> mSourceItems = new ArrayList<SmallItem>();
    private ArrayList<Entry> mEntries = new ArrayList<Entry>();
    /**
     * Source version that mSourceItems was built from; -1 forces a full build on the first pass.
     */
    private long mSourceVersion = -1L;

    /**
     * Visible map area in E6 units, with x as longitude and y as latitude; only items inside it
     * are clustered.
     */
    private Rect mVisibilityRect = new Rect();
    private onChangeListener mChangeListener;
    private MySourceListener mSourceListener = new MySourceListener();

    public interface onChangeListener {
        // implementer MUST copy from the list object given in parameters, 
        // the list maybe modified at next.
        void onChange(ArrayList<Entry> entris);

        Rect getVisibilityRect();
        // return true if padding region with specified parameters passed.
        boolean getPaddingRegion(int key_x, int key_y, Rect region);
    };

    /**
     * Image shown on its own until the listener can report a visibility rectangle; split()
     * consumes it once a rectangle is available.
     */
    private LocalImage mHintImage;

    private Handler mMianHandler;

    public GeocodeClustering(MapActivity activity, DayTimerShaft set) {
        mSource = set;
        mMianHandler = new Handler(activity.getMainLooper());
    }

    public void setOnChangeListener(onChangeListener listener) {
        mChangeListener = listener;
    }
    
    private void notifyChanged() {
        if (mChangeListener != null)
            mChangeListener.onChange(mEntries);
    }

    /**
     * Marking the task dirty makes the reload thread run another pass, so that split() sees the
     * hint.
     */
    public void setHintImage(LocalImage image) {
        mHintImage = image;
        if (mReloadTask != null) {
            mReloadTask.notifyDirty();
        }
    }

    public void updateVisibilityRegion(Rect rect) {
        if (rect != null) {
            mVisibilityRect.set(rect);
            Debugger.d(TAG, "updateVisibilityRegion: " + mVisibilityRect);
            if (mReloadTask != null) {
                mReloadTask.notifyDirty();
            }
        }
    }

    /**
     * Must follow resume(), because mReloadTask is dereferenced directly. Stops the thread and
     * detaches from the source.
     */
    public void pause() {

        mReloadTask.terminate();
        mReloadTask = null;
        mSource.removeContentListener(mSourceListener);
    }

    /**
     * The listener is registered before the thread starts. A new task starts dirty, so its first
     * pass loads without waiting.
     */
    public void resume() {
        mSource.addContentListener(mSourceListener);
        mReloadTask = new ReloadTask();
        mReloadTask.start();
    }

    private class MySourceListener implements ContentListener {
        public void onContentDirty() {
            if (mReloadTask != null)
                mReloadTask.notifyDirty();
        }
    }

    /**
     * With the same version the source is unchanged, so only the cached items are split again, for
     * example after the visible area moved. Otherwise all geocode items from 0 to the reported
     * count are rewrapped and the version is stored.
     */
    private void refreshSourceItem(long version) {
        if (version == mSourceVersion) {
            split();
        } else {
            if (mSourceItems != null) {
                mSourceItems.clear();
            }
            int size = mSource.getGeocodeItemCount();
            ArrayList<LocalImage> items = mSource.getGeocodeItem(0, size);
            for (int i = 0; i < items.size(); i++) {
                mSourceItems.add(new SmallItem(items.get(i)));
            }
            mSourceVersion = version;
            split();
        }
    }

    /**
     * Half-open containment test that accepts rectangles in either orientation. For example, with
     * left=0, right=10, top=20 and bottom=5, the point (3,10) passes: x meets the first test and y
     * meets the second (10 >= 5 and 10 < 20). A Rect of zero size contains nothing.
     */
    private static boolean contains(Rect rect, int x, int y) {
        return ((x >= rect.left && x < rect.right) || (x >= rect.right && x < rect.left))
               && ((y >= rect.top && y < rect.bottom) || (y >= rect.bottom && y < rect.top));
    }

    private void split() {
        mEntries.clear();
        
        if (mHintImage != null) {
            SmallItem item = new SmallItem(mHintImage);
            Rect region = null;
            if (mChangeListener != null)
                region = mChangeListener.getVisibilityRect();
            // No rectangle yet. The hint is published alone as one entry, and 100 ms later the
            // main thread marks the task dirty. The hint stays set, so the next pass retries.
            if (region == null) {
                Debugger.i(TAG, "split: MapView is not ready");
                Entry entry = new Entry();
                entry.coverItem = item;
                entry.cluster.add(item.image.getPath());
                mEntries.add(entry);
                notifyChanged();
                mMianHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mReloadTask != null) {
                            mReloadTask.notifyDirty();
                        }
                    }
                }, 100);
                return;
            } else {
                // Once a rectangle exists it replaces mVisibilityRect and the hint is dropped. The
                // hint image is clustered only if it is also among the source items.
                mVisibilityRect.set(region);
            }
            mHintImage = null;
        }

        int size = mSourceItems.size();
        for (int i = 0; i < size; i++) {
            SmallItem item = mSourceItems.get(i);
            if (contains(mVisibilityRect, item.longitudeE6, item.latitudeE6)) {
                add2Entries(item);
            }
        }
        notifyChanged();
    }

    /**
     * First match wins. An item joins the earliest entry whose region contains it, so the order of
     * mSourceItems decides which item becomes each cover. Without a listener the new region stays
     * empty and contains nothing, so every later item opens its own entry.
     */
    private void add2Entries(SmallItem item) {
        final int size = mEntries.size();
        for (int i = 0; i < size; i++) {
            Entry entry = mEntries.get(i);
            if (contains(entry.region, item.longitudeE6, item.latitudeE6)) {
                Debugger.i(TAG, "add2Entries: add " + item
                          + " to " + entry.region);
                entry.cluster.add(item.image.getPath());
                return;
            }
        }

        Entry entry = new Entry();
        if (mChangeListener != null)
            mChangeListener.getPaddingRegion(item.longitudeE6, item.latitudeE6, entry.region);
        Debugger.d(TAG, "add2Entries: " + item);
        entry.coverItem = item;
        entry.cluster.add(item.image.getPath());
        mEntries.add(entry);
    }

    /**
     * Single worker thread. It sleeps only when it is not dirty and at least one pass has
     * finished; otherwise it reloads under DataManager.LOCK and clusters again.
     */
    private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        private volatile boolean mDirty = true;

        private boolean mIsLoading = false;

        private void updateLoading(boolean loading) {
            if (mIsLoading == loading) {
                return;
            }
            mIsLoading = loading;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

            boolean updateComplete = false;
            while (mActive) {
                synchronized (this) {
                    // Checked under the task's own monitor, the same one notifyDirty and terminate
                    // take, so a notification cannot slip in between the check and the wait.
                    if (mActive && !mDirty && updateComplete) {
                        updateLoading(false);
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                }
                // Cleared before the reload, so a notifyDirty that arrives during the pass causes
                // another pass instead of being lost.
                mDirty = false;
                updateLoading(true);
                long version;
                synchronized (DataManager.LOCK) {
                    version = mSource.reload();
                    refreshSourceItem(version);
                    updateComplete = true;
                }
            }
            updateLoading(false);
        }

        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        public synchronized void terminate() {
            mActive = false;
            notifyAll();
        }
    }

}
