/*
 * Drags, flings and overscrolls a timeline of ten daily media days and reads the month view's
 * private scroll state by reflection. Each test gets a fresh Timeline from the before method,
 * which runs after the device rule has readied storage. The helpers read the scroll offset, a
 * day's top, and the index of the first visible day.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.ui.DayTitleLabelMaker;
import com.oppo.gallery3d.ui.MonthSlotView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineScrollTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private Timeline mTimeline;

    @Before
    public void tenDays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.daily(context, 10);
        mTimeline = new Timeline(context);
    }

    private int scrollY() throws Exception {
        return Timeline.field(MonthSlotView.class, "mScrollY").getInt(mTimeline.month());
    }

    private int top(int day) throws Exception {
        return mTimeline.days().get(day).getTop();
    }

    private int firstVisible() throws Exception {
        return Timeline.field(MonthSlotView.class, "mVisibleStart").getInt(mTimeline.month());
    }

    @Test
    public void dragMovesTheTimelineAndPinsTheFirstVisibleTitle() throws Exception {
        // Drags up by 600 pixels in 30 steps of 10 ms, then lets 20 frames settle before reading
        // positions.
        mTimeline.drag(360, 1000, 400, 30);
        mTimeline.frames.draw(20);
        // After the drag, day 0 must sit more than 300 pixels above the top of the timeline.
        assertTrue(top(0) < -300);
        assertTrue(firstVisible() > 0);
        DayTitleLabelMaker titles = (DayTitleLabelMaker) Timeline.field(MonthSlotView.class,
                "mDayTitleLabelMaker").get(mTimeline.month());
        long day = mTimeline.days().get(firstVisible()).getDayTimerShaft().getStartTime();
        // The first visible day's title texture must appear among the drawn textures, which is how
        // the pinned title is detected.
        assertTrue(mTimeline.frames.textures.contains(titles.getTexture(day)));
    }

    @Test
    public void flingKeepsMovingAfterTheFingerLifts() throws Exception {
        // Covering 300 pixels in only three 10 ms steps makes a fast release; lifted records day
        // 0's top at that moment, so a smaller top afterwards shows motion that continued without
        // the finger.
        mTimeline.drag(360, 1000, 700, 3);
        int lifted = top(0);
        mTimeline.frames.draw(20);
        assertTrue(top(0) < lifted);
    }

    @Test
    public void springsBackAtBothEnds() throws Exception {
        // Dragging down from near the top pulls past the start; after 40 frames both the offset
        // and day 0's top must be back at 0.
        mTimeline.drag(360, 200, 900, 30);
        mTimeline.frames.draw(40);
        assertEquals(0, scrollY());
        assertEquals(0, top(0));
        // Three long upward drags reach the end of the ten days; end records where the last day
        // (index 9) settles, which must be above 1280.
        for (int i = 0; i < 3; i++) {
            mTimeline.drag(360, 1200, 100, 30);
            mTimeline.frames.draw(40);
        }
        int end = top(9);
        assertTrue(end < 1280);
        // One more upward drag past the end must spring back: the offset returns to 0 and day 9
        // returns exactly to end.
        mTimeline.drag(360, 1200, 100, 30);
        mTimeline.frames.draw(40);
        assertEquals(0, scrollY());
        assertEquals(end, top(9));
    }
}
