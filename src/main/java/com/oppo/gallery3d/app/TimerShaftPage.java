/*
 * Shows a timeline of days in a MonthSlotView, with a TouchScrollView beside it, inside one root
 * GL pane. onCreate loads a DaysTimerShaft into the view. The view's tap callbacks go through the
 * static helpers tapPhoto, longTapPhoto and leaveSelectionMode, which share one
 * TimerShaftSelectionManager with the view. onCreate must run before the pane is laid out or
 * drawn, because the pane's callbacks read fields that onCreate sets. onResume installs the pane
 * as content and resumes the view; onPause and onDestroy pass pause and destroy on to it. Map and
 * tag-banner clicks leave for MapActivity or the TagTimerShaftPage state.
 */
package com.oppo.gallery3d.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.DaysTimerShaft;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.ui.CommentView;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.EntryPointTitleMaker;
import com.oppo.gallery3d.ui.GLCanvas;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.MonthSlotView;
import com.oppo.gallery3d.ui.NoPhotoHips;
import com.oppo.gallery3d.ui.TimerShaftSelectionManager;
import com.oppo.gallery3d.ui.TouchScrollView;

// The timeline page: the days of "/local/days" (or of the set named by KEY_MEDIA_PATH) in a
// MonthSlotView, with the fast-scroll bar at its right edge. Tapping a photo opens it; a long
// tap starts selecting, and in selection mode taps toggle photos until Back.
public class TimerShaftPage extends ActivityState implements MonthSlotView.Listener {
    private static final String TAG = "TimerShaftPage";
    /**
     * Bundle key read in onCreate; when it is absent, or the Bundle itself is null, DEFAULT_PATH
     * is used.
     */
    public static final String KEY_MEDIA_PATH = "media-path";
    private static final String DEFAULT_PATH = "/local/days";

    /**
     * Whatever set sits at the path is cast to DaysTimerShaft in onCreate, so a path naming
     * another kind of set fails there with a ClassCastException.
     */
    protected DaysTimerShaft mMonth;
    protected MonthSlotView mMonthSlotView;
    private TouchScrollView mScrollBar;
    protected TimerShaftSelectionManager mSelectionManager;

