package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.oppo.cloud.ImplicitServiceIntents;
import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.StandIns;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.util.DlnaHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.dlna.DlnaService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImplicitServiceIntents.class)
public class DlnaTest {
    @After
    public void close() throws Exception {
        Timeline.closeAll();
        System.clearProperty("gallery.dlna.devices");
    }

    private static void waitFor(AtomicInteger state, int value) throws InterruptedException {
        for (int i = 0; i < 300 && state.get() != value; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(value, state.get());
    }

    @Test
    public void deviceListShowsTheServiceDevicesAndTheChosenOnePlaysThePhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLFrames.warmUp();
        TestMedia.storage(context);
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        TestMedia.index(context, dir);
        System.setProperty("gallery.dlna.devices", "Living room TV,Projector");
        StandIns.bind(context, "com.android.dlna.service.command", DlnaService.class);
        Timeline timeline = new Timeline(context);
        DlnaHelper dlna = timeline.gallery.getDlnaHelper();
        final AtomicInteger state = new AtomicInteger(-1);
        dlna.setListener(new DlnaHelper.Listener() {
            public void showDlnaButton(int s) {
                state.set(s);
            }
        });
        dlna.updateCurrentPhoto(PhotoDetailsTest.item(timeline, photo));
        waitFor(state, DlnaHelper.BUTTON_STATE_VISIBLE);

        dlna.showDeviceDialog(timeline.gallery.getOppoOptionMenuBar());
        ListPopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListView list = popup.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("This phone", "Living room TV", "Projector"), Arrays.asList(
                list.getAdapter().getItem(0), list.getAdapter().getItem(1), list.getAdapter().getItem(2)));
        list.performItemClick(null, 2, 2);
        waitFor(state, DlnaHelper.BUTTON_STATE_CONNECTED);
        assertEquals(Arrays.asList("Projector: " + photo.getPath()), DlnaService.PLAYED);
    }
}
