/*
 * Checks the photo page's DLNA entry: the options-menu item shows only when the DLNA service finds
 * devices, and choosing a device from the list plays the photo there. The device names reach the
 * service through the system property gallery.dlna.devices, which close() clears after each test
 * so it does not carry over. StandIns.bind sends the service action to the DlnaService class,
 * which records each play in PLAYED.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.StandIns;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.util.DlnaHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Arrays;

import stubs.dlna.DlnaService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DlnaTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /**
     * Set by openWithDevices and read by the test afterwards.
     */
    private File mPhoto;
    private Viewer mViewer;

    @After
    public void close() throws Exception {
        System.clearProperty("gallery.dlna.devices");
    }

    // The photo page on a photo, with the DLNA service finding these devices; true when its item shows.
    private boolean openWithDevices(String devices) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mPhoto = TestMedia.onePhoto(context);
        // Device names separated by commas, read by the service when the helper asks it.
        System.setProperty("gallery.dlna.devices", devices);
        StandIns.bind(context, "com.android.dlna.service.command", DlnaService.class);
        mViewer = new Viewer(context, mPhoto);
        Viewer.waitFor(() -> false); // the helper binds, asks the service and tells the page
        // The menu from a PopupMenu with no anchor view is only used as an empty Menu for the page
        // to fill, so the item's visibility can be read from it.
        Menu menu = new PopupMenu(context, null).getMenu();
        mViewer.gallery.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_dlna).isVisible();
    }

    @Test
    public void withoutDevicesTheDlnaItemStaysHidden() throws Exception {
        assertFalse(openWithDevices(""));
    }

    @Test
    public void deviceListShowsTheServiceDevicesAndTheChosenOnePlaysThePhoto() throws Exception {
        assertTrue(openWithDevices("Living room TV,Projector"));
        Shadows.shadowOf(mViewer.gallery).clickMenuItem(R.id.action_dlna);
        ListPopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListView list = popup.getListView();
        // Three rows: this phone first, then the two service devices in the order given.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("This phone", "Living room TV", "Projector"), Arrays.asList(
                list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        // Position 2 is the last row, Projector.
        list.performItemClick(null, 2, 2);
        // Playing happens after the click returns, so the test waits until the service has
        // recorded a play.
        Viewer.waitFor(() -> !DlnaService.PLAYED.isEmpty());
        assertEquals(DlnaHelper.BUTTON_STATE_CONNECTED, mViewer.gallery.getDlnaHelper().getButtonState());
        // Each play is recorded as the device name, a colon and the photo's path.
        assertEquals(Arrays.asList("Projector: " + mPhoto.getPath()), DlnaService.PLAYED);
    }
}
