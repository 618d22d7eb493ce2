/*
 * Robolectric tests of the tag page, each opened by TagPage with tag flag 1 on picture 2 over the
 * three days of media seeded before each test. Strip entries are tapped by index, and the flags
 * used follow the index as powers of two: index 2 goes with flag 4 and index 5 with flag 32. The
 * tests cover the default strip, switching tags, adding photos through the picker, creating a tag,
 * refusing a duplicate name and deleting a tag, which also clears its bit from the photos.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.widget.EditText;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.MonthSlotView;
import com.oppo.gallery3d.ui.TagMonthSlotView;
import com.oppo.gallery3d.ui.TagStringView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagPageTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private Context mContext;

    @Before
    public void media() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Every test starts from the same three days of media.
        TestMedia.threeDays(mContext);
    }

    @Test
    public void theBannerOfATimelineOpenWhenAPictureWasTaggedOpensTheTagPage() throws Exception {
        // the timeline is open before the first picture gets the first tag
        TagPage tags = new TagPage(mContext, 1, 2);
        // The strip shows five default tags and then the add entry.
        assertTrue(tags.timeline.frames.texts.containsAll(Arrays.asList(
                "Food", "Travel", "Love", "Friends", "Family", "Add tag")));
        List<DaySlotView> days = tags.days();
        assertEquals(1, days.size());
        assertEquals(1, days.get(0).getDayTimerShaft().getMediaItemCount());
        // The add button is hidden while the tag has photos.
        assertFalse(tags.showsAddButton());
    }

    @Test
    public void tappingAnotherTagShowsItsPhotosAndName() throws Exception {
        TagPage tags = new TagPage(mContext, 1, 2);
        // Picture 4 gets flag 2, the tag at strip index 1.
        new TagDataManager(mContext).addPictureTag(2, new int[] {4});
        tags.tapTag(1);
        List<DaySlotView> days = tags.days();
        assertEquals(1, days.size());
        // The only photo under that tag is picture 4.
        assertEquals(4, ((LocalImage) days.get(0).getDayTimerShaft().getMediaItem(0, 1).get(0)).id);
        assertEquals("Travel", Timeline.field(TagStringView.class, "mTagString").get(
                Timeline.field(TagMonthSlotView.class, "mTagStringView").get(tags.view())));

        // Index 2 has no photos: no days are shown and the add button appears.
        tags.tapTag(2);
        assertEquals(0, tags.days().size());
        assertTrue(tags.showsAddButton());
    }

    @Test
    public void theAddButtonOpensThePickerWhoseTwoChosenPhotosGetTheTag() throws Exception {
        TagPage tags = new TagPage(mContext, 1, 2);
        tags.tapTag(2);
        // The tap at 360, 500 reaches the add button in the middle of the empty page.
        tags.timeline.tap(360, 500);
        Intent intent = Shadows.shadowOf(tags.timeline.gallery).getNextStartedActivity();
        // tagIndex 4 is the flag of strip index 2.
        assertEquals(4L, intent.getLongExtra("tagIndex", 0));
        assertEquals(Gallery.class.getName(), mContext.getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);

        Timeline picker = new Timeline(mContext, intent);
        DaySlotView day = picker.days().get(0);
        // Slot positions are in month coordinates, so the scroll is subtracted to turn them into
        // screen coordinates.
        int scrollY = Timeline.field(MonthSlotView.class, "mScrollY").getInt(picker.month());
        for (int i = 0; i < 2; i++) {
            Rect slot = day.getSlotRect(i);
            picker.tap(slot.centerX(), day.getTop() - scrollY + slot.centerY());
        }
        picker.pressMenu(R.id.action_tag_add_choose);
        // Confirming the choice finishes the picker activity.
        assertTrue(picker.gallery.isFinishing());

        // Pause and resume make the tag page reload the tag after the picker wrote it.
        tags.timeline.controller.pause().resume();
        tags.timeline.frames.draw(40);
        assertEquals(1, tags.days().size());
        assertEquals(2, tags.days().get(0).getDayTimerShaft().getMediaItemCount());
        assertFalse(tags.showsAddButton());
    }

    @Test
    public void createATagRefusingAnExistingNameThenDeleteItAndItsPhotosLoseIt() throws Exception {
        TagPage tags = new TagPage(mContext, 1, 2);
        tags.tapTag(5);
        // "Food" is a default tag, so it is refused with the tag_exist toast.
        enterInDialog("Food");
        assertEquals(mContext.getString(R.string.tag_exist), ShadowToast.getTextOfLatestToast());
        tags.tapTag(5);
        enterInDialog("Pets");
        tags.timeline.frames.draw(20);
        assertTrue(tags.timeline.frames.texts.containsAll(Arrays.asList("Pets", "Add tag")));
        TagDataManager manager = new TagDataManager(mContext);
        // Flag 32 is the new tag at index 5, and picture 3 gets it.
        manager.addPictureTag(32, new int[] {3});

        Field deleteMode = Timeline.field(TagTimerShaftPage.class, "mDeleteMode");
        // A long press on a default tag at index 0 does not enter delete mode.
        tags.timeline.longPress(12 + 50, 60);
        assertFalse(deleteMode.getBoolean(tags.page()));
        // A long press on the user's tag at index 5 does.
        tags.timeline.longPress(12 + 5 * 116 + 50, 60);
        assertTrue(deleteMode.getBoolean(tags.page()));
        tags.tapTag(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tags.timeline.frames.draw(20);
        // After the deletion only the five default tags remain.
        assertEquals(5, manager.getTags().size());
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"tagflags"}, "_id = 3", null, null);
        assertTrue(cursor.moveToFirst());
        // Deleting the tag also clears bit 32 from picture 3's tagflags.
        assertEquals(0, cursor.getLong(0) & 32);
        cursor.close();
    }

    /**
     * Types into the latest alert's edit text, confirms, and idles so the result or its toast is
     * posted before the caller checks.
     */
    private void enterInDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
