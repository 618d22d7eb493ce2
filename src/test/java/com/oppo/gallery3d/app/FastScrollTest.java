/*
 * Checks the timeline's fast-scroll bar over thirty daily photos: it is hidden at rest, shows
 * while the list is dragged, and its position tracks the first visible item. Dragging the bar
 * itself jumps far down the list. Private fields of the page, the month view and the bar are read
 * by reflection, so renaming those fields breaks these tests.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.MonthSlotView;
import com.oppo.gallery3d.ui.TouchScrollView;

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
public class FastScrollTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private Timeline mTimeline;
    private TouchScrollView mBar;

    @Before
    public void thirtyDays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.daily(context, 30);
        mTimeline = new Timeline(context);
        // The bar is read from the top state, so the timeline page has to be on top when setup
        // runs.
        mBar = (TouchScrollView) Timeline.field(TimerShaftPage.class, "mScrollBar")
                .get(mTimeline.gallery.getStateManager().getTopState());
    }

    /**
     * The first visible item is mFirstPosition plus mVisibleStart; for example 10 and 2 give item
     * 12, which the bar's mPosition must match.
     */
    private int firstVisible() throws Exception {
        return Timeline.field(MonthSlotView.class, "mFirstPosition").getInt(mTimeline.month())
                + Timeline.field(MonthSlotView.class, "mVisibleStart").getInt(mTimeline.month());
    }

    private int bar(String name) throws Exception {
        return Timeline.field(TouchScrollView.class, name).getInt(mBar);
    }

    @Test
    public void barAppearsWhileScrollingAndFollowsThePosition() throws Exception {
        assertNotEquals(GLView.VISIBLE, mBar.getVisibility());
        // An upward drag from y 1000 to 300 scrolls the list forward, which is what makes the bar
        // show.
        mTimeline.drag(300, 1000, 300, 30);
        mTimeline.frames.draw(10);
        assertEquals(GLView.VISIBLE, mBar.getVisibility());
        assertTrue(firstVisible() > 0);
        assertEquals(firstVisible(), bar("mPosition"));
        assertTrue(bar("mBarY") > 0);
    }

    @Test
    public void draggingTheBarJumpsToADay() throws Exception {
        // A first list drag makes the bar visible and gives it an mBarY to grab.
        mTimeline.drag(300, 700, 600, 10);
        mTimeline.frames.draw(10);
        int x = 720 - 3;
        // Five pixels below the bar's top, so the touch lands on the bar rather than beside it.
        int y = bar("mBarY") + 5;
        // Pulling the bar down to y 1270 should move much further than a list drag, past item 20
        // of the 30.
        mTimeline.drag(x, y, 1270, 20);
        mTimeline.frames.draw(10);
        assertEquals(firstVisible(), bar("mPosition"));
        assertTrue(firstVisible() > 20);
    }
}
