// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapController: moves and zooms its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    // Whether taps on the map reach its overlays.
    public void enableClick(boolean enable) {
        mMapView.mClickEnabled = enable;
    }

    public void setZoom(float zoom) {
        mMapView.moveTo(mMapView.getMapCenter(), zoom);
    }

    public void setCenter(GeoPoint center) {
        mMapView.moveTo(center, mMapView.getZoomLevel());
    }
}
