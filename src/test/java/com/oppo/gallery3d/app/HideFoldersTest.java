/*
 * Checks that folders hidden through the album set's show/hide page drop out of the album set and
 * are stored as user hides, and that unchecking them brings them back. The test drives a Timeline
 * through menu presses and slot taps. It compares the slot count and drawn texts on screen with
 * the rows in AlbumsProvider's hide table, which userHidden reads back.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.ui.SlotView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HideFoldersTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /**
     * Collects the bucket ids of the hide table rows with is_force = 0, which this test treats as
     * the folders the user hid; no such rows gives an empty set. The cursor is read to its end and
     * closed before returning.
     */
    private static Set<Integer> userHidden(Context context) {
        Set<Integer> buckets = new HashSet<Integer>();
        Cursor cursor = context.getContentResolver().query(AlbumsProvider.HIDE_DIRS_URI,
                new String[] {"bucket_id"}, "is_force = 0", null, null);
        while (cursor.moveToNext()) {
            buckets.add(cursor.getInt(0));
        }
        cursor.close();
        return buckets;
    }

    @Test
    public void checkedFoldersLeaveTheAlbumSetUntilUncheckedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = AlbumSetTest.tripAndPets(context);
        // Trip and Pets come from tripAndPets, and Work gets one photo, so three folders exist and
        // one of them is left after hiding the other two.
        File work = new File(root, "Work");
        work.mkdirs();
        TestMedia.jpeg(work, "w.jpg", 64, 48, 500000L);
        TestMedia.index(context, root);
        Timeline gallery = new Timeline(context);
        gallery.selectTab(TabViewManager.TAB_ALL);

        // The show/hide page lists all three folders before anything is checked.
        gallery.pressMenu(R.id.action_show_hide_folder);
        assertEquals(3, Timeline.slots(gallery.top()).getSlotCount());
        gallery.tapSlot(0);
        gallery.tapSlot(1);
        gallery.pressMenu(R.id.action_confirm);
        SlotView albums = Timeline.slots(gallery.top());
        assertEquals(1, albums.getSlotCount());
        assertTrue(gallery.frames.texts.contains("Work"));
        assertFalse(gallery.frames.texts.contains("Trip"));
        Set<Integer> hidden = new HashSet<Integer>();
        // The expected bucket ids are built the way the test expects the provider to store them:
        // the hash of the lower-cased absolute path.
        hidden.add(new File(root, "Trip").getAbsolutePath().toLowerCase().hashCode());
        hidden.add(new File(root, "Pets").getAbsolutePath().toLowerCase().hashCode());
        assertEquals(hidden, userHidden(context));

        // the folders page lists the hidden folders again, checked; unchecking shows them
        gallery.pressMenu(R.id.action_show_hide_folder);
        // The hidden folders stay on this page so they can be unchecked.
        assertEquals(3, Timeline.slots(gallery.top()).getSlotCount());
        assertTrue(gallery.frames.texts.containsAll(hiddenNames()));
        gallery.tapSlot(0);
        gallery.tapSlot(1);
        gallery.pressMenu(R.id.action_confirm);
        // Unchecking slots 0 and 1 restores all three folders and leaves no user hide rows.
        assertEquals(3, Timeline.slots(gallery.top()).getSlotCount());
        assertTrue(userHidden(context).isEmpty());
    }

    private static Set<String> hiddenNames() {
        Set<String> names = new HashSet<String>();
        names.add("Trip");
        names.add("Pets");
        return names;
    }
}
