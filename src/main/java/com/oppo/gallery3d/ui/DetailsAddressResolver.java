/*
 * resolveAddress keeps at most one request in the geocoder: it cancels the previous one, answers
 * from the cache when it can and otherwise queues a Request whose state change reports back. Every
 * answer, cached or not, is posted to the main looper, so the listener is never called during
 * resolveAddress itself.
 */
package com.oppo.gallery3d.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.map.Geocoder;
import com.oppo.gallery3d.map.Location;

// Turns a latitude/longitude into an address through the app's geocoder (its cache first) and
// hands it to the listener on the main thread: null when it cannot be resolved.
public class DetailsAddressResolver {
    private final Geocoder mGeocoder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AddressResolvingListener mListener;
    private Request mRequest;

    public interface AddressResolvingListener {
        public void onAddressAvailable(String address);
    }

    public DetailsAddressResolver(GalleryActivity activity) {
        mGeocoder = ((GalleryApp) ((Activity) activity).getApplication()).getGeocoder();
    }

    // Returns the coordinates as text at once; the address follows through the listener.
    public String resolveAddress(double[] latlng, AddressResolvingListener listener) {
        cancel();
        mListener = listener;
        // Degrees become integer millionths, as GeoPoint takes them: 31.5 gives 31500000, and the
        // cast truncates toward zero.
        int latitude = (int) (latlng[0] * 1e6);
        int longitude = (int) (latlng[1] * 1e6);
        MKGeocoderAddressComponent address = mGeocoder.readAddress(latitude, longitude);
        if (address != null) {
            notifyAddress(address);
        } else {
            // The geocoder is initialized only once a lookup misses the cache.
            if (!mGeocoder.isInitialized()) {
                mGeocoder.init();
            }
            mRequest = new Request();
            mRequest.geoPoint = new GeoPoint(latitude, longitude);
            mRequest.setState(Location.STATE_LOADING);
            mGeocoder.add(mRequest);
        }
        // Coordinates with six decimals each, the %f default, shown until the address arrives.
        return String.format("(%f, %f)", latlng[0], latlng[1]);
    }

    public void cancel() {
        if (mRequest != null) {
            mGeocoder.remove(mRequest);
            mRequest = null;
        }
    }

    private void notifyAddress(MKGeocoderAddressComponent address) {
        final String text = address == null ? null : join(address.province, address.city,
                address.district, address.street, address.streetNumber);
        // The listener is captured now, so a later resolveAddress with another listener does not
        // redirect this answer.
        final AddressResolvingListener listener = mListener;
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAddressAvailable(text);
                }
            }
        });
    }

    private static String join(String... parts) {
        StringBuilder address = new StringBuilder();
        for (String part : parts) {
            // Skips empty parts and any part already contained in the text, so a city named like
            // its province appears once; parts are joined with no separator.
            if (part != null && part.length() > 0 && address.indexOf(part) < 0) {
                address.append(part);
            }
        }
        return address.toString();
    }

    private class Request extends Location {
        @Override
        protected void notifyStatechanged() {
            // Stale requests, cancelled or replaced, are ignored, and mRequest is cleared before
            // notifying so cancel no longer removes a finished request. Other states, such as
            // loading, report nothing.
            if (this != mRequest) return;
            if (state == STATE_LOADED) {
                mRequest = null;
                notifyAddress(mAddress);
            } else if (state == STATE_LOAD_ERROR) {
                mRequest = null;
                notifyAddress(null);
            }
        }
    }
}
