/*
 * Drives the All tab through selection mode, using the Trip and Pets folders from
 * AlbumSetTest.tripAndPets. It first checks that a long press on an album starts selection mode,
 * that asking for the Camera tab then keeps both the album-set page and the selected tab, and that
 * back clears the selection. It then opens the album, selects one photo by long press, widens the
 * choice with the select-all menu item, and checks the count and action-bar title at each step.
 * Finally back ends selection without leaving the album page.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.ui.SelectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSelectionTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /**
     * Reads the private mSelectionManager declared on SlotPage by reflection, so the cast only
     * holds for pages that are SlotPage or a subclass of it.
     */
    private static SelectionManager selection(ActivityState page) throws Exception {
        return (SelectionManager) Timeline.field(SlotPage.class, "mSelectionManager").get(page);
    }

    @Test
    public void itemsOfAnAlbumAreSelectedOneByOneOrAllUntilBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlbumSetTest.tripAndPets(context);
        Timeline gallery = new Timeline(context);
        gallery.selectTab(TabViewManager.TAB_ALL);
        // Slot 0 is the Trip album, which the title check at the end confirms; the same rect is
        // reused for the tap after back.
        Rect album = Timeline.slots(gallery.top()).getSlotRect(0);
        // selecting albums locks the tabs
        gallery.longPress(album.centerX(), album.centerY());
        assertTrue(selection(gallery.top()).inSelectionMode());
        gallery.selectTab(TabViewManager.TAB_CAMERA);
        assertTrue(gallery.top() instanceof AlbumSetPage);
        // The action bar still reports TAB_ALL because the tab change was refused while albums
        // were selected.
        assertEquals(TabViewManager.TAB_ALL, gallery.gallery.getActionBar().getSelectedNavigationIndex());
        gallery.back();
        assertFalse(selection(gallery.top()).inSelectionMode());

        gallery.tap(album.centerX(), album.centerY());
        ActivityState page = gallery.top();
        // Slot 1 of Trip's two photos is chosen so that select-all has exactly one more to add,
        // taking the count from 1 to 2.
        Rect item = Timeline.slots(page).getSlotRect(1);
        gallery.longPress(item.centerX(), item.centerY());
        assertEquals(1, selection(page).getSelectedCount());
        assertEquals("1 item selected", gallery.gallery.getActionBar().getTitle());
        gallery.pressMenu(R.id.action_select);
        assertTrue(selection(page).inSelectAllMode());
        // Two is every photo in Trip, since tripAndPets writes a.jpg and b.jpg there.
        assertEquals(2, selection(page).getSelected(false).size());
        assertEquals("2 items selected", gallery.gallery.getActionBar().getTitle());

        // Back in selection mode only ends the selection, so the page stays an AlbumPage and the
        // title returns to the album name.
        gallery.back();
        assertFalse(selection(page).inSelectionMode());
        assertEquals("Trip", gallery.gallery.getActionBar().getTitle());
        assertTrue(gallery.top() instanceof AlbumPage);
    }
}
