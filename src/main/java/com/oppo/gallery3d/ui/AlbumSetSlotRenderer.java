/*
 * Keeps one entry per album for the active slot range in a ring array of CACHE_SIZE cells, indexed
 * by slot modulo that size. SlotView's range callbacks and the loader's change callbacks drive it.
 * Each entry's background job counts the album and decodes its first item's micro thumbnail.
 * Completion is posted to a handler built on the GL root, which builds the textures and
 * invalidates the view. resume and pause start or cancel loads for entries still without a cover,
 * while title textures are made lazily on first draw.
 */
package com.oppo.gallery3d.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.AlbumSetDataLoader;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;

// Draws the albums of an album set: each slot the cover (the album's first item) with a band
// holding the album's name and item count, and the check mark of a selected or hidden album. The
// cover and count of the visible albums are loaded on the thread pool.
public class AlbumSetSlotRenderer implements SlotView.SlotRenderer, AlbumSetDataLoader.DataListener {
    private static final String TAG = "AlbumSetSlotRenderer";
    private static final int PLACEHOLDER_COLOR = 0xFF222222;
    private static final int LABEL_BACKGROUND_COLOR = 0x99000000;
    private static final int SELECTED_COVER_COLOR = 0x66000000;
    /**
     * Upper bound on the active range; because the range never exceeds it, no two active slots
     * share a cell of the modulo-indexed array.
     */
    private static final int CACHE_SIZE = 96;

    private final GalleryActivity mActivity;
    private final SlotView mSlotView;
    private final AlbumSetDataLoader mSource;
    private final SelectionManager mSelectionManager;
    private final ThreadPool mThreadPool;
    private final SynchronizedHandler mHandler;
    private final ResourceTexture mCheckedIcon;
    private final AlbumSetEntry[] mData = new AlbumSetEntry[CACHE_SIZE];
    private final TextPaint mTitlePaint;
    private final TextPaint mCountPaint;
    private final int mLabelHeight;
    private final int mLeftMargin;
    private int mSlotWidth;
    /**
     * The active range is half-open, from mActiveStart up to but not including mActiveEnd.
     */
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    /**
     * Decides whether a newly prepared entry starts loading at once or waits for resume.
     */
    private boolean mIsActive = false;

