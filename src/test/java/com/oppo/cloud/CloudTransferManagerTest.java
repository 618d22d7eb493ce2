/*
 * Drives the CloudTransferManager screen over a signed-in cloud, where setUp has already finished
 * uploading a.jpg into "Trip/". rows() reads the adapter's tasks as "name state" strings, and
 * row() finds the laid-out child view for a file name. Tests poll these through TestCloud.waitFor
 * until the list matches. The cases cover a task that ran while the server was stopped, a task
 * left at state 105 on mobile data, and clear-all tried on a full and then a roomy phone.
 */
package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.cloud.CloudServer;

/** The transfer manager screen: tasks by state, start a paused one, retry a failed one, clear all. */
@RunWith(CloudTestRunner.class)
public class CloudTransferManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
        File dir = TestMedia.folder("Photos");
        CloudUploadTest.upload("Trip/", TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5)));
        // allDone(1) waits for the single upload, so every test starts with a.jpg listed.
        assertTrue(TestCloud.allDone(1));
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    /** The rows the screen shows once its refresh, a second apart, has run. */
    private static List<String> rows(ListView list) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> rows = new ArrayList<String>();
        // Walks adapter items rather than child views, so rows scrolled out of sight are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Task task = (Task) list.getAdapter().getItem(i);
            rows.add(task.getFileName() + " " + task.getCurrentState());
        }
        return rows;
    }

    /**
     * Unlike rows(), this searches only the children currently laid out and throws AssertionError
     * when no name matches.
     */
    private static View row(ListView list, String name) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.image_name_view)).getText().toString())) return row;
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void listsTasksByStateAndRetriesAFailedOne() throws Exception {
        // With the server stopped, b.jpg's task is expected to reach state 106 in
        // TestCloud.states().
        CloudServer.stop();
        CloudUploadTest.upload("Trip/", TestMedia.jpeg(TestMedia.folder("More"), "b.jpg", 65, 48, TestMedia.noon(2026, 12, 6)));
        assertTrue(TestCloud.waitFor(() -> TestCloud.states().contains("b.jpg 106")));
        // Restarts the server on the same folder and publishes its address under
        // CloudServer.PROPERTY, so later requests reach it.
        System.setProperty(CloudServer.PROPERTY, CloudServer.start(TestCloud.serverDir()));
        CloudTransferManager screen = Robolectric.buildActivity(CloudTransferManager.class).setup().get();
        ListView list = screen.findViewById(R.id.updown_load_manager_list);
        assertTrue(TestCloud.waitFor(() -> rows(list).equals(List.of("a.jpg 110", "b.jpg 106"))));
        int position = list.getPositionForView(row(list, "b.jpg"));
        // Calls the long-click listener directly, passing the row's position as both position and
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, "b.jpg"), position, position);
        // Answers the dialog the long click opened with its negative button; b.jpg is then
        // expected to reach the same state 110 as a.jpg.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestCloud.waitFor(() -> rows(list).equals(List.of("a.jpg 110", "b.jpg 110"))));
    }

    @Test
    public void aPausedTaskStartsFromItsButton() throws Exception {
        CloudNetworkTest.uploadSix();
        // Six uploads are queued and the connection switched to mobile before the screen opens.
        CloudNetworkTest.connectivity(ConnectivityManager.TYPE_MOBILE);
        assertTrue(TestCloud.waitFor(CloudNetworkTest::settled));
        CloudTransferManager screen = Robolectric.buildActivity(CloudTransferManager.class).setup().get();
        ListView list = screen.findViewById(R.id.updown_load_manager_list);
        // Seven rows: the a.jpg from setUp plus the six uploads.
        assertTrue(TestCloud.waitFor(() -> rows(list).size() == 7));
        // Takes the first row at state 105; get() throws if there is none.
        String paused = rows(list).stream().filter(r -> r.endsWith(" 105")).findFirst().get();
        // The name is everything before the first space, e.g. "c.jpg 105" gives "c.jpg".
        String name = paused.substring(0, paused.indexOf(' '));
        View start = row(list, name).findViewById(R.id.start_btn);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // a task whose bytes reached the server before the pause is told 31061 and leaves the list
        assertTrue(TestCloud.waitFor(() -> !rows(list).contains(name + " 105") && !rows(list).contains(name + " 104")));
        assertTrue(TestCloud.serverFiles().contains("Trip/" + name));
        // At least one other task stays at 105, so the button starts only its own task.
        assertTrue(rows(list).stream().anyMatch(r -> r.endsWith(" 105")));
    }

    @Test
    public void clearAllIsRefusedWhenThePhoneIsFull() throws Exception {
        TestMedia.storage(mContext);
        String phone = OppoEnvironment.getInternalSdcard(mContext);
        // Reports 10 available blocks out of 1000 for the internal storage path.
        ShadowStatFs.registerStats(phone, 1000, 10, 10);
        CloudTransferManager screen = Robolectric.buildActivity(CloudTransferManager.class).setup().get();
        Shadows.shadowOf(screen).clickMenuItem(R.id.clear_all_tasks_menu);
        // The return value is ignored; the next assertion fails if no toast appeared.
        TestCloud.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mContext.getString(R.string.notification_disk_full), ShadowToast.getTextOfLatestToast());
        // The refused clear leaves setUp's one task in place.
        assertEquals(1, TestCloud.tasks().size());
        // With 50000 of 100000 blocks free, the same menu item clears the list down to zero done
        // tasks.
        ShadowStatFs.registerStats(phone, 100000, 50000, 50000);
        Shadows.shadowOf(screen).clickMenuItem(R.id.clear_all_tasks_menu);
        assertTrue(TestCloud.waitFor(() -> TestCloud.isDone(0)));
    }
}
