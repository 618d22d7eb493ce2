package com.oppo.gallery3d.app;

import android.content.Context;

import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.EntryPointTitleMaker;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.TagMonthSlotView;

import java.util.List;

/** The tag page, opened as a user does: tag a picture, pull the timeline down and tap its banner. */
public class TagPage {
    public final Timeline timeline;

    public TagPage(Context context, long tagFlag, int pictureId) throws Exception {
        timeline = new Timeline(context);
        new TagDataManager(context).addPictureTag(tagFlag, new int[] {pictureId});
        timeline.controller.pause().resume();
        timeline.frames.pullDown();
        timeline.tap(360, new EntryPointTitleMaker.Spec().mBgHeight / 2);
        timeline.frames.draw(20);
    }

    public TagTimerShaftPage page() {
        return (TagTimerShaftPage) timeline.gallery.getStateManager().getTopState();
    }

    public TagMonthSlotView view() throws Exception {
        return (TagMonthSlotView) Timeline.field(TagTimerShaftPage.class, "mTagView").get(page());
    }

    /** The day views laid out, top first: the pictures of the tag shown. */
    public List<DaySlotView> days() throws Exception {
        return Timeline.children(Timeline.field(TagMonthSlotView.class, "mDaySlotViewManager").get(view()));
    }

    public boolean showsAddButton() throws Exception {
        GLView add = (GLView) Timeline.field(TagMonthSlotView.class, "mTagAddButtonMiddle").get(view());
        return add.getVisibility() == GLView.VISIBLE;
    }

    /** Taps the strip's entry at the index: the default tags, then the user's, then "add". */
    public void tapTag(int index) throws Exception {
        timeline.tap(12 + index * 116 + 50, 60);
        timeline.frames.draw(10);
    }
}
