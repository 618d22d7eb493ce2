/*
 * Turns the tag view's listener types into the month view's listener types. Callers register tag
 * listeners and get back this tag day and this view instead of the base types.
 */
package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.TagDayTimerShaft;

// One day of the tag view: a DaySlotView over the day's photos with the tag, without place names.
// Its taps and state changes go to the tag view's listeners.
public class TagDaySlotView extends DaySlotView {
    private final TagDayTimerShaft mTagDay;

    public TagDaySlotView(GalleryActivity activity, TagDayTimerShaft day, TagMonthSlotView view,
            TagTimerShaftSelectionManager selectionManager, Spec spec,
            TimerShaftCommonTexture render) {
        super(activity, day, view, selectionManager, spec, render);
        // A typed copy of day, so the wrapped callbacks can hand the tag day to tag listeners
        // without a cast.
        mTagDay = day;
    }

    public void setMaker(DayTitleLabelMaker titleMaker) {
        setMaker(titleMaker, null);
    }

    public void setListener(final TagMonthSlotView.Listener listener) {
        setListener(new MonthSlotView.Listener() {
            @Override
            public void onSingleTapUp(DayTimerShaft list, MediaItem item, int index) {
                // The list argument is ignored; the tag day stored at construction is reported
                // instead.
                listener.onSingleTapUp(mTagDay, item, index);
            }

            @Override
            public void onLongTap(DayTimerShaft list, MediaItem item) {
                // Like the tap above, the reported day is the stored tag day, not the argument.
                listener.onLongTap(mTagDay, item);
            }

            @Override
            public void onClickMap(DayTimerShaft list) {
            }

            @Override
            public void onClickTagEntryPoint() {
            }
        });
    }

    public void setStateListener(final TagMonthSlotView.StateListener listener) {
        setStateListener(new MonthSlotView.StateListener() {
            @Override
            public void OnStateChange(DaySlotView view, int state) {
                // Reports this view rather than the view argument, so the tag listener receives a
                // TagDaySlotView.
                listener.OnStateChange(TagDaySlotView.this, state);
            }
        });
    }
}
