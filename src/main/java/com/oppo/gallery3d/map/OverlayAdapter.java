/*
 * Shows clusters of geotagged photos as thumbnail markers on the Baidu map and passes taps to a
 * pick listener. New clustering entries reach onChange, which cancels pending work and runs reload
 * on the activity thread pool. For each entry, reload reuses a marker with the same cover image
 * from the previous markers or a small recycled cache, and creates one only when neither has it.
 * Each marker loads its cover's micro thumbnail, framed by the Landmark, and a finished load
 * schedules updateMap. updateMap edits the overlay only once every entry has a ready marker;
 * reload and updateMap are synchronized on the adapter, which guards the marker lists.
 */
package com.oppo.gallery3d.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.ui.BitmapLoader;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.JobLimiter;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;

public class OverlayAdapter implements GeocodeClustering.onChangeListener {
    @SuppressWarnings("unused")
    private static final String TAG = "OverlayAdapter";
    private static final boolean DEBUG_DRAW = false;
    /**
     * Upper bound on markers kept for reuse; markers beyond it release their loader and bitmap.
     */
    private static final int RECYCLED_CACHE_SIZE = 10;
    private final MapActivity mActivity;
    private final MapView mMapView;
    private final JobLimiter mThreadPool;
    private final MapViewController mController;
    /**
     * Markers whose thumbnail is ready for the current entries; updateMap compares their count
     * with mEntries to decide when to draw.
     */
    private ArrayList<MyOverlayItem> mValidItems = new ArrayList<MyOverlayItem>();
    /**
     * Markers from the previous entries that are waiting to be reused or recycled.
     */
    private ArrayList<MyOverlayItem> mInvalidItems = new ArrayList<MyOverlayItem>();
    // when all job done, put MyOverlayItem from mInvalidItems to mRecycledItems
    private ArrayList<MyOverlayItem> mRecycledItems = new ArrayList<MyOverlayItem>();
    private MyOverlay mOverlay;
    private Landmark mLandmark;
    /**
     * Copy of the latest clustering result, one entry per marker to show; null until the first
     * onChange.
     */
    private ArrayList<GeocodeClustering.Entry> mEntries;
    private Future<?> mUpdateMapTask;
    private Future<?> mReloadTask;

    public interface onPickListener {
        void onPick(ArrayList<Path> items, Point point);
    }

    private onPickListener mPickListener;

    public OverlayAdapter(MapActivity activity, MapViewController controller) {
        mActivity = activity;
        mController = controller;
        mMapView = controller.getMapView();
        // At most two thumbnail decodes run at once on the shared pool.
        mThreadPool = new JobLimiter(activity.getThreadPool(), 2);
        mOverlay = new MyOverlay(mActivity.getResources().getDrawable(
                R.drawable.map_landmark), mMapView);
        // Added once here; updateMap afterwards adds and removes markers inside this overlay.
        mMapView.getOverlays().add(mOverlay);
        mLandmark = new Landmark(activity);
    }

    public void setOnPickListener(onPickListener listener) {
        mPickListener = listener;
    }

    public int getOverlayWidth() {
        return mLandmark.getWidth();
    }

    public int getOverlayHeight() {
        return mLandmark.getHeight();
    }

    public class MyOverlay extends ItemizedOverlay {

        public MyOverlay(Drawable defaultMarker, MapView mapView) {
            super(defaultMarker, mapView);
        }

        /**
         * Converts the tapped marker's geo point to screen pixels so the listener receives a
         * position. Returning true consumes the tap even when no listener is set.
         */
        @Override
        protected boolean onTap(int i) {
            OverlayItem item = getItem(i);
            Debugger.d(TAG, "onTap: " + i + " " + item);
            if (mPickListener != null && item instanceof MyOverlayItem) {
                Point point = new Point();
                Projection projection = mMapView.getProjection();
                projection.toPixels(item.getPoint(), point);
                mPickListener.onPick(((MyOverlayItem) item).mItems, point);
            }
            return true;
        }

    }

    private class MyOverlayItem extends OverlayItem {
        private GeocodeClustering.SmallItem mSmallItem;
        public boolean isValid; // isValid -> mark icon
        private ArrayList<Path> mItems; // path list
        private OverlayLoader mLoader; // load image thumb

