/*
 * Checks selection on the timeline. A long press on the first day's first photo enters selection
 * mode with one item selected in that day. A tap on the second day's select button then selects
 * all of that day. The selection manager is read from the top page by reflection and queried per
 * day.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.TimerShaftSelectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineSelectionTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void longPressSelectsAndADaysButtonSelectsAllOfIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.threeDays(context);
        Timeline timeline = new Timeline(context);
        TimerShaftSelectionManager selection = (TimerShaftSelectionManager) Timeline.field(
                TimerShaftPage.class, "mSelectionManager").get(timeline.gallery.getStateManager().getTopState());
        DaySlotView first = timeline.days().get(0);
        DaySlotView second = timeline.days().get(1);
        Rect slot = first.getSlotRect(0);
        // Slot rectangles are relative to their day view, so the day's top is added to turn the y
        // into timeline coordinates.
        timeline.longPress(slot.centerX(), first.getTop() + slot.centerY());
        assertTrue(selection.inSelectionMode());
        assertEquals(1, selection.getSelectionManager(first.getDayTimerShaft()).getSelectedCount());

        // bounds already offsets by the day's left and top, so its centre can be tapped as is.
        Rect button = Timeline.bounds(second, "getSelectButtonBounds");
        timeline.tap(button.centerX(), button.centerY());
        // A count of 1 together with selected-all means the second day of the seeded media holds
        // exactly one item.
        assertEquals(1, selection.getSelectionManager(second.getDayTimerShaft()).getSelectedCount());
        assertTrue(selection.getSelectionManager(second.getDayTimerShaft()).isSelectedAll());
    }
}
