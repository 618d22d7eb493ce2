package com.oppo.gallery3d.data;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

// The details of a media object shown to the user: values by key, in key order, and for some
// keys the string resource of their unit.
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    // A double[] {latitude, longitude}.
    public static final int INDEX_LOCATION = 4;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_SIZE = 10;
    public static final int INDEX_PATH = 200;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();
    private final TreeMap<Integer, Integer> mUnits = new TreeMap<Integer, Integer>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }

    public Object getDetail(int index) {
        return mDetails.get(index);
    }

    public void setUnit(int index, int unit) {
        mUnits.put(index, unit);
    }

    public int size() {
        return mDetails.size();
    }

    @Override
    public Iterator<Entry<Integer, Object>> iterator() {
        return mDetails.entrySet().iterator();
    }

    public boolean hasUnit(int index) {
        return mUnits.containsKey(index);
    }

    public int getUnit(int index) {
        return mUnits.get(index);
    }
}
