/*
 * The ring array is indexed by slot modulo its length, and the active range is clamped to both the
 * album size and that length. AlbumDataLoader reports size and item changes here, and they are
 * passed on to the single Listener, which also hears when a thumbnail texture is ready. Each
 * decode runs through a ThumbnailLoader on the pool, and its result is applied on the handler's
 * thread. resume, pause and setNonVisibleActive start or cancel pending decodes across the active
 * range, and destroy frees everything and detaches from the loader.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.os.Message;

import com.oppo.gallery3d.app.AlbumDataLoader;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

// The thumbnails of the items in a window of an album: the slots between setActiveWindow's
// start and end get an entry whose micro thumbnail is decoded on the thread pool. At most
// cacheSize entries are kept; entries that leave the window are released.
public class AlbumSlidingWindow implements AlbumDataLoader.DataListener {
    private static final String TAG = "AlbumSlidingWindow";
    private static final int MSG_UPDATE_ENTRY = 0;

    public interface Listener {
        public void onSizeChanged(int size);

        public void onContentChanged();
    }

    /**
     * item, and with it path, is null when the loader has no active item for the slot; such an
     * entry never requests a thumbnail.
     */
    public static class AlbumEntry {
        public MediaItem item;
        public Path path;
        public int rotation;
        public BitmapTexture content;
        public long loadedTime;
        private ThumbnailLoader contentLoader;
    }

    private final AlbumDataLoader mSource;
    private final AlbumEntry[] mData;
    private final SynchronizedHandler mHandler;
    private final ThreadPool mThreadPool;
    private int mSize;
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    private boolean mIsActive = false;
    private boolean mFallbackAnim = false;
    private Listener mListener;

    public AlbumSlidingWindow(GalleryActivity activity, AlbumDataLoader source, int cacheSize) {
        source.setDataListener(this);
        mSource = source;
        mData = new AlbumEntry[cacheSize];
        mSize = source.size();
        mThreadPool = activity.getThreadPool();
        mHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                ((ThumbnailLoader) message.obj).updateEntry();
            }
        };
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    // With the status on, thumbnails that arrive are faded in from the time they were loaded.
    public void resetFallbackAnimStatus(boolean enabled) {
        mFallbackAnim = enabled;
    }

    public boolean isFallbackAnimEnabled() {
        return mFallbackAnim;
    }

    public AlbumEntry get(int slotIndex) {
        if (slotIndex < mActiveStart || slotIndex >= mActiveEnd) return null;
        return mData[slotIndex % mData.length];
    }

    public int size() {
        return mSize;
    }

    public void setActiveWindow(int start, int end, boolean unexpanded) {
        // With size 50 and 32 cells, start 40 and end 80 become 40 to 50. A start of 60 becomes
        // 50, giving an empty range.
        end = Math.min(Math.min(end, mSize), start + mData.length);
        start = Math.max(0, Math.min(start, end));
        if (start == mActiveStart && end == mActiveEnd) return;
        // Leaving slots are freed first, since freeing nulls a cell that a newly prepared slot may
        // share.
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            if (i < start || i >= end) freeSlotContent(i);
        }
        // The old bounds are kept because the fields are overwritten before the loop that decides
        // which slots are new.
        int oldStart = mActiveStart;
        int oldEnd = mActiveEnd;
        mActiveStart = start;
        mActiveEnd = end;
        for (int i = start; i < end; ++i) {
            if (i < oldStart || i >= oldEnd) prepareSlotContent(i);
        }
        // Asks for every active slot; slots that already have a texture or no item are skipped
        // inside requestSlotImage.
        if (mIsActive) requestThumbnails();
    }

    // A day scrolled out of sight but kept active keeps loading; otherwise its pending decodes
    // are cancelled (loaded thumbnails stay).
    public void setNonVisibleActive(boolean active, boolean unexpanded) {
        // While paused nothing changes, so this call cannot restart loading.
        if (!mIsActive) return;
        if (active) {
            requestThumbnails();
        } else {
            cancelThumbnails();
        }
    }

    public void resume() {
        mIsActive = true;
        requestThumbnails();
    }

    public void pause() {
        mIsActive = false;
        cancelThumbnails();
    }

    /**
     * Entries stay with their item and path, but textures and loaders go. A later request builds a
     * new loader and decodes again.
     */
    public void freeTextures() {
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            AlbumEntry entry = mData[i % mData.length];
            if (entry == null) continue;
            if (entry.content != null) entry.content.recycle();
            if (entry.contentLoader != null) entry.contentLoader.recycle();
            entry.content = null;
            entry.contentLoader = null;
        }
    }

    public void destroy() {
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            freeSlotContent(i);
        }
        mActiveStart = mActiveEnd = 0;
        mSource.setDataListener(null);
    }

    private void requestThumbnails() {
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            requestSlotImage(i);
        }
    }

    private void cancelThumbnails() {
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            AlbumEntry entry = mData[i % mData.length];
            // Slots that already hold a texture are left alone; only unfinished decodes are
            // cancelled.
            if (entry != null && entry.contentLoader != null && entry.content == null) {
                entry.contentLoader.cancelLoad();
            }
        }
    }

    private void requestSlotImage(int slotIndex) {
        AlbumEntry entry = mData[slotIndex % mData.length];
        if (entry == null || entry.content != null || entry.item == null) return;
        // A loader is made once per entry and reused, so a decode cancelled by pause is restarted
        // through the same object.
        if (entry.contentLoader == null) {
            entry.contentLoader = new ThumbnailLoader(slotIndex, entry.item);
        }
        entry.contentLoader.startLoad();
    }

    private void prepareSlotContent(int slotIndex) {
        AlbumEntry entry = new AlbumEntry();
        // Slots the loader has not made active get an entry with a null item.
        MediaItem item = mSource.isActive(slotIndex) ? mSource.get(slotIndex) : null;
        entry.item = item;
        entry.path = item == null ? null : item.getPath();
        entry.rotation = item == null ? 0 : item.getRotation();
        mData[slotIndex % mData.length] = entry;
    }

    private void freeSlotContent(int slotIndex) {
        AlbumEntry entry = mData[slotIndex % mData.length];
        if (entry == null) return;
        if (entry.content != null) entry.content.recycle();
        if (entry.contentLoader != null) entry.contentLoader.recycle();
        mData[slotIndex % mData.length] = null;
    }

    @Override
    public void onSizeChanged(int size) {
        // A repeated size does not reach the listener.
        if (mSize == size) return;
        mSize = size;
        if (mListener != null) mListener.onSizeChanged(size);
    }

    @Override
    public void onContentChanged(int index) {
        if (index < mActiveStart || index >= mActiveEnd) return;
        AlbumEntry entry = mData[index % mData.length];
        MediaItem item = mSource.isActive(index) ? mSource.get(index) : null;
        // Compares the item object itself. The same object leaves the slot, its texture and its
        // loader untouched.
        if (entry != null && entry.item == item) return;
        freeSlotContent(index);
        prepareSlotContent(index);
        if (mIsActive) requestSlotImage(index);
        if (mListener != null) mListener.onContentChanged();
    }

    private class ThumbnailLoader extends BitmapLoader {
        private final int mSlotIndex;
        private final MediaItem mItem;

        public ThumbnailLoader(int slotIndex, MediaItem item) {
            mSlotIndex = slotIndex;
            mItem = item;
        }

        @Override
        protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> l) {
            // The micro-thumbnail job of the item is run on the pool, with this loader receiving
            // the result.
            return mThreadPool.submit(mItem.requestImage(MediaItem.TYPE_MICROTHUMBNAIL), this);
        }

        @Override
        protected void recycleBitmap(Bitmap bitmap) {
            MediaItem.getMicroThumbPool().recycle(bitmap);
        }

        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            mHandler.obtainMessage(MSG_UPDATE_ENTRY, this).sendToTarget();
        }

        public void updateEntry() {
            Bitmap bitmap = getBitmap();
            if (bitmap == null) return;
            AlbumEntry entry = get(mSlotIndex);
            // The slot may have been freed or rebuilt with a new loader since this decode began,
            // for example when scrolled away and back. In that case the result is dropped.
            if (entry == null || entry.contentLoader != this) return;
            entry.content = new BitmapTexture(bitmap);
            // Records when the texture arrived, which the fade-in described for the fallback
            // status measures from.
            entry.loadedTime = AnimationTime.get();
            if (mListener != null) mListener.onContentChanged();
        }
    }
}
