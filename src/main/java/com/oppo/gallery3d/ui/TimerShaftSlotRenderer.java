/*
 * Renders one day's thumbnail slots from an AlbumSlidingWindow. setModel() listens to the window,
 * so a size change sets the DaySlotView's slot count and a content change invalidates it. Before
 * each frame, prepareDrawing() samples selection mode once; renderSlot() is then called per slot
 * and delegates to renderEntry(). renderEntry() returns a flag asking for another frame while a
 * thumbnail fades in. pause, resume and destroy dereference the window without a check, so
 * setModel() must have given a non-null window first.
 */
package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

// Draws the thumbnails of one day from its sliding window, with the selection mark in selection
// mode. It passes the window's size on to the day, so the day's count and rows follow the album.
public class TimerShaftSlotRenderer {
    private static final String TAG = "TimerShaftSlotRenderer";
    /**
     * Fill for a slot whose thumbnail has not loaded, and the backdrop behind one that is fading
     * in.
     */
    private static final int PLACEHOLDER_COLOR = 0xFF222222;
    /**
     * Drawn over a selected thumbnail, beneath the check icon.
     */
    private static final int SELECTED_COVER_COLOR = 0x66000000;
    /**
     * Fade-in length in the units of AnimationTime.get() minus loadedTime; for example, 90 elapsed
     * gives alpha 0.5.
     */
    private static final int FADE_IN_DURATION = 180;
    // renderSlot's result bit asking for another frame
    private static final int RENDER_MORE_FRAME = 2;

    private final DaySlotView mDaySlotView;
    private final SelectionManager mSelectionManager;
    private final ResourceTexture mCheckedIcon;
    private AlbumSlidingWindow mDataWindow;
    private AlbumSlotRenderer.SlotFilter mSlotFilter;
    private boolean mInSelectionMode;

    public TimerShaftSlotRenderer(GalleryActivity activity, DaySlotView daySlotView,
            SelectionManager selectionManager) {
        mDaySlotView = daySlotView;
        mSelectionManager = selectionManager;
        mCheckedIcon = new ResourceTexture(activity.getAndroidContext(),
                R.drawable.ic_timer_select_all);
    }

    public void setModel(AlbumSlidingWindow model) {
        // Detaches from the previous window so its updates stop driving this day's view; a null
        // model leaves no window attached.
        if (mDataWindow != null) {
            mDataWindow.setListener(null);
        }
        mDataWindow = model;
        if (model != null) {
            model.setListener(new MyDataModelListener());
        }
    }

    public void setSlotFilter(AlbumSlotRenderer.SlotFilter slotFilter) {
        mSlotFilter = slotFilter;
    }

    public void prepareDrawing() {
        // Read once per frame so every slot drawn in that frame agrees on the mode.
        mInSelectionMode = mSelectionManager.inSelectionMode();
    }

    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        // 0 means no further frame is needed; a filtered-out slot or a missing entry draws
        // nothing, not even the placeholder.
        if (mSlotFilter != null && !mSlotFilter.acceptSlot(index)) return 0;
        AlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(index);
        if (entry == null) return 0;
        // The selection manager is queried only in selection mode and only for entries that have a
        // path.
        return renderEntry(canvas, mDataWindow, entry, mInSelectionMode && entry.path != null
                && mSelectionManager.isItemSelected(entry.path), mCheckedIcon, width, height);
    }

    // Draws an entry of the window: its thumbnail (fading in while the window asks for it) turned by
    // its rotation, and the check mark when it is selected. The album grid draws its items so too.
    static int renderEntry(GLCanvas canvas, AlbumSlidingWindow window, AlbumSlidingWindow.AlbumEntry entry,
            boolean selected, ResourceTexture checkedIcon, int width, int height) {
        int renderRequestFlags = 0;
        BasicTexture content = entry.content;
        if (content == null) {
            canvas.fillRect(0, 0, width, height, PLACEHOLDER_COLOR);
        } else {
            // Saving matrix and alpha keeps the fade and rotation below local to this thumbnail,
            // and restore() undoes both.
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
            if (window.isFallbackAnimEnabled()) {
                // Example: with 45 of 180 elapsed, the placeholder is drawn and the thumbnail goes
                // over it at alpha 0.25, and RENDER_MORE_FRAME is returned so the next frame
                // continues the fade. At 180 or more, the thumbnail draws at full alpha.
                long elapsed = AnimationTime.get() - entry.loadedTime;
                if (elapsed < FADE_IN_DURATION) {
                    canvas.fillRect(0, 0, width, height, PLACEHOLDER_COLOR);
                    canvas.setAlpha((float) elapsed / FADE_IN_DURATION);
                    renderRequestFlags |= RENDER_MORE_FRAME;
                }
            }
            if (entry.rotation != 0) {
                // Rotates about the slot's center: shift the origin to the center, rotate around
                // the z axis, then shift back.
                canvas.translate(width / 2, height / 2);
                canvas.rotate(entry.rotation, 0, 0, 1);
                canvas.translate(-width / 2, -height / 2);
            }
            content.draw(canvas, 0, 0, width, height);
            canvas.restore();
        }
        // Cover and icon are drawn after restore(), so they are neither faded nor rotated; the
        // icon sits in the bottom-right corner.
        if (selected) {
            canvas.fillRect(0, 0, width, height, SELECTED_COVER_COLOR);
            checkedIcon.draw(canvas, width - checkedIcon.getWidth(), height - checkedIcon.getHeight());
        }
        return renderRequestFlags;
    }

    public void pause() {
        mDataWindow.pause();
    }

    public void pauseAndFreeTexture() {
        mDataWindow.pause();
        // Unlike pause(), this also drops the window's textures, so thumbnails load again after
        // resume.
        mDataWindow.freeTextures();
    }

    public void resume() {
        mDataWindow.resume();
    }

    public void resumeAndRequestsTexture() {
        mDataWindow.resume();
    }

    public void destroy() {
        // The renderer owns both the window and its check icon, and neither can be used after
        // this.
        mDataWindow.destroy();
        mCheckedIcon.recycle();
    }

    private class MyDataModelListener implements AlbumSlidingWindow.Listener {
        @Override
        public void onSizeChanged(int size) {
            // Keeps the day's slot count equal to the window's size, so the layout matches what
            // the window holds.
            mDaySlotView.setSlotCount(size);
        }

        @Override
        public void onContentChanged() {
            mDaySlotView.invalidate();
        }
    }
}
