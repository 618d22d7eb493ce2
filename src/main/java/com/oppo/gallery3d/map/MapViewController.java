/*
 * Wraps a Baidu MapView taken from the activity layout. It sets the view's zoom from a saved
 * preference and centres it on the given coordinates. After each finished move or animation, it
 * reports the visible area to one MapChangeListener as a rectangle in micro-degrees. The host
 * activity must forward onResume, onPause and onDestroy, and onDestroy saves the zoom so the next
 * controller starts at it. If the activity has no map manager, no view is set up and the lifecycle
 * methods do nothing.
 */
package com.oppo.gallery3d.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.util.Debugger;

public class MapViewController {
    @SuppressWarnings("unused")
    private static final String TAG = "MapViewController";
    private static final String KEY_MAP_ZOOM_LEVEL = "map-zoom-level";
    /**
     * Zoom used when no level has been saved yet.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 9;
    private final MapActivity mActivity;
    private BMapManager mBMapManager;
    private MapView mMapView;
    private MapController mMapController;
    private MapChangeListener mMapChangeListener;
    /**
     * Reused by every getVisibilityRect call, so a caller that keeps the returned Rect sees its
     * values change on the next map update.
     */
    private Rect mMapRect = new Rect();

    public interface MapChangeListener {
        void onChange(Rect rect);
    }

    /**
     * Latitude and longitude are in degrees; initView scales them to micro-degrees.
     */
    public MapViewController(MapActivity activity, double latitude,
            double longitude) {
        mActivity = activity;
        if (mActivity.getMapManager() == null) {
            Log.w(TAG, "MapViewController: MapManager is null");
            return;
        }
        mBMapManager = mActivity.getMapManager().getBMapManager();
        initView(latitude, longitude);
    }

    public MapView getMapView() {
        return mMapView;
    }

    public void setMapChangeListener(MapChangeListener listener) {
        mMapChangeListener = listener;
    }

    /**
     * Only a finished pan or a finished animation, such as a zoom, triggers updateMapState; the
     * load, snapshot and POI-click callbacks do nothing.
     */
    private final MKMapViewListener mMKMapViewListener = new MKMapViewListener() {

        @Override
        public void onMapMoveFinish() {
            updateMapState();
        }

        @Override
        public void onMapLoadFinish() {

        }

        @Override
        public void onMapAnimationFinish() {
            updateMapState();
        }

        @Override
        public void onGetCurrentMap(Bitmap bitmap) {

        }

        @Override
        public void onClickMapPoi(MapPoi poi) {

        }
    };

    private void updateMapState() {
        Debugger.d(TAG, "updateMapState: MapCenter=" + mMapView.getMapCenter()
                + " Zoom=" + mMapView.getZoomLevel());
        if (mMapChangeListener != null) {
            mMapChangeListener.onChange(getVisibilityRect());
        }
    }

    /**
     * Projects the view's top-left and bottom-right pixels back to geographic points. Left and
     * right hold longitudes, and top and bottom hold latitudes, all scaled by 1E6. Returns null
     * before layout, when width or height is zero, or when either corner cannot be projected.
     */
    public Rect getVisibilityRect() {
        if (mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
            return null;
        }
        Projection projection = mMapView.getProjection();
        // left top
        GeoPoint tmpPoint = projection.fromPixels(0, 0);
        if (tmpPoint == null) {
            return null;
        }
        mMapRect.left = tmpPoint.getLongitudeE6();
        mMapRect.top = tmpPoint.getLatitudeE6();
        // right bottom
        tmpPoint = projection.fromPixels(mMapView.getWidth(),
                mMapView.getHeight());
        if (tmpPoint == null) {
            return null;
        }
        mMapRect.right = tmpPoint.getLongitudeE6();
        mMapRect.bottom = tmpPoint.getLatitudeE6();
        return mMapRect;
    }

    private void initView(double latitude, double longitude) {
        mMapView = (MapView) mActivity.findViewById(R.id.bmapView);
        // Registering with the map manager is what delivers the move and animation callbacks to
        // mMKMapViewListener.
        mMapView.regMapViewListener(mBMapManager, mMKMapViewListener);
        mMapController = mMapView.getController();

        mMapController.enableClick(true);
        mMapController.setZoom(getZoomLevel(mActivity));
        /**
         * 显示内置缩放控件
         */
        mMapView.setBuiltInZoomControls(true);

        // GeoPoint takes integer coordinates in micro-degrees
        GeoPoint center = new GeoPoint((int) (latitude * 1E6),
                (int) (longitude * 1E6));

        // For example, a latitude of 39.915 becomes 39915000 micro-degrees; the int cast drops any
        // fraction below one micro-degree.
        mMapController.setCenter(center);
    }

    public void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * The zoom must be read before destroy. Nulling the view turns later onDestroy, onResume and
     * onPause calls into no-ops.
     */
    public void onDestroy() {
        if (mMapView != null) {
            putZoomLevel(mActivity, mMapView.getZoomLevel());
            mMapView.destroy();
            mMapView = null;
        }
    }

    private static void putZoomLevel(Context context, float zoom) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Comparing with the stored value, or 9 when none is stored, skips a synchronous commit
        // when nothing changed.
        if (pref.getFloat(KEY_MAP_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL) == zoom) {
            // avoid commit
            return;
        }
        pref.edit().putFloat(KEY_MAP_ZOOM_LEVEL, zoom).commit();
    }

    private static float getZoomLevel(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getFloat(KEY_MAP_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL);
    }

}
