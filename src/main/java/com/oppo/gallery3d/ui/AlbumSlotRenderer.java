/*
 * Passes SlotView's visible range to an AlbumSlidingWindow, and passes the window's size and
 * content changes back to SlotView as a slot count and redraws. setModel must come before resume,
 * pause, destroy or any renderSlot, since these use the window without a null check. The
 * selection-mode flag is read once per frame in prepareDrawing and used for every slot. The
 * drawing of an entry itself is done by TimerShaftSlotRenderer.renderEntry.
 */
package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

// Draws the items of an album in a SlotView from a sliding window of thumbnails, with the check
// mark of the selected ones in selection mode. A filter, as a transition uses it, leaves some
// slots undrawn.
public class AlbumSlotRenderer implements SlotView.SlotRenderer {
    private static final String TAG = "AlbumSlotRenderer";

    public interface SlotFilter {
        public boolean acceptSlot(int index);
    }

    private final SlotView mSlotView;
    private final SelectionManager mSelectionManager;
    private final ResourceTexture mCheckedIcon;
    private AlbumSlidingWindow mDataWindow;
    private SlotFilter mSlotFilter;
    private boolean mInSelectionMode;

    public AlbumSlotRenderer(GalleryActivity activity, SlotView slotView,
            SelectionManager selectionManager) {
        mSlotView = slotView;
        mSelectionManager = selectionManager;
        mCheckedIcon = new ResourceTexture(activity.getAndroidContext(),
                R.drawable.ic_timer_select_all);
    }

    public void setModel(AlbumSlidingWindow model) {
        mDataWindow = model;
        // Replaces any listener the window had, so one window reports to only the last renderer
        // given it.
        model.setListener(new AlbumSlidingWindow.Listener() {
            @Override
            public void onSizeChanged(int size) {
                mSlotView.setSlotCount(size);
            }

            @Override
            public void onContentChanged() {
                mSlotView.invalidate();
            }
        });
    }

    public void setSlotFilter(SlotFilter slotFilter) {
        mSlotFilter = slotFilter;
    }

    public void resume() {
        mDataWindow.resume();
    }

    public void pause() {
        mDataWindow.pause();
    }

    public void destroy() {
        mDataWindow.destroy();
        mCheckedIcon.recycle();
    }

    @Override
    public void prepareDrawing() {
        mInSelectionMode = mSelectionManager.inSelectionMode();
    }

    @Override
    public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
        if (mDataWindow != null) mDataWindow.setActiveWindow(visibleStart, visibleEnd, false);
    }

    @Override
    public void onSlotSizeChanged(int width, int height) {
    }

    @Override
    public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height) {
        // A slot the filter rejects is left undrawn and reports 0, the same as a slot outside the
        // window.
        if (mSlotFilter != null && !mSlotFilter.acceptSlot(index)) return 0;
        AlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(index);
        if (entry == null) return 0;
        // The check mark needs selection mode and a known path; entries without an item have a
        // null path and never show as selected.
        return TimerShaftSlotRenderer.renderEntry(canvas, mDataWindow, entry, mInSelectionMode
                && entry.path != null && mSelectionManager.isItemSelected(entry.path), mCheckedIcon, width, height);
    }
}
