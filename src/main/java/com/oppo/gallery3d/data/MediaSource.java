package com.oppo.gallery3d.data;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

// Makes the media objects of one path namespace, named by the first path segment (its prefix).
public abstract class MediaSource {
    private static final String TAG = "MediaSource";

    private final String mPrefix;

    protected MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    // Builds the object for a path of this source; DataManager calls it under DataManager.LOCK
    // when the path has no live object.
    public abstract MediaObject createMediaObject(Path path);

    // The path of the object behind a content URI, or null if this source does not know it.
    public Path findPathByUri(Uri uri, String type) {
        return null;
    }

    // The path of the set an item belongs to by default, or null.
    public Path getDefaultSetOf(Path item) {
        return null;
    }

    // Gives each listed item to the consumer with the id it was listed with. Sources that can
    // fetch many items in one query override this; here each item is looked up on its own.
    public void mapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            PathId pid = list.get(i);
            MediaObject obj;
            synchronized (DataManager.LOCK) {
                obj = pid.path.getObject();
                if (obj == null) {
                    try {
                        obj = createMediaObject(pid.path);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "cannot create media object: " + pid.path, e);
                    }
                }
            }
            if (obj != null) {
                consumer.consume(pid.id, (MediaItem) obj);
            }
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public static class PathId {
        public Path path;
        public int id;

        public PathId(Path path, int id) {
            this.path = path;
            this.id = id;
        }
    }
}