    /**
     * Built when the page object is constructed, but its onLayout and render read mMonthSlotView,
     * mScrollBar and mMonth, which stay null until onCreate.
     */
    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Passes only the pane's own width and height, so children are placed relative to the
            // pane, not to the screen.
            layoutPane(mActivity, mMonthSlotView, mScrollBar, right - left, bottom - top);
        }

        // With no photo at all the page shows its empty state.
        @Override
        protected void render(GLCanvas canvas) {
            super.render(canvas);
            // The empty state needs both zero days and a finished load, so it does not flash while
            // the first load is still running.
            if (mMonth.getSubMediaSetCount() == 0 && !mMonth.isLoading()) {
                // Made lazily on the first empty frame and then reused for every later empty
                // frame.
                if (mNoPhotoHips == null) mNoPhotoHips = new NoPhotoHips(mActivity.getAndroidContext());
                mNoPhotoHips.render(canvas, getWidth(), getHeight(), false);
            }
        }
    };
    private NoPhotoHips mNoPhotoHips;

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        // A null data Bundle and a Bundle without the key both lead to the default path.
        String path = data == null ? null : data.getString(KEY_MEDIA_PATH);
        mMonth = (DaysTimerShaft) mActivity.getDataManager()
                .getMediaSet(path == null ? DEFAULT_PATH : path);
        // The view and every tap helper below work on this one selection manager.
        mSelectionManager = new TimerShaftSelectionManager(mActivity);
        mMonthSlotView = new MonthSlotView(mActivity, mRootPane, createDaySpec(mActivity.getResources()),
                new EntryPointTitleMaker.Spec());
        mScrollBar = new TouchScrollView(mActivity);
        mRootPane.addComponent(mMonthSlotView);
        mRootPane.addComponent(mScrollBar);
        // The selection manager is attached before setData, so the first frames drawn from the
        // data already see it.
        mMonthSlotView.setSelectionManager(mSelectionManager);
        mMonthSlotView.setListener(this);
        // the view reports the day count to the bar, so the bar comes before the data
        mMonthSlotView.setScrollBar(mScrollBar);
        // the tag banner is shown once a picture has been tagged; it must be set before the data
        mMonthSlotView.setShowEntryPoint(
                TagDataManager.nearestTaggedPicExist(mActivity.getAndroidContext()));
        mMonthSlotView.setData(mMonth);
    }

    /**
     * Static and dependent only on the Resources passed in, so it can be called without a page
     * instance.
     */
    static DaySlotView.Spec createDaySpec(Resources res) {
        DaySlotView.Spec spec = new DaySlotView.Spec();
        spec.background = res.getColor(R.color.timer_album_background);
        spec.countColor = res.getColor(R.color.timer_album_count_color);
        spec.countSize = res.getDimensionPixelSize(R.dimen.timer_album_count_size);
        spec.countTopMargin = res.getDimensionPixelSize(R.dimen.timer_album_count_margin_button);
        spec.titleColor = res.getColor(R.color.timer_album_title_color);
        spec.titleSize = res.getDimensionPixelSize(R.dimen.timer_album_title_size);
        spec.subTitleColor = res.getColor(R.color.timer_album_sub_title_color);
        spec.subTitleSize = res.getDimensionPixelSize(R.dimen.timer_album_sub_title_size);
        spec.mapTitleColor = res.getColor(R.color.timer_album_map_title_color);
        spec.mapTitleSize = res.getDimensionPixelSize(R.dimen.timer_album_map_title_size);
        spec.mapTitlePadding = res.getDimensionPixelSize(R.dimen.timer_album_map_title_padding);
        spec.mapTitleLeftMargin =
                res.getDimensionPixelSize(R.dimen.timer_album_map_title_left_margin);
        spec.titleLeftMargin = res.getDimensionPixelSize(R.dimen.timer_album_title_left_margin);
        spec.titleTopMargin = res.getDimensionPixelSize(R.dimen.timer_album_title_top_margin);
        spec.buttonRightMargin = res.getDimensionPixelSize(R.dimen.timer_album_button_right_margin);
        spec.buttonTopMargin = res.getDimensionPixelSize(R.dimen.timer_album_button_top_margin);
        spec.commentIconTopMargin =
                res.getDimensionPixelSize(R.dimen.timer_album_comment_icon_margin_slot);
        spec.commentBottomMargin =
                res.getDimensionPixelSize(R.dimen.timer_album_comment_icon_bottom_margin);
        spec.horizontalPadding =
                res.getDimensionPixelSize(R.dimen.timer_album_slot_horizontal_padding);
        spec.slotTopMargin = res.getDimensionPixelSize(R.dimen.timer_album_slot_top_margin);
        spec.slotGap = res.getDimensionPixelSize(R.dimen.timer_album_slot_gap);
        // Separate integer resources for portrait and landscape let the row count differ by
        // orientation.
        spec.rowsPort = res.getInteger(R.integer.timer_album_rows_port);
        spec.rowsLand = res.getInteger(R.integer.timer_album_rows_land);
        spec.selectLeftPadding = res.getDimensionPixelSize(R.dimen.timer_album_select_left_padding);
        spec.selectTopPadding = res.getDimensionPixelSize(R.dimen.timer_album_select_top_padding);
        spec.selectRightPadding =
                res.getDimensionPixelSize(R.dimen.timer_album_select_right_padding);
        spec.dividerMargin = res.getDimensionPixelSize(R.dimen.timer_album_divider_margin);
        // The comment layout has its own nested spec, filled from resources the same way and
        // attached to the day spec.
        CommentView.Spec comment = new CommentView.Spec();
        comment.commentLeftMargin =
                res.getDimensionPixelSize(R.dimen.timer_album_comment_left_margin);
        comment.commentTopMargin = res.getDimensionPixelSize(R.dimen.timer_album_comment_top_margin);
        comment.contentColor = res.getColor(R.color.timer_album_comment_content_color);
        comment.disableColor = res.getColor(R.color.timer_album_comment_disable_color);
        comment.fontColor = res.getColor(R.color.timer_album_comment_color);
        comment.fontSize = res.getDimensionPixelSize(R.dimen.timer_album_comment_size);
        spec.commentViewSpec = comment;
        return spec;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-installed on every resume, because another page may have taken the content pane while
        // this one was paused.
        setContentPane(mRootPane);
        // the timeline has no option buttons (the photo page above it showed its own)
        mActivity.getOppoOptionMenuBar().setMajorOperationVisibility(View.GONE);
        // pictures may have been tagged since the page was made
        mMonthSlotView.setShowEntryPoint(
                TagDataManager.nearestTaggedPicExist(mActivity.getAndroidContext()));
        // Resumed only after the entry-point flag is refreshed, so the first frame after resuming
        // uses the new value.
        mMonthSlotView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMonthSlotView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMonthSlotView.destroy();
    }

    @Override
    protected void onBackPressed() {
        // Back first closes selection mode; the default back handling runs only when the page was
        // not selecting.
        if (!leaveSelectionMode(mSelectionManager, mMonthSlotView)) super.onBackPressed();
    }

    @Override
    public void onSingleTapUp(DayTimerShaft day, MediaItem item, int index) {
        // The index is passed through unchanged to PhotoPage.open together with the day and the
        // item.
        tapPhoto(mActivity, mSelectionManager, mMonthSlotView, day, item, index);
    }

    @Override
    public void onLongTap(DayTimerShaft day, MediaItem item) {
        longTapPhoto(mSelectionManager, mMonthSlotView, day, item);
    }

    // The timeline view fills the page and the fast-scroll bar stands at its right edge.
    static void layoutPane(AbstractGalleryActivity activity, GLView view, GLView scrollBar,
            int width, int height) {
        view.layout(0, 0, width, height);
        // Read on each layout. For example, a width of 720 and a bar width of 24 put the bar at x
        // 696 to 720, on top of the view's right edge, since the view spans the full 0 to 720.
        int barWidth = activity.getResources()
                .getDimensionPixelSize(R.dimen.timer_album_scroll_bar_width);
        scrollBar.layout(width - barWidth, 0, width, height);
    }

    // Back leaves selection mode, if the page is in it; false if it is not.
    static boolean leaveSelectionMode(TimerShaftSelectionManager selection, GLView view) {
        // Returning false lets the caller fall through to its normal back handling.
        if (!selection.inSelectionMode()) return false;
        selection.leaveSelectionMode();
        // Redraws so that the selection marks disappear.
        view.invalidate();
        return true;
    }

    // A tap on a photo toggles it in selection mode, else opens it among the photos of its day.
    static void tapPhoto(AbstractGalleryActivity activity, TimerShaftSelectionManager selection,
            GLView view, DayTimerShaft day, MediaItem item, int index) {
        if (selection.inSelectionMode()) {
            // Selection is kept per day: the day's own manager toggles the item's path, so the
            // same photo tapped again is deselected.
            selection.getSelectionManager(day).toggle(item.getPath());
            view.invalidate();
            return;
        }
        PhotoPage.open(activity, day, item, index);
    }

    // A long tap on a photo starts selection mode and toggles the photo.
    static void longTapPhoto(TimerShaftSelectionManager selection, GLView view, DayTimerShaft day,
            MediaItem item) {
        // A long tap while already selecting only toggles, so a long tap on a selected photo
        // deselects it.
        if (!selection.inSelectionMode()) {
            selection.enterSelectionMode();
        }
        selection.getSelectionManager(day).toggle(item.getPath());
        view.invalidate();
    }

    @Override
    public void onClickMap(DayTimerShaft day) {
        // Only the day's path, as a string, goes to the map screen, under the map activity's own
        // key.
        Intent intent = new Intent(mActivity.getAndroidContext(), com.oppo.gallery3d.map.MapActivity.class)
                .putExtra(com.oppo.gallery3d.map.MapActivity.KEY_MEDIA_PATH, day.getPath().toString());
        mActivity.startActivity(intent);
    }

    @Override
    public void onClickTagEntryPoint() {
        Log.i(TAG, "onClickTagEntryPoint");
        // Starts the tag page as a new state, passing an empty Bundle as its data.
        mActivity.getStateManager().startState(TagTimerShaftPage.class, new Bundle());
    }
}
