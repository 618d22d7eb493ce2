package com.oppo.gallery3d.map;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

// Debug drawing on the map: a red dot on a point, blue dots on the corners of a region given as
// longitude (left, right) and latitude (top, bottom) in degrees * 1E6.
public class DebugGeoPoint {
    private static final int DOT_SIZE = 8;

    public static void drawPoint(MapView mapView, GeoPoint point) {
        ItemizedOverlay overlay = new ItemizedOverlay(newDot(Color.RED), mapView);
        overlay.addItem(new OverlayItem(point, "", ""));
        mapView.getOverlays().add(overlay);
    }

    public static void drawRect(MapView mapView, Rect rect) {
        ItemizedOverlay overlay = new ItemizedOverlay(newDot(Color.BLUE), mapView);
        overlay.addItem(new OverlayItem(new GeoPoint(rect.top, rect.left), "", ""));
        overlay.addItem(new OverlayItem(new GeoPoint(rect.top, rect.right), "", ""));
        overlay.addItem(new OverlayItem(new GeoPoint(rect.bottom, rect.left), "", ""));
        overlay.addItem(new OverlayItem(new GeoPoint(rect.bottom, rect.right), "", ""));
        mapView.getOverlays().add(overlay);
    }

    private static ShapeDrawable newDot(int color) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(color);
        dot.setIntrinsicWidth(DOT_SIZE);
        dot.setIntrinsicHeight(DOT_SIZE);
        return dot;
    }
}
