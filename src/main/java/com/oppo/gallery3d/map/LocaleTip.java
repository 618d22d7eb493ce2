/*
 * A Location that shows the place name of an album's first image as a StringTexture.
 * getStringTexture() compares the album's data version with its own and, on a change, runs Loader
 * on the thread pool. Loader reads the first item's coordinates and either takes a cached address
 * from the Geocoder or queues this tip there. notifyStatechanged builds the title texture when the
 * state is 3 and forwards the change to the listener. getStringTexture returns that texture for
 * state 3, a lazily built "unknown" texture for states 2 and 4, and null otherwise.
 */
package com.oppo.gallery3d.map;

import android.app.Activity;
import android.text.TextPaint;

import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.ui.StringTexture;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;

public class LocaleTip extends Location {

    private static final String TAG = "LocaleTip";
    private final GalleryActivity mActivity;

    private MediaSet mAlbum;
    private TextPaint mPaint;
    private StringTexture mUnknown, mStringTexture;
    private Location.StateListener mStateListener;
    private Geocoder mGeocoder;
    private Future<Void> mTask;

    public LocaleTip(GalleryActivity activity, TextPaint paint) {
        Debugger.i(TAG, "LocaleTip");
        mActivity = activity;
        mPaint = paint;
        GalleryApp app = (GalleryApp) ((Activity) activity).getApplication();
        mGeocoder = app.getGeocoder();
    }

    public void setAlbum(MediaSet album) {
        Debugger.i(TAG, "setAlbum");
        mAlbum = album;
    }

    /**
     * cancelAll clears every entry in the Geocoder's queue, not only this tip's.
     */
    public void cancel() {
        Debugger.i(TAG, "cancel");
        mGeocoder.cancelAll();
    }

    /**
     * Reloads only when the album's data version differs from this Location's version. Storing the
     * new version also makes Geocoder.deal() ignore a reply for the older request. The address and
     * texture are cleared so the old name is not returned, and any running Loader is cancelled.
     */
    private void reLoad() {
        Debugger.i(TAG, "reLoad");
        if (mAlbum != null && version != mAlbum.getDataVersion()) {
            mAddress = null;
            if (mStringTexture != null) {
                mStringTexture.recycle();
                mStringTexture = null;
            }
            version = mAlbum.getDataVersion();
            if (mTask != null)
                mTask.cancel();
            mTask = mActivity.getThreadPool().submit(new Loader());
        }
    }

    public StringTexture getStringTexture() {
        Debugger.i(TAG, "getStringTexture");
        reLoad();

        StringTexture s;
        switch (state) {
            case 2:
            case 4:
                // Built once and reused for both states.
                if (mUnknown == null) {
                    mUnknown = StringTexture.newInstance(
                                   mActivity.getResources().getString(R.string.map_unknown_locale),
                                   mPaint);
                }
                s = mUnknown;
                break;
            case 3:
                s = mStringTexture;
                break;
            default:
                s = null;
                break;
        }
        return s;
    }

    public void recycle() {
        mGeocoder.recycle();
        if (mTask != null)
            mTask.cancel();
    }

    /**
     * Runs on a pool thread and stops early in state 5 or after cancellation. An empty album sets
     * state 1. Otherwise the first item, which must be a LocalImage, is converted to E6 units by
     * truncation and looked up.
     */
    private class Loader implements ThreadPool.Job<Void> {
        public Void run(ThreadPool.JobContext jc) {
            if (state == 5) {
                return null;
            }
            ArrayList<MediaItem> items = mAlbum.getMediaItem(0, 1);
            if (jc.isCancelled()) {
                return null;
            }
            if (items.size() == 0)
                setState(1);
            else {
                LocalImage item = (LocalImage) items.get(0);
                final int llatE6 = (int) (item.latitude * 1E6);
                final int llngE6 = (int) (item.longitude * 1E6);
                reverseGeocode(llatE6, llngE6);
            }
            return null;
        }
    }

    /**
     * Joins city and district with no separator and skips null parts; city "X" with district "Y"
     * gives "XY". mAddress must be non-null, which holds because both paths set it before state 3.
     */
    private String createTitle() {
        StringBuffer buf = new StringBuffer();
        if (mAddress.city != null)
            buf.append(mAddress.city);

        if (mAddress.district != null)
            buf.append(mAddress.district);
        return buf.toString();
    }

    protected void notifyStatechanged() {
        if (state == 3) {
            mStringTexture = StringTexture.newInstance(createTitle(), mPaint);
        }
        if (mStateListener != null)
            mStateListener.OnStateChange();
    }

    public void setStateListener(StateListener l) {
        mStateListener = l;
    }

    /**
     * On a cache hit the address is used at once and the state becomes 3. On a miss geoPoint is
     * set before add(), because the Geocoder sends it. State 2 makes getStringTexture show the
     * unknown text while the request is pending.
     */
    private void reverseGeocode(int latitudeE6, int longitudeE6) {
        MKGeocoderAddressComponent address = mGeocoder.readAddress(latitudeE6, longitudeE6);
        if (address != null) {
            Debugger.i(TAG, "reverseGeocode: use cache address[" + latitudeE6 + "," + longitudeE6 + "] "
                + Util.logAddress(address));
            mAddress = address;
            setState(3);
        }
        else {
            geoPoint = new GeoPoint(latitudeE6, longitudeE6);
            setState(2);
            mGeocoder.add(this);
        }
    }

}
