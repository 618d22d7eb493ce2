/*
 * Checks the All tab's album grid built from two folders and the way back to the Camera tab.
 * tripAndPets makes Trip and Pets under one temporary root and indexes that root once, so both
 * folders come from a single scan. The test reads the slot count and the drawn texts, opens the
 * first album, then goes back and switches tabs.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.ui.SlotView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSetTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /** Folders Trip (two photos, the newest) and Pets (one), indexed. */
    static File tripAndPets(Context context) throws Exception {
        File root = TestMedia.folder("media");
        File trip = new File(root, "Trip");
        File pets = new File(root, "Pets");
        trip.mkdirs();
        pets.mkdirs();
        // Times are milliseconds just after the epoch; b.jpg at 3000000 is the newest of the
        // three, which puts Trip in slot 0 here and in AlbumSelectionTest.
        TestMedia.jpeg(trip, "a.jpg", 64, 48, 2000000L);
        TestMedia.jpeg(trip, "b.jpg", 64, 48, 3000000L);
        TestMedia.jpeg(pets, "p.jpg", 64, 48, 1000000L);
        TestMedia.index(context, root);
        return root;
    }

    @Test
    public void allTabListsAnAlbumPerFolderAndATapOpensItsPhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        tripAndPets(context);
        Timeline gallery = new Timeline(context);
        gallery.selectTab(TabViewManager.TAB_ALL);
        SlotView albums = Timeline.slots(gallery.top());
        assertEquals(2, albums.getSlotCount());
        // Each album draws its name and its photo count, so Trip shows 2 and Pets shows 1.
        assertTrue(gallery.frames.texts.containsAll(Arrays.asList("Trip", "2", "Pets", "1")));
        assertEquals(2, gallery.picturesInSlots());

        gallery.tapSlot(0);
        gallery.frames.draw(20);
        assertTrue(gallery.top() instanceof AlbumPage);
        assertEquals("Trip", gallery.gallery.getActionBar().getTitle());
        assertEquals(2, Timeline.slots(gallery.top()).getSlotCount());

        // back on the albums, the camera tab brings the timeline again
        gallery.back();
        gallery.selectTab(TabViewManager.TAB_CAMERA);
        assertTrue(gallery.top() instanceof TimerShaftPage);
        // All three timestamps lie within an hour of each other, so the timeline has a single day,
        // and its drawn count is 3.
        assertEquals(1, gallery.days().size());
        assertTrue(gallery.frames.texts.contains("3"));
    }
}
