// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.MKSearch: searches answered by Baidu's servers.
// Reverse geocoding answers later on the main thread, as the SDK does, with the nearest entry of the place
// list stubs/geocoding/places.csv (a resource), or with an error when every entry is farther than MAX_DISTANCE_KM.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MKSearch {
    private static final String TAG = "MKSearch";
    private static final String PLACES = "stubs/geocoding/places.csv";
    private static final double MAX_DISTANCE_KM = 100;
    private static final double EARTH_RADIUS_KM = 6371;
    // MKEvent.ERROR_RESULT_NOT_FOUND
    private static final int ERROR_RESULT_NOT_FOUND = 100;

    private static ArrayList<String[]> sPlaces;

    private BMapManager mManager;
    private MKSearchListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public boolean init(BMapManager manager, MKSearchListener listener) {
        mManager = manager;
        mListener = listener;
        return manager != null;
    }

    public int reverseGeocode(final GeoPoint point) {
        if (mManager == null || point == null) {
            return -1;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] place = findNearest(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
                if (place == null) {
                    mListener.onGetAddrResult(null, ERROR_RESULT_NOT_FOUND);
                    return;
                }
                MKAddrInfo info = new MKAddrInfo();
                info.type = MKAddrInfo.MK_REVERSEGEOCODE;
                info.addressComponents = new MKGeocoderAddressComponent();
                info.addressComponents.province = place[2];
                info.addressComponents.city = place[3];
                info.addressComponents.district = place[4];
                // Street and street number are always empty strings in this stub, which matches a
                // point only to the province, city and district of a listed place. The SDK's
                // server answer can fill them in for the exact point.
                info.addressComponents.street = "";
                info.addressComponents.streetNumber = "";
                mListener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }

    private static String[] findNearest(double lat, double lon) {
        String[] nearest = null;
        double best = MAX_DISTANCE_KM;
        for (String[] place : getPlaces()) {
            double d = distanceKm(lat, lon, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        return nearest;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private static synchronized ArrayList<String[]> getPlaces() {
        if (sPlaces == null) {
            sPlaces = new ArrayList<String[]>();
            InputStream in = MKSearch.class.getClassLoader().getResourceAsStream(PLACES);
            if (in == null) {
                Log.w(TAG, "no place list " + PLACES);
                return sPlaces;
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    sPlaces.add(line.split(","));
                }
                reader.close();
            } catch (IOException e) {
                Log.w(TAG, "read " + PLACES, e);
            }
        }
        return sPlaces;
    }
}
