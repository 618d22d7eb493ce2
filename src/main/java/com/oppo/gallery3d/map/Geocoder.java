/*
 * Reverse-geocodes Location objects one at a time through the map SDK's MKSearch and stores the
 * answers in a BlobCache keyed by coordinates. Callers queue a Location with add(). While a
 * request is out, the head of mLoading is that request. The reply reaches
 * ReverseQueue.onGetAddrResult, which calls deal() to pop the head, cache the address, set the
 * Location's state and send the next request. mCurrentVersion and mDiscardHead let replies for
 * stale or cancelled requests be dropped. readAddress lets callers check the cache before they
 * queue anything.
 */
package com.oppo.gallery3d.map;

import android.util.Log;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.BlobCache;
import com.oppo.gallery3d.util.CacheManager;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.ReverseGeocoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Geocoder {

    private static final String TAG = "Geocoder";
    private MKSearch mSearch;
    private final ReverseQueue mMKSearchListener = new ReverseQueue();
    
    private static final String GEO_CACHE_FILE = "rev_baidu_geocoding";
    private static final int GEO_CACHE_MAX_BYTES = 512000;
    private static final int GEO_CACHE_MAX_ENTRIES = 1000;
    private static final int GEO_CACHE_VERSION = 1;
    
    private BlobCache mGeoCache;
    private boolean mIsInit = false;
    
    private boolean isLoading;
    private ArrayList<Location> mLoading = new ArrayList<Location>();
    private long mCurrentVersion;
    private boolean mDiscardHead;
    private MapManager mMapManager;
    

    /**
     * The disk cache is opened before init(), so cache lookups work even when the search cannot be
     * initialized.
     */
    public Geocoder(GalleryApp activity) {
        Debugger.i(TAG, "Geocoder");
        mGeoCache = CacheManager.getCache(activity.getAndroidContext(),
            GEO_CACHE_FILE, GEO_CACHE_MAX_ENTRIES, GEO_CACHE_MAX_BYTES,
            GEO_CACHE_VERSION);
        mMapManager = activity.getMapManager();
        init();
    }

    /**
     * Succeeds at most once. When the network flag is off or the map manager fails, mIsInit stays
     * false and a later call can retry; until then request() fails every queued item.
     */
    public void init() {
        Debugger.i(TAG, "init, GalleryUtils.mNetworkEnable = " + GalleryUtils.mNetworkEnable + "\\mIsInit = " + mIsInit);
        if (GalleryUtils.mNetworkEnable && !mIsInit) {
            if (mMapManager.init()) {
                mIsInit = true;
                mSearch = new MKSearch();
                boolean result = mSearch.init(mMapManager.getBMapManager(), mMKSearchListener);
                Debugger.i(TAG, "init, result = " + result);
            } else {
                Debugger.w(TAG, "init, BMap had not init!");
            }
        }
    }

    public boolean isInitialized() {
        return mIsInit;
    }

    /**
     * Writes five strings in a fixed order: city, district, province, street, streetNumber.
     * readAddress must read them back in the same order.
     */
    private void write2Cache(int latitudeE6, int longtitudeE6, MKGeocoderAddressComponent ai) {
        Debugger.i(TAG, "write2Cache: [" + latitudeE6 + "," + longtitudeE6 + "] " + Util.logAddress(ai));

        // Latitude fills the high 32 bits and longitude the low 32. The mask stops a negative
        // longitude from sign-extending over the latitude bits: longitude -1 contributes
        // 0x00000000ffffffff, not 0xffffffffffffffff.
        final long key = ((long) latitudeE6 << 32) | (longtitudeE6 & 0xffffffffL);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            ReverseGeocoder.writeUTF(dos, ai.city);
            ReverseGeocoder.writeUTF(dos, ai.district);
            ReverseGeocoder.writeUTF(dos, ai.province);
            ReverseGeocoder.writeUTF(dos, ai.street);
            ReverseGeocoder.writeUTF(dos, ai.streetNumber);
            dos.flush();
            
            if (mGeoCache != null) {
                mGeoCache.insert(key, baos.toByteArray());
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a cache miss or an empty blob, and the decoded address on a hit. The key is
     * built the same way as in write2Cache.
     */
    public MKGeocoderAddressComponent readAddress(int latitudeE6, int longtitudeE6) {
        final long key = ((long) latitudeE6 << 32) | (longtitudeE6 & 0xffffffffL);
        MKGeocoderAddressComponent ai = null;

        try {
            byte[] cache = null;
            if (mGeoCache != null) {
                cache = mGeoCache.lookup(key);
            }
            if (cache != null && cache.length != 0) {
                ai = new MKGeocoderAddressComponent();
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cache));

                ai.city = ReverseGeocoder.readUTF(dis);
                ai.district = ReverseGeocoder.readUTF(dis);
                ai.province = ReverseGeocoder.readUTF(dis);
                ai.street = ReverseGeocoder.readUTF(dis);
                ai.streetNumber = ReverseGeocoder.readUTF(dis);
                dis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ai;
    }

    /**
     * Sends a request only when none is out. Otherwise the item waits, and deal() sends it later.
     */
    public synchronized void add(Location l) {
        mLoading.add(l);
        if (!isLoading) {
            request();
        }
    }

    public synchronized void remove(Location l) {
        // the head is the request in flight: its reply takes it out
        if (mLoading.indexOf(l) > 0) {
            mLoading.remove(l);
        }
    }

    /**
     * Empties the whole queue, whichever Location added each entry.
     */
    public synchronized void cancelAll() {
        Location inFlight = (isLoading && mLoading.size() > 0) ? mLoading.get(0) : null;
        mLoading.clear();
        if (inFlight != null) {
            // keep the request in flight at the head: its reply takes it out and is dropped
            mLoading.add(inFlight);
            mDiscardHead = true;
        } else {
            isLoading = false;
        }
    }

    public synchronized void recycle() {
        Debugger.d(TAG, "recycle: ");
        cancelAll();
    }

    /**
     * Only the reverse-geocode callback does any work; every other search callback is empty.
     */
    private class ReverseQueue implements MKSearchListener {
        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {
        }
        
        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
        }
        
        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {
        }
        
        @Override
        public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
        }
        
        @Override
        public void onGetPoiResult(MKPoiResult result, int type, int iError) {
        }
        
        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult result, int type,
                int error) {
            
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result,
                int iError) {
            
        }
        
        @Override
        public void onGetAddrResult(MKAddrInfo res, int error) {
            // 错误号可参考MKEvent中的定义
            Debugger.d(TAG, "onGetAddrResult: ");
            // Any error pops the head as a failure. A successful reply of another type leaves the
            // queue as it is.
            if (error != 0) {
                Log.i(TAG, "onGetAddrResult: error=" + error);
                deal(res, true);
            } else if (res.type == MKAddrInfo.MK_REVERSEGEOCODE) {
                deal(res, false);
            }
        }
    }

    /**
     * Runs on the SDK callback thread and pops the head, which is the request this reply belongs
     * to. The result is applied only if the head was not cancelled and its version still equals
     * mCurrentVersion, which request() copied from it when sending. A Location whose version
     * changed in the meantime therefore keeps its new state. On success the address is cached and,
     * unless the Location is in state 5, stored with state 3. On failure the state becomes 4. In
     * both cases the next request follows.
     */
    private synchronized void deal(MKAddrInfo res, boolean error) {
        if (mLoading.size() == 0) {
            isLoading = false;
            return;
        }
        Location l = mLoading.remove(0);
        boolean discard = mDiscardHead;
        mDiscardHead = false;
        if (!discard && mCurrentVersion == l.version) {
            if (!error) {
                write2Cache(l.geoPoint.getLatitudeE6(), l.geoPoint.getLongitudeE6(), res.addressComponents);
                if (l.state != 5) {
                    l.mAddress = res.addressComponents;
                    l.setState(3);
                }
            } else {
                if (l.state != 5) {
                    l.setState(4);
                }
            }
        }
        if (mLoading.size() > 0)
            request();
        else
            isLoading = false;
    }

    /**
     * Callers must hold the monitor; add() and deal() do. Walks the queue until one request is
     * accepted. A head that cannot be sent, because the search is not initialized or
     * reverseGeocode returns nonzero, gets state 4 and is dropped. isLoading ends true only when a
     * request is out.
     */
    private void request() {
        while (true) {
            Debugger.d(TAG, "request: mLoading.size()=" + mLoading.size());
            if (mLoading.size() == 0) {
                isLoading = false;
                return;
            } else if (!mIsInit || mSearch == null) {
                Location l = mLoading.get(0);
                mCurrentVersion = l.version;
                l.setState(4);
                mLoading.remove(0);
            } else {
                Location l = mLoading.get(0);
                mCurrentVersion = l.version;
                int result = mSearch.reverseGeocode(l.geoPoint);
                Debugger.d(TAG, "request: " + l + "," + l.geoPoint + " result=" + result);
                if (result == 0) {
                    break;
                } else {
                    l.setState(4);
                    mLoading.remove(0);
                }
            }
        }
        isLoading = true;
    }
}
