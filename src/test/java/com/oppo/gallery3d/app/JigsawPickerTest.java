/*
 * Drives the collage photo picker from its album set into an album, adding photos to the selection
 * strip and submitting them. It checks the toasts for an unsupported size, too few photos and too
 * many photos. It checks that a submit with two photos starts TogetherManagerActivity with their
 * paths and ids in pick order. It also checks that the picker has copied collage papers and
 * borders to disk.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.jigsaw.activity.TogetherManagerActivity;
import com.oppo.jigsaw.utils.SaveFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawPickerTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /**
     * Clicks submit, then runs the main looper until idle, so the click's toast or started
     * activity exists before the caller asserts.
     */
    private static void submit(Timeline picker) throws Exception {
        picker.gallery.findViewById(R.id.together_submit).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void picksPhotosOfAnAlbumIntoTheStripAndStartsTheCollageWithTwoOrMore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestMedia.folder("Trip");
        File a = TestMedia.jpeg(dir, "a.jpg", 64, 48, 3000000L);
        File b = TestMedia.jpeg(dir, "b.jpg", 64, 48, 2000000L);
        TestMedia.jpeg(dir, "long.jpg", 140, 20, 1000000L);
        TestMedia.index(context, dir);
        Timeline picker = new Timeline(JigsawPickerActivity.class,
                new Intent(context, JigsawPickerActivity.class));
        assertTrue(picker.top() instanceof AlbumSetPage);
        assertTrue(picker.frames.texts.contains("Trip"));
        // The picker's options menu holds only the cancel item.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(context);
        picker.gallery.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(R.id.action_cancel, menu.getItem(0).getItemId());
        // Opens the Trip album, whose photos run newest first: slot 0 is a.jpg, slot 1 is b.jpg
        // and slot 2 is the 140x20 long.jpg.
        picker.tapSlot(0);
        ViewGroup strip = (ViewGroup) picker.gallery.findViewById(R.id.image_selected);

        // long.jpg is refused with the unsupported-size toast and stays out of the strip, so after
        // a.jpg the strip holds one photo.
        picker.tapSlot(2);
        assertEquals(context.getString(R.string.toast_not_support_size), ShadowToast.getTextOfLatestToast());
        picker.tapSlot(0);
        assertEquals(1, strip.getChildCount());
        // One photo is too few: submit shows the lack toast and starts no activity.
        submit(picker);
        assertEquals(context.getString(R.string.together_photo_lack), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(picker.gallery).getNextStartedActivity());

        picker.tapSlot(1);
        assertEquals(2, strip.getChildCount());
        submit(picker);
        Intent collage = Shadows.shadowOf(picker.gallery).getNextStartedActivity();
        assertEquals(TogetherManagerActivity.class.getName(), collage.getComponent().getClassName());
        // Paths follow the order in which the photos were picked, a then b.
        assertArrayEquals(new String[] {a.getPath(), b.getPath()}, collage.getStringArrayExtra("pathList"));
        assertEquals(2, collage.getIntArrayExtra("imageIdList").length);

        // the submit leaves the album; the strip keeps its photos, up to six
        picker.frames.draw(10);
        // Drawing lets the picker return from the album to the album set; slot 0 then reopens
        // Trip.
        assertTrue(picker.top() instanceof AlbumSetPage);
        picker.tapSlot(0);
        // The strip still holds two photos, and the same photo can be added again. Four of these
        // five taps fill the strip to six, and the fifth is refused with the exceed toast.
        for (int i = 0; i < 5; i++) {
            picker.tapSlot(0);
        }
        assertEquals(6, strip.getChildCount());
        assertEquals(context.getString(R.string.together_photo_exceed), ShadowToast.getTextOfLatestToast());
        // the picker has copied the collage papers and borders from the app's assets
        assertTrue(new File(SaveFile.BasePaper_PATH).list().length > 8);
        assertTrue(new File(SaveFile.BORDER_PATH).list().length > 1); // besides .nomedia
    }
}