    public AlbumSetSlotRenderer(GalleryActivity activity, SlotView slotView,
            AlbumSetDataLoader source, SelectionManager selectionManager) {
        mActivity = activity;
        mSlotView = slotView;
        mSource = source;
        mSelectionManager = selectionManager;
        mThreadPool = activity.getThreadPool();
        Resources res = activity.getResources();
        mTitlePaint = StringTexture.getDefaultPaint(
                res.getDimensionPixelSize(R.dimen.albumset_title_font_size), 0xFFFFFFFF);
        mCountPaint = StringTexture.getDefaultPaint(
                res.getDimensionPixelSize(R.dimen.albumset_count_font_size),
                res.getColor(R.color.albumset_note_font_color));
        mLabelHeight = res.getDimensionPixelSize(R.dimen.albumset_label_background_height);
        mLeftMargin = res.getDimensionPixelSize(R.dimen.albumset_left_margin);
        mCheckedIcon = new ResourceTexture(activity.getAndroidContext(),
                R.drawable.ic_timer_select_all);
        // The load finishes on a pool thread; this handler runs updateEntry on the GL root's side
        // instead, so textures are built outside the pool.
        mHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                ((AlbumSetEntry) message.obj).updateEntry();
            }
        };
        // From here on the loader reports size and content changes to this renderer.
        source.setModelListener(this);
    }

    // The album drawn in the slot, or null.
    public MediaSet getMediaSet(int index) {
        return mSource.getMediaSet(index);
    }

    public void resume() {
        mIsActive = true;
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            AlbumSetEntry entry = mData[i % CACHE_SIZE];
            // Entries that already have a cover keep it; only those still missing one are started.
            if (entry != null && entry.content == null) entry.startLoad();
        }
    }

    public void pause() {
        mIsActive = false;
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            AlbumSetEntry entry = mData[i % CACHE_SIZE];
            if (entry != null && entry.content == null) entry.cancelLoad();
        }
    }

    public void destroy() {
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            freeSlot(i);
        }
        // With an empty range, the next onVisibleRangeChanged treats every slot as new and
        // prepares it.
        mActiveStart = mActiveEnd = 0;
        mCheckedIcon.recycle();
    }

    @Override
    public void onSizeChanged(int size) {
        mSlotView.setSlotCount(size);
    }

    // An album whose set was reloaded gets its cover and count again.
    @Override
    public void onContentChanged(int index) {
        // Changes outside the active range are ignored. An active slot is rebuilt from scratch,
        // dropping its old cover, title and count textures.
        if (index < mActiveStart || index >= mActiveEnd) return;
        freeSlot(index);
        prepareSlot(index);
        mSlotView.invalidate();
    }

    @Override
    public void onVisibleRangeChanged(int start, int end) {
        // Clamping keeps the ring from folding onto itself. For example, start 10 and end 200
        // become 10 to 106, and slots from 106 on render nothing.
        end = Math.min(end, start + CACHE_SIZE);
        // Leaving slots are freed before new ones are prepared, because freeing nulls the shared
        // cell. Going from 0..96 to 96..192, slot 0 and slot 96 share cell 0, and the reverse
        // order would drop slot 96's new entry.
        for (int i = mActiveStart; i < mActiveEnd; ++i) {
            if (i < start || i >= end) freeSlot(i);
        }
        // Slots already in the old range keep their entries and loads; only newly entered slots
        // get an entry.
        for (int i = start; i < end; ++i) {
            if (i < mActiveStart || i >= mActiveEnd) prepareSlot(i);
        }
        mActiveStart = start;
        mActiveEnd = end;
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
        mSlotWidth = width;
    }

    @Override
    public void prepareDrawing() {
    }

    @Override
    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        // Layers are drawn bottom-up: cover or placeholder, translucent band along the bottom,
        // title on the left, count on the right, and for a checked album a tint over everything
        // with the icon in the top-right corner.
        AlbumSetEntry entry = index >= mActiveStart && index < mActiveEnd
                ? mData[index % CACHE_SIZE] : null;
        if (entry == null) return 0;
        if (entry.content == null) {
            canvas.fillRect(0, 0, width, height, PLACEHOLDER_COLOR);
        } else {
            entry.content.draw(canvas, 0, 0, width, height);
        }
        canvas.fillRect(0, height - mLabelHeight, width, mLabelHeight, LABEL_BACKGROUND_COLOR);
        // The title is cut to the slot width minus a margin on each side and turned into a texture
        // once, on the first draw.
        if (entry.titleTexture == null) {
            String title = TextUtils.ellipsize(entry.title, mTitlePaint,
                    width - 2 * mLeftMargin, TextUtils.TruncateAt.END).toString();
            entry.titleTexture = StringTexture.newInstance(title, mTitlePaint);
        }
        // Centres the text in the band. With height 300, band 60 and text 20, y = 240 + 20 = 260.
        entry.titleTexture.draw(canvas, mLeftMargin,
                height - mLabelHeight + (mLabelHeight - entry.titleTexture.getHeight()) / 2);
        // The count shows only after the background load has completed and updateEntry has built
        // its texture.
        if (entry.countTexture != null) {
            entry.countTexture.draw(canvas, width - mLeftMargin - entry.countTexture.getWidth(),
                    height - mLabelHeight + (mLabelHeight - entry.countTexture.getHeight()) / 2);
        }
        if (isChecked(entry)) {
            canvas.fillRect(0, 0, width, height, SELECTED_COVER_COLOR);
            mCheckedIcon.draw(canvas, width - mCheckedIcon.getWidth(), 0);
        }
        return 0;
    }

    // Selected in selection mode; in a hide-folder mode, checked means hidden.
    private boolean isChecked(AlbumSetEntry entry) {
        // In either hide-folder mode the hidden state decides the check mark, whatever the
        // selection mode.
        if (mSelectionManager.inHideFolderMode() || mSelectionManager.inHideCloudFolderMode()) {
            return mSelectionManager.isItemSelectedInHideFolderMode(entry.set.getPath());
        }
        return mSelectionManager.inSelectionMode()
                && mSelectionManager.isItemSelected(entry.set.getPath());
    }

    private void prepareSlot(int index) {
        MediaSet set = mSource.getMediaSet(index);
        // An index with no album gets no entry, so its slot draws nothing.
        if (set == null) return;
        AlbumSetEntry entry = new AlbumSetEntry(set);
        mData[index % CACHE_SIZE] = entry;
        if (mIsActive) entry.startLoad();
    }

    private void freeSlot(int index) {
        AlbumSetEntry entry = mData[index % CACHE_SIZE];
        if (entry == null) return;
        // After recycling, a completion message still queued for this entry finds isRecycled true
        // in updateEntry and builds no textures.
        entry.recycle();
        if (entry.content != null) entry.content.recycle();
        if (entry.titleTexture != null) entry.titleTexture.recycle();
        if (entry.countTexture != null) entry.countTexture.recycle();
        mData[index % CACHE_SIZE] = null;
    }

    // One album's cover and count, loaded together in the background.
    private class AlbumSetEntry extends BitmapLoader {
        final MediaSet set;
        final String title;
        /**
         * Written on the pool thread and read on the handler's thread when the count texture is
         * built.
         */
        volatile int count;
        BitmapTexture content;
        StringTexture titleTexture;
        StringTexture countTexture;

        AlbumSetEntry(MediaSet set) {
            this.set = set;
            title = set.getName();
        }

        @Override
        protected Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> l) {
            return mThreadPool.submit(new ThreadPool.Job<Bitmap>() {
                @Override
                public Bitmap run(ThreadPool.JobContext jc) {
                    // The count is taken before the thumbnail. The cancellation check comes after
                    // both queries, so a cancelled job skips only the thumbnail decode.
                    count = set.getMediaItemCount();
                    ArrayList<MediaItem> items = set.getMediaItem(0, 1);
                    if (items.isEmpty() || jc.isCancelled()) return null;
                    return items.get(0).requestImage(MediaItem.TYPE_MICROTHUMBNAIL).run(jc);
                }
            }, l);
        }

        @Override
        protected void recycleBitmap(Bitmap bitmap) {
            MediaItem.getMicroThumbPool().recycle(bitmap);
        }

        @Override
        protected void onLoadComplete(Bitmap bitmap) {
            // Called on the pool thread; only a message carrying this entry is sent, and the
            // textures are built when it is handled.
            mHandler.obtainMessage(0, this).sendToTarget();
        }

        void updateEntry() {
            if (isRecycled()) return;
            Bitmap bitmap = getBitmap();
            // A null bitmap, such as for an empty album, leaves the placeholder colour in place.
            if (bitmap != null && content == null) content = new BitmapTexture(bitmap);
            if (countTexture == null) {
                // getQuantityString picks the plural form for count and formats count into it.
                countTexture = StringTexture.newInstance(mActivity.getResources()
                        .getQuantityString(R.plurals.albumset_count_string, count, count),
                        mCountPaint);
            }
            mSlotView.invalidate();
        }
    }
}
