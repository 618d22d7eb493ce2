package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.nearme.cs.Task;
import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.OppoEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.cloud.CloudServer;

/** The transfer manager screen: tasks by state, clear all (#4). */
@RunWith(CloudTestRunner.class)
public class CloudTransferManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
        File dir = TestMedia.folder("Photos");
        CloudUploadTest.upload("Trip/", TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5)));
        assertTrue(TestCloud.allDone(1));
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Task task = (Task) list.getAdapter().getItem(i);
            rows.add(task.getFileName() + " " + task.getCurrentState());
        }
        return rows;
    }

    @Test
    public void listsTasksByState() throws Exception {
        CloudServer.stop();
        CloudUploadTest.upload("Trip/", TestMedia.jpeg(TestMedia.folder("More"), "b.jpg", 64, 48, TestMedia.noon(2026, 12, 6)));
        assertTrue(TestCloud.waitFor(() -> TestCloud.states().contains("b.jpg 106")));
        System.setProperty(CloudServer.PROPERTY, CloudServer.start(TestCloud.serverDir()));
        CloudTransferManager screen = Robolectric.buildActivity(CloudTransferManager.class).setup().get();
        ListView list = screen.findViewById(R.id.updown_load_manager_list);
        assertTrue(TestCloud.waitFor(() -> rows(list).equals(List.of("a.jpg 110", "b.jpg 106"))));
    }

    @Test
    public void clearAllIsRefusedWhenThePhoneIsFull() throws Exception {
        TestMedia.storage(mContext);
        String phone = OppoEnvironment.getInternalSdcard(mContext);
        ShadowStatFs.registerStats(phone, 1000, 10, 10);
        CloudTransferManager screen = Robolectric.buildActivity(CloudTransferManager.class).setup().get();
        Shadows.shadowOf(screen).clickMenuItem(R.id.clear_all_tasks_menu);
        TestCloud.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mContext.getString(R.string.notification_disk_full), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestCloud.tasks().size());
        ShadowStatFs.registerStats(phone, 100000, 50000, 50000);
        Shadows.shadowOf(screen).clickMenuItem(R.id.clear_all_tasks_menu);
        assertTrue(TestCloud.waitFor(() -> TestCloud.isDone(0)));
    }
}
