// Stand-in for the Baidu map SDK's com.baidu.platform.comapi.map.Projection: converts between a map view's
// pixels and points on the earth, in the Web Mercator projection of the map's tiles (the world is
// 256 * 2^zoom pixels wide), for the centre, zoom and size the view had when it was asked.
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {
    private final double mWorldSize;
    private final double mLeft;
    private final double mTop;

    public Projection(GeoPoint center, float zoom, int width, int height) {
        mWorldSize = 256 * Math.pow(2, zoom);
        mLeft = x(center) - width / 2.0;
        mTop = y(center) - height / 2.0;
    }

    public GeoPoint fromPixels(int x, int y) {
        double longitude = (mLeft + x) / mWorldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (mTop + y) / mWorldSize))));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(x(point) - mLeft);
        out.y = (int) Math.round(y(point) - mTop);
        return out;
    }

    private double x(GeoPoint point) {
        return (point.getLongitudeE6() / 1E6 + 180) / 360 * mWorldSize;
    }

    private double y(GeoPoint point) {
        double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * mWorldSize;
    }
}
