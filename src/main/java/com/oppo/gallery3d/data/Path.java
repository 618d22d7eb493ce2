package com.oppo.gallery3d.data;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

// A media path such as "/local/image/item/12". There is at most one live Path object for each
// path string, so paths can be compared with == and used as hash keys. A path also remembers,
// weakly, the media object that was created for it.
public class Path {
    private static final Path sRoot = new Path(null, "ROOT");

    private final Path mParent;
    private final String mSegment;
    private WeakReference<MediaObject> mObject;
    private ChildCache mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public Path getChild(String segment) {
        synchronized (Path.class) {
            if (mChildren == null) {
                mChildren = new ChildCache();
            } else {
                Path p = mChildren.get(segment);
                if (p != null) return p;
            }
            Path p = new Path(this, segment);
            mChildren.put(segment, p);
            return p;
        }
    }

    public Path getParent() {
        return mParent;
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    void setObject(MediaObject object) {
        synchronized (Path.class) {
            mObject = new WeakReference<MediaObject>(object);
        }
    }

    MediaObject getObject() {
        synchronized (Path.class) {
            return (mObject == null) ? null : mObject.get();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    // The segments from the first to the last.
    String[] split() {
        ArrayList<String> segments = new ArrayList<String>();
        for (Path p = this; p != sRoot; p = p.mParent) {
            segments.add(0, p.mSegment);
        }
        return segments.toArray(new String[segments.size()]);
    }

    // "/local/image/12" and "local/image/12" give the same path; empty segments are skipped.
    public static Path fromString(String s) {
        Path current = sRoot;
        for (String segment : s.split("/")) {
            if (segment.length() > 0) {
                current = current.getChild(segment);
            }
        }
        return current;
    }

    // The first segment, which names the media source ("local" for "/local/image/12").
    public String getPrefix() {
        if (this == sRoot) return "";
        Path p = this;
        while (p.mParent != sRoot) {
            p = p.mParent;
        }
        return p.mSegment;
    }

    // The last segment ("12" for "/local/image/12").
    public String getSuffix() {
        return mSegment;
    }

    // Children are held weakly: a path that nobody refers to any more is dropped, and the next
    // lookup of the same string makes a new one.
    private static class ChildCache {
        private final HashMap<String, Entry> mMap = new HashMap<String, Entry>();
        private final ReferenceQueue<Path> mQueue = new ReferenceQueue<Path>();

        private static class Entry extends WeakReference<Path> {
            final String mKey;

            Entry(String key, Path value, ReferenceQueue<Path> queue) {
                super(value, queue);
                mKey = key;
            }
        }

        private void cleanUp() {
            Entry entry = (Entry) mQueue.poll();
            while (entry != null) {
                if (mMap.get(entry.mKey) == entry) {
                    mMap.remove(entry.mKey);
                }
                entry = (Entry) mQueue.poll();
            }
        }

        Path get(String key) {
            cleanUp();
            Entry entry = mMap.get(key);
            return entry == null ? null : entry.get();
        }

        void put(String key, Path value) {
            cleanUp();
            mMap.put(key, new Entry(key, value, mQueue));
        }
    }
}
