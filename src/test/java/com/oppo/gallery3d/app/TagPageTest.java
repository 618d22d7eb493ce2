package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.ui.EntryPointTitleMaker;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.TagMonthSlotView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagPageTest {
    @After
    public void close() throws Exception {
        Timeline.closeAll();
    }

    @Test
    public void theBannerOfATimelineOpenWhenThePictureWasTaggedOpensTheTagPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLFrames.warmUp();
        TestMedia.storage(context);
        TestMedia.threeDays(context);
        Timeline timeline = new Timeline(context);
        new TagDataManager(context).addPictureTag(1, new int[] {2});
        timeline.controller.pause().resume();
        timeline.pullDown();
        timeline.tap(360, new EntryPointTitleMaker.Spec().mBgHeight / 2);
        timeline.frames.draw(40);

        ActivityState page = timeline.gallery.getStateManager().getTopState();
        assertTrue(page instanceof TagTimerShaftPage);
        System.out.println("TEXTS " + timeline.frames.texts);
        TagMonthSlotView view = (TagMonthSlotView) Timeline.field(TagTimerShaftPage.class, "mTagView").get(page);
        Object manager = Timeline.field(TagMonthSlotView.class, "mDaySlotViewManager").get(view);
        System.out.println("DAYS " + manager.getClass().getMethod("getChildCount").invoke(manager));
        GLView add = (GLView) Timeline.field(TagMonthSlotView.class, "mTagAddButtonMiddle").get(view);
        System.out.println("ADD " + add.getVisibility());
        timeline.tap(12 + 2 * 116 + 50, 60);
        timeline.frames.draw(20);
        System.out.println("TEXTS2 " + timeline.frames.texts);
        System.out.println("ADD2 " + add.getVisibility());
        com.oppo.gallery3d.data.MediaSet m = (com.oppo.gallery3d.data.MediaSet) Timeline.field(TagMonthSlotView.class, "mMonth").get(view);
        System.out.println("MONTH " + m.getPath() + " " + m.getMediaItemCount() + " " + add.bounds());
    }
}
