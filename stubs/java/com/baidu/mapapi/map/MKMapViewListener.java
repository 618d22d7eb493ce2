// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MKMapViewListener: what the map view tells its owner.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
    void onMapMoveFinish();

    void onMapLoadFinish();

    void onMapAnimationFinish();

    void onGetCurrentMap(Bitmap bitmap);

    void onClickMapPoi(MapPoi poi);
}
