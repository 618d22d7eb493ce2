package com.oppo.gallery3d.data;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

// The details of a media object shown to the user: values by key, in key order, and for some
// keys the string resource of their unit.
public class MediaDetails implements Iterable<Entry<Integer, Object>> {
    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();
    private final TreeMap<Integer, Integer> mUnits = new TreeMap<Integer, Integer>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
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