        /**
         * Starts the thumbnail load at once, so the marker becomes valid only after its bitmap
         * arrives.
         */
        public MyOverlayItem(GeocodeClustering.SmallItem item, ArrayList<Path> items) {
            super(new GeoPoint(item.latitudeE6, item.longitudeE6), "", "");
            mSmallItem = item;
            mItems = items;
            mLoader = new OverlayLoader();
            mLoader.overlayItem = this;
            mLoader.startLoad();
        }

        /**
         * If the new cover is the same image object and the thumbnail is already loaded, the
         * marker goes straight back to the valid list and a redraw is scheduled. Otherwise the old
         * load is recycled and a new one started for the new cover.
         */
        public void updateSmallItem(GeocodeClustering.SmallItem item, ArrayList<Path> items) {
            mItems = items;
            GeoPoint point = getPoint();
            point.setLatitudeE6(mSmallItem.latitudeE6);
            point.setLongitudeE6(mSmallItem.longitudeE6);
            setGeoPoint(point);
            if (item.image == mSmallItem.image && isValid) {
                mInvalidItems.remove(this);
                if (!mValidItems.contains(this)) {
                    mValidItems.add(this);
                }
                notifyOverlayItemChanged();
            } else {
                isValid = false;
                mSmallItem = item;
                if (mLoader != null) {
                    mLoader.recycle();
                }
                mLoader = new OverlayLoader();
                mLoader.overlayItem = this;
                mLoader.startLoad();
            }
        }

        /**
         * Called when a load completes. Only a valid marker is moved to the valid list, but a
         * redraw is scheduled whenever the marker still has a loader.
         */
        public void notifyChanged() {
            if (mLoader != null) {
                // the lists are the adapter's: not while a reload moves items between them
                synchronized (OverlayAdapter.this) {
                if (isValid) {
                    mInvalidItems.remove(this);
                    if (!mValidItems.contains(this)) {
                        mValidItems.add(this);
                    }
                }
                }
                notifyOverlayItemChanged();
            }
        }

        /**
         * With cancelLoader true, only a load still in progress is stopped; a finished loader is
         * kept, so its thumbnail stays with the marker for reuse.
         */
        public void invalid(boolean cancelLoader) {
            if (cancelLoader && mLoader != null && mLoader.isRequestInProgress()) {
                mLoader.recycle();
                mLoader = null;
            }
            if (isValid) {
                isValid = false;
            }
        }

        /**
         * Full teardown used when the recycled cache is full: releases the loader and returns the
         * marker bitmap to the Landmark pool. A marker that is not a BitmapDrawable, or has none,
         * is logged and skipped.
         */
        public void recycle() {
            invalid(true);
            if (mLoader != null) {
                mLoader.recycle();
                mLoader = null;
            }
            // recycle bitmap
            Bitmap bitmap = null;
            try {
                bitmap = ((BitmapDrawable) getMarker()).getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                mLandmark.recycleBitmap(bitmap);
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append('[');
            buffer.append(mSmallItem);
            buffer.append(' ');
            buffer.append(isValid);
            buffer.append(']');
            return buffer.toString();
        }
    }

    private class OverlayLoader extends BitmapLoader {
        public MyOverlayItem overlayItem;

        @Override
        protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> listener) {
            // Marks the marker invalid while the request is pending, so updateMap waits for it.
            overlayItem.invalid(false);
            // 2: micro thumbnail request type
            return mThreadPool.submit(overlayItem.mSmallItem.image.requestImage(2),
                    this);
        }

