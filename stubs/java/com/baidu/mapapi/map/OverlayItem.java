// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.OverlayItem: one marker of an ItemizedOverlay, at a
// point, drawn with its own marker or else with the overlay's default one.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
    private GeoPoint mPoint;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public void setGeoPoint(GeoPoint point) {
        mPoint = point;
    }

    public Drawable getMarker() {
        return mMarker;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }
}
