/*
 * Pulling the timeline down unfolds a banner showing the most recently tagged picture, and tapping
 * the banner reaches the tag entry point of TimerShaftPage. The banner's state is read by
 * reflection from the month view and its EntryPointTitleMaker.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.ui.EntryPointTitleMaker;
import com.oppo.gallery3d.ui.MonthSlotView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagBannerTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void pullingDownUnfoldsTheBannerWithTheLastTaggedPictureAndTapReachesTheTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.threeDays(context);
        new Timeline(context); // the first start resets the tags, as the app's does
        Timeline.closeAll();
        // The tag is added after a restart, so the reset on first start cannot clear it.
        new TagDataManager(context).addPictureTag(8, new int[] {2});
        Timeline timeline = new Timeline(context);
        MonthSlotView month = timeline.month();

        timeline.frames.pullDown();
        int height = new EntryPointTitleMaker.Spec().mBgHeight;
        // The pull scrolls the month view by the banner's height, leaving mScrollY at minus that
        // height.
        assertEquals(-height, Timeline.field(MonthSlotView.class, "mScrollY").getInt(month));
        EntryPointTitleMaker banner = (EntryPointTitleMaker) Timeline.field(MonthSlotView.class, "mEntryPointMaker").get(month);
        assertNotNull(banner.getTexture(false));
        // mCurId is 2, the id of the picture just tagged.
        assertEquals(2L, Timeline.field(EntryPointTitleMaker.class, "mCurId").get(banner));

        // The tap lands in the middle of the banner: x 360 on a 720-wide screen, y at half its
        // height.
        timeline.tap(360, height / 2);
        // The tap is seen only through the log line TimerShaftPage writes when the tag entry point
        // is clicked.
        assertTrue(ShadowLog.getLogsForTag("TimerShaftPage").stream().anyMatch(l -> l.msg.equals("onClickTagEntryPoint")));
    }
}
