// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView: the map on screen, without its tiles (a
// server's drawing). It keeps a centre and a zoom level (3..19) and projects with them (Projection); it
// draws each overlay item's marker centred on its point, pans with a drag, zooms with its built-in + and -
// buttons, and gives a tap on a marker to its overlay's onTap(index). Its listener hears of a finished drag
// (onMapMoveFinish) and of a finished zoom or move by the controller (onMapAnimationFinish), on the main thread.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;
    private static final int BUTTON_DP = 40;

    private final MapController mController = new MapController(this);
    private final List<ItemizedOverlay> mOverlays = new CopyOnWriteArrayList<ItemizedOverlay>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private MKMapViewListener mListener;
    private volatile GeoPoint mCenter = new GeoPoint(0, 0);
    private volatile float mZoom = 12;
    private boolean mZoomControls;
    boolean mClickEnabled = true;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mMoved;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(BUTTON_DP * getResources().getDisplayMetrics().density / 2);
    }

    public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
        mListener = listener;
    }

    public MapController getController() {
        return mController;
    }

    public void setBuiltInZoomControls(boolean on) {
        mZoomControls = on;
        invalidate();
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public float getZoomLevel() {
        return mZoom;
    }

    public Projection getProjection() {
        return new Projection(mCenter, mZoom, getWidth(), getHeight());
    }

    public List<ItemizedOverlay> getOverlays() {
        return mOverlays;
    }

    public void refresh() {
        postInvalidate();
    }

    // Nothing to start or stop: the stand-in loads no tiles.
    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
        mOverlays.clear();
        mListener = null;
    }

    void moveTo(GeoPoint center, float zoom) {
        mCenter = center;
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        notifyListener(false);
    }

    private void notifyListener(final boolean moved) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (moved) {
                    mListener.onMapMoveFinish();
                } else {
                    mListener.onMapAnimationFinish();
                }
            }
        });
    }

    /**
     * Only pointer 0 is followed: a second finger's ACTION_POINTER_DOWN and ACTION_POINTER_UP fall
     * through the switch, so this stub has no pinch zoom, unlike the Baidu MapView, which zooms
     * with a pinch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            mMoved = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mMoved && Math.hypot(x - mDownX, y - mDownY) < mTouchSlop) {
                break;
            }
            mMoved = true;
            mCenter = getProjection().fromPixels(Math.round(getWidth() / 2f - (x - mLastX)),
                    Math.round(getHeight() / 2f - (y - mLastY)));
            mLastX = x;
            mLastY = y;
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            if (mMoved) {
                notifyListener(true);
            } else {
                tap((int) x, (int) y);
            }
            break;
        }
        return true;
    }

    private void tap(int x, int y) {
        if (mZoomControls && button(0).contains(x, y)) {
            moveTo(mCenter, mZoom + 1);
            return;
        }
        if (mZoomControls && button(1).contains(x, y)) {
            moveTo(mCenter, mZoom - 1);
            return;
        }
        if (!mClickEnabled) {
            return;
        }
        Projection projection = getProjection();
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            ItemizedOverlay overlay = mOverlays.get(i);
            ArrayList<OverlayItem> items = overlay.getAllItem();
            for (int j = items.size() - 1; j >= 0; j--) {
                if (markerBounds(overlay, items.get(j), projection).contains(x, y)) {
                    overlay.onTap(j);
                    return;
                }
            }
        }
    }

    // Where an item's marker is drawn: centred on its point.
    private Rect markerBounds(ItemizedOverlay overlay, OverlayItem item, Projection projection) {
        Drawable marker = overlay.getMarker(item);
        Point point = projection.toPixels(item.getPoint(), null);
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        return new Rect(point.x - w / 2, point.y - h / 2, point.x - w / 2 + w, point.y - h / 2 + h);
    }

    // The zoom-in (0) and zoom-out (1) buttons, stacked at the bottom right.
    private Rect button(int index) {
        int size = (int) (BUTTON_DP * getResources().getDisplayMetrics().density);
        int bottom = getHeight() - size / 4 - (1 - index) * size;
        return new Rect(getWidth() - size - size / 4, bottom - size, getWidth() - size / 4, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = getProjection();
        for (ItemizedOverlay overlay : mOverlays) {
            for (OverlayItem item : overlay.getAllItem()) {
                Drawable marker = overlay.getMarker(item);
                marker.setBounds(markerBounds(overlay, item, projection));
                marker.draw(canvas);
            }
        }
        if (mZoomControls) {
            drawButton(canvas, button(0), "+", mZoom < MAX_ZOOM);
            drawButton(canvas, button(1), "-", mZoom > MIN_ZOOM);
        }
    }

    private void drawButton(Canvas canvas, Rect rect, String label, boolean enabled) {
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(rect, mPaint);
        mPaint.setColor(enabled ? Color.BLACK : Color.LTGRAY);
        canvas.drawText(label, rect.centerX(), rect.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
