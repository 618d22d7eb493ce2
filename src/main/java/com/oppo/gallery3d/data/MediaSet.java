package com.oppo.gallery3d.data;

import java.util.ArrayList;
import java.util.WeakHashMap;

// An album or a set of albums: a list of items and a list of sub-sets, both empty by default.
// reload() brings the set up to date and returns its data version; a change seen in between is
// announced to the content listeners through notifyContentChanged().
public abstract class MediaSet extends MediaObject {
    // Listeners are held weakly: a loader that is dropped stops listening.
    private final WeakHashMap<ContentListener, Object> mListeners =
            new WeakHashMap<ContentListener, Object>();

    public interface ItemConsumer {
        public void consume(int index, MediaItem item);
    }

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    public int getMediaItemCount() {
        return 0;
    }

    // At most count items from position start; fewer when the set ends first.
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    public int getSubMediaSetCount() {
        return 0;
    }

    public MediaSet getSubMediaSet(int index) {
        throw new IndexOutOfBoundsException();
    }

    // True for a set that holds items only, no sub-sets.
    public boolean isLeafAlbum() {
        return false;
    }

    // True while a background load started by reload() is running.
    public boolean isLoading() {
        return false;
    }

    public abstract String getName();

    public abstract long reload();

    public void addContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void notifyContentChanged() {
        ArrayList<ContentListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<ContentListener>(mListeners.keySet());
        }
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }
}
