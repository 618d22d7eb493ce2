package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.service.notification.StatusBarNotification;

import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.provider.AlbumsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Upload through the bound service, as ServiceHelper drives it, with its notification. */
@RunWith(CloudTestRunner.class)
public class CloudUploadTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    /**
     * Queues one KIND_UPLOAD_TO_ALBUM job holding every path in argument order and returns at
     * once; callers poll for completion.
     */
    static List<String> upload(String album, File... files) throws Exception {
        List<String> paths = new ArrayList<String>();
        for (File file : files) paths.add(file.getPath());
        TestCloud.bind().addJob(ServiceHelper.KIND_UPLOAD_TO_ALBUM, paths, album);
        return paths;
    }

    /**
     * Reads the _data path of each row under PHOTO_ALREADY_UPLOAD_URI, sorted and comma-joined so
     * provider order does not matter; with no rows it returns an empty string.
     */
    static String uploaded() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(AlbumsProvider.PHOTO_ALREADY_UPLOAD_URI,
                new String[] {"_data"}, null, null, null);
        List<String> paths = new ArrayList<String>();
        while (cursor.moveToNext()) paths.add(cursor.getString(0));
        cursor.close();
        Collections.sort(paths);
        return String.join(",", paths);
    }

    @Test
    public void uploadedFilesAreOnTheServerInTheAlbumAndMarkedUploaded() throws Exception {
        File dir = TestMedia.folder("Camera");
        File a = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        File b = TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 12, 6));
        upload("Trip/", a, b);
        // Waits for both tasks to finish and for b.jpg to appear among the uploaded paths.
        assertTrue(TestCloud.waitFor(() -> TestCloud.isDone(2) && uploaded().contains("b.jpg")));
        List<String> files = TestCloud.serverFiles();
        Collections.sort(files);
        assertEquals(Arrays.asList("Trip/a.jpg", "Trip/b.jpg"), files);
        // Relies on a.jpg's path sorting before b.jpg's, since both share one folder.
        assertEquals(a.getPath() + "," + b.getPath(), uploaded());
    }

    private static String notification(NotificationManager manager) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the service reads the tasks 100 ms after a change
        StatusBarNotification[] shown = manager.getActiveNotifications();
        // Takes the text of the first active notification; "" stands for no notification, which is
        // what the second wait in the next test looks for.
        return shown.length == 0 ? "" : String.valueOf(shown[0].getNotification().extras.get(Notification.EXTRA_TEXT));
    }

    @Test
    public void theOngoingNotificationCountsTheUploads() throws Exception {
        CloudNetworkTest.uploadSix();
        NotificationManager manager = mContext.getSystemService(NotificationManager.class);
        // While uploads run, the text must count between 0 and 5 done out of 6.
        assertTrue(TestCloud.waitFor(() -> notification(manager).matches("Uploads: [0-5] of 6")));
        assertTrue(TestCloud.waitFor(() -> notification(manager).isEmpty() && TestCloud.isDone(6)));
    }

    @Test
    public void aFileTheServerHasCompletesWithoutItsBytes() throws Exception {
        File dir = TestMedia.folder("Camera");
        File a = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        upload("Trip/", a);
        assertTrue(TestCloud.allDone(1));
        File copy = TestMedia.folder("Other");
        File same = new File(copy, "a.jpg");
        // The copy is byte for byte the same file, placed in another folder.
        java.nio.file.Files.copy(a.toPath(), same.toPath());
        // Counts the entries in the server folder's s3 directory before the second upload.
        int objects = new File(TestCloud.serverDir(), "s3").list().length;
        upload("Other/", same);
        assertTrue(TestCloud.allDone(2));
        List<String> files = TestCloud.serverFiles();
        Collections.sort(files);
        assertEquals(Arrays.asList("Other/a.jpg", "Trip/a.jpg"), files);
        // The count is unchanged, so the second upload stored no new object even though the
        // listing gained Other/a.jpg.
        assertEquals(objects, new File(TestCloud.serverDir(), "s3").list().length);
    }
}
