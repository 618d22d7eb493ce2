/*
 * Launches the gallery on its timeline through the Timeline helper and checks what its first page
 * lays out and draws. One test seeds three days of media and checks the day views' order, their
 * names and the title textures and thumbnail sizes that the frames drew. The other indexes nine
 * photos of one day and checks that tapping the day's button toggles expansion and height. The
 * device rule readies graphics and storage before each test and closes the opened timelines after
 * it.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.DayTitleLabelMaker;
import com.oppo.gallery3d.ui.MonthSlotView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineLaunchTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheDaysNewestFirstWithTitleCountAndThumbnails() throws Exception {
        TestMedia.threeDays(mContext);
        Timeline timeline = new Timeline(mContext);
        List<String> names = new ArrayList<String>();
        int top = -1;
        // The title maker is read from the month view by reflection so that its per-day textures
        // can be compared with the textures the frames drew.
        DayTitleLabelMaker titles = (DayTitleLabelMaker) Timeline.field(MonthSlotView.class,
                "mDayTitleLabelMaker").get(timeline.month());
        List<DaySlotView> days = timeline.days();
        for (DaySlotView day : days) {
            names.add(day.getDayTimerShaft().getName());
            // Each top must be strictly greater than the one before, so the views come top first;
            // starting from -1 lets a first day at 0 pass.
            assertTrue(day.getTop() > top);
            top = day.getTop();
        }
        assertEquals(List.of("2026/12/5", "2026/11/20", "2026/11/3"), names);
        // titles and thumbnails are made on background threads
        assertTrue(timeline.frames.drawUntil(() -> days.stream().allMatch(day -> timeline.frames.textures.contains(
                titles.getTexture(day.getDayTimerShaft().getStartTime())))
                && Collections.frequency(timeline.frames.sizes, timeline.frames.sizes.get(0)) == 4));
        // Checked after drawUntil, so the titles made on background threads have already been
        // drawn.
        assertTrue(timeline.frames.texts.containsAll(List.of("2", "1")));
    }

    @Test
    public void aDayOfThreeRowsExpandsAndCollapsesFromItsButton() throws Exception {
        File dir = TestMedia.folder("Camera");
        for (int i = 0; i < 9; i++) {
            // Nine photos one second apart on the same day, so all of them fall into a single day
            // view.
            TestMedia.jpeg(dir, i + ".jpg", 64, 48, TestMedia.noon(2026, 12, 5) + i * 1000L);
        }
        TestMedia.index(mContext, dir);
        Timeline timeline = new Timeline(mContext);
        DaySlotView day = timeline.days().get(0);
        // Kept so that, after the second tap, the height must return exactly to it.
        int collapsed = day.getHeight();
        // bounds offsets the rectangle by the day's left and top, so it is in timeline coordinates
        // and can be tapped directly.
        Rect button = Timeline.bounds(day, "getButtonBounds");

        // Taps 5 pixels inside the button's right edge, at its vertical centre.
        timeline.tap(button.right - 5, button.centerY());
        assertTrue(day.isInExpand());
        assertTrue(day.getHeight() > collapsed);
        timeline.tap(button.right - 5, button.centerY());
        assertFalse(day.isInExpand());
        assertEquals(collapsed, day.getHeight());
    }
}