        @Override
        protected void recycleBitmap(Bitmap bitmap) {
            synchronized (bitmap) {
                MediaItem.getMicroThumbPool().recycle(bitmap);
            }
        }

        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            // A failed or empty decode still marks the marker valid with the default landmark
            // drawable, so one missing thumbnail cannot keep the valid count below the entry
            // count.
            if (bitmap == null) {
                overlayItem.isValid = true;
                overlayItem.notifyChanged();
                return;
            }
            // Frames the thumbnail inside a landmark bitmap, which becomes the marker drawable.
            Bitmap bitmapCanvas = mLandmark.drawBitmap(bitmap);
            BitmapDrawable drawable = new BitmapDrawable(mActivity.getResources(), bitmapCanvas);
            overlayItem.setMarker(drawable);
            overlayItem.isValid = true;
            overlayItem.notifyChanged();
        }
    }

    /**
     * Only the newest update job survives because earlier ones are cancelled, so a burst of
     * finished loads ends in a single redraw pass.
     */
    private void notifyOverlayItemChanged() {
        // cancel old task
        if (mUpdateMapTask != null) {
            mUpdateMapTask.cancel();
        }

        mUpdateMapTask = mActivity.getThreadPool()
                .submit(new ThreadPool.Job<Void>() {
                    @Override
                    public Void run(ThreadPool.JobContext jc) {
                        if (!jc.isCancelled()) {
                            updateMap(jc);
                        }
                        return null;
                    }
                });
    }

    // update marker on baidu map
    private synchronized void updateMap(ThreadPool.JobContext jc) {
        // Drawing waits until every entry has a ready marker. For example, with 5 entries and 3
        // loaded markers the map is left as it is, and the fifth completed load triggers the pass.
        if (mValidItems.size() == mEntries.size()) {
            // remove invalid icon
            int i = 0;
            int size = mOverlay.size();
            // The index advances only when the item is kept, because removing it shifts the next
            // item into position i.
            while (true && (i!=size)) {                
                if (jc.isCancelled()) {
                    return;
                }
                OverlayItem item = mOverlay.getItem(i);
                if (!mValidItems.contains(item)) {
                    mOverlay.removeItem(item);
                    --size;
                } else {
                    i++;
                }
            }

            // Adds only those valid markers not yet on the overlay.
            if (mOverlay.size() != mValidItems.size()) {
                ArrayList<OverlayItem> items = mOverlay.getAllItem();
                for (int j = 0; j < mValidItems.size(); ++j) {
                    if (jc.isCancelled()) {
                        return;
                    }
                    MyOverlayItem item = mValidItems.get(j);
                    if (!items.contains(item)) {
                        mOverlay.addItem(item);
                    }
                }
            }

            // draw
            if (!jc.isCancelled()) {
                // Refreshes after all overlay edits, then recycles the leftover markers from the
                // previous entries, since they are no longer shown.
                mMapView.refresh();
                // recycle
                recycleOverlayItem(mInvalidItems);
            }
        }
    }

    private void debugList() {
        Debugger.d(TAG, "debugList: ******in*****");
        for (int i = 0; i < mValidItems.size(); ++i) {
            Debugger.d(TAG, "debugList: [" + i + "]=" + mValidItems.get(i));
        }
        Debugger.d(TAG, "debugList: ******out*****");
    }

    private void debugDraw() {
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mOverlay);
        for (int i = 0; i < mValidItems.size(); ++i) {
            DebugGeoPoint.drawPoint(mMapView, mValidItems.get(i).getPoint());
        }

        for (int i = 0; i < mEntries.size(); ++i) {
            DebugGeoPoint.drawRect(mMapView, mEntries.get(i).region);
        }
    }

    /**
     * Cancels the scheduled jobs and, under the adapter lock, stops in-flight thumbnail loads,
     * then clears the Landmark bitmap pool. Markers stay in their lists.
     */
    public void pause() {
        // cancel all update Task
        if (mUpdateMapTask != null) {
            mUpdateMapTask.cancel();
            mUpdateMapTask = null;
        }
        if (mReloadTask != null) {
            mReloadTask.cancel();
            mReloadTask = null;
        }
        synchronized (this) {
            cancelAllOverlayItem();
        }
        mLandmark.clearBitmapPool();
    }

    public void resume() {
    }

    public void destroy() {
    }

    private void recycleAllOverlayItem() {
        recycleOverlayItem(mValidItems);
        recycleOverlayItem(mInvalidItems);
    }

    /**
     * Empties the given list. Markers fill the recycled cache up to RECYCLED_CACHE_SIZE with their
     * thumbnails kept, and the rest are fully recycled. For example, with 8 cached and 5 in the
     * list, 2 are cached and 3 recycled.
     */
    private void recycleOverlayItem(ArrayList<MyOverlayItem> items) {
        if (items == null) {
            return;
        }
        while (items.size() > 0) {
            MyOverlayItem item = items.remove(0);
            item.invalid(true);
            if (mRecycledItems.size() < RECYCLED_CACHE_SIZE) {
                mRecycledItems.add(item);
            } else {
                item.recycle();
            }
        }
    }

    private void cancelAllOverlayItem() {
        for (int i = 0; i < mInvalidItems.size(); ++i) {
            mInvalidItems.get(i).invalid(true);
        }
        for (int i = 0; i < mValidItems.size(); ++i) {
            mValidItems.get(i).invalid(true);
        }
    }

    /**
     * Finds the geographic box around a point that spans one marker width and height in every
     * direction on screen. For example, a 60x80 marker at pixel (300,400) covers pixels (240,320)
     * to (360,480), which are then converted to longitude and latitude. Returns false if rect is
     * null or either corner cannot be projected.
     */
    @Override
    public boolean getPaddingRegion(int longitudeE6, int latitudeE6, Rect rect) {
        Point point = new Point();
        if (rect == null) {
            return false;
        }
        Projection projection = mMapView.getProjection();
        GeoPoint tmpPoint = new GeoPoint(latitudeE6, longitudeE6);
        projection.toPixels(tmpPoint, point);
        // lefttop
        tmpPoint = projection.fromPixels(point.x - getOverlayWidth(), point.y
                - getOverlayHeight());
        if (tmpPoint != null) {
            rect.left = tmpPoint.getLongitudeE6();
            rect.top = tmpPoint.getLatitudeE6();
        } else {
            return false;
        }
        // rightbottom
        tmpPoint = projection.fromPixels(point.x + getOverlayWidth(), point.y
                + getOverlayHeight());
        if (tmpPoint != null) {
            rect.right = tmpPoint.getLongitudeE6();
            rect.bottom = tmpPoint.getLatitudeE6();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public Rect getVisibilityRect() {
        return mController.getVisibilityRect();
    }

    @Override
    public void onChange(final ArrayList<GeocodeClustering.Entry> entries) {
        Debugger.d(TAG, "onChange: " + entries.size());
        // Copies the list, so later changes made by clustering do not affect a running reload.
        mEntries = new ArrayList<GeocodeClustering.Entry>(entries);
        if (mUpdateMapTask != null) {
            mUpdateMapTask.cancel();
        }
        if (mReloadTask != null) {
            mReloadTask.cancel();
        }
        mReloadTask = mActivity.getThreadPool().submit(
                new ThreadPool.Job<Void>() {
                    @Override
                    public Void run(ThreadPool.JobContext jc) {
                        if (!jc.isCancelled()) {
                            reload(jc);
                        }
                        return null;
                    }
                });
    }

    private synchronized void reload(ThreadPool.JobContext jc) {
        // cancel pending loads
        cancelAllOverlayItem();

        // With no entries, every marker is recycled and an update scheduled. updateMap then sees 0
        // valid markers for 0 entries and removes all markers from the overlay.
        if (mEntries == null || mEntries.size() == 0) {
            recycleAllOverlayItem();
            // because mValidItems clear, notify
            notifyOverlayItemChanged();
            return;
        }
        if (jc.isCancelled()) {
            return;
        }
        // Every current marker becomes a reuse candidate; the valid list refills only as entries
        // are matched or new markers load.
        mInvalidItems.addAll(mValidItems);
        mValidItems.clear();

        for (int i = 0; i < mEntries.size() && !jc.isCancelled(); i++) {
            ArrayList<Path> cluster = mEntries.get(i).cluster;
            GeocodeClustering.SmallItem smallItem = mEntries.get(i).coverItem;
            // reuse an item from the invalid list
            if (updateOverlayItem(jc, smallItem, cluster, mInvalidItems, false)) {
                continue;
            }
            // reuse a recycled item
            if (updateOverlayItem(jc, smallItem, cluster, mRecycledItems, true)) {
                continue;
            }
            // create item
            if (!jc.isCancelled()) {
                MyOverlayItem item = new MyOverlayItem(smallItem, cluster);
                mValidItems.add(item);
            } else {
                return;
            }
        }
    }

    /**
     * Matches by the identity of the cover image object. A recycled match is removed by index, and
     * a previous marker leaves mInvalidItems below. Returns false when there is no match or the
     * job is cancelled.
     */
    private boolean updateOverlayItem(ThreadPool.JobContext jc, GeocodeClustering.SmallItem smallItem,
            ArrayList<Path> cluster, ArrayList<MyOverlayItem> items,
            boolean recycled) {
        for (int i = 0; i < items.size() && !jc.isCancelled(); ++i) {
            MyOverlayItem item = items.get(i);
            if (smallItem.image == item.mSmallItem.image) {
                if (recycled) {
                    items.remove(i);
                }
                item.updateSmallItem(smallItem, cluster);
                mInvalidItems.remove(item);
                mValidItems.add(item);
                return true;
            }
        }
        return false;
    }

}
