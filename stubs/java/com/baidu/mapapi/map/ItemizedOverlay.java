// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.ItemizedOverlay: a layer of markers on a MapView.
// The map view draws each item's marker centred on its point and gives a tap on one to onTap(index).
// Items may be added and removed from any thread.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ItemizedOverlay {
    private final Drawable mDefaultMarker;
    private final ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        mDefaultMarker = defaultMarker;
    }

    protected boolean onTap(int index) {
        return false;
    }

    public synchronized OverlayItem getItem(int index) {
        return mItems.get(index);
    }

    public synchronized int size() {
        return mItems.size();
    }

    public synchronized void addItem(OverlayItem item) {
        mItems.add(item);
    }

    public synchronized void removeItem(OverlayItem item) {
        mItems.remove(item);
    }

    public synchronized ArrayList<OverlayItem> getAllItem() {
        return new ArrayList<OverlayItem>(mItems);
    }

    // The marker an item is drawn with.
    Drawable getMarker(OverlayItem item) {
        Drawable marker = item.getMarker();
        return marker != null ? marker : mDefaultMarker;
    }
}
