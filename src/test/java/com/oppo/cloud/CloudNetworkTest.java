package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.pcs.BaiduPCSFileUploadTask;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;
import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Transfers and the network: paused on mobile data, resumed on Wi-Fi, paused after a restart. */
@RunWith(CloudTestRunner.class)
public class CloudNetworkTest {
    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
    }

    /** Six uploads, listed; twice the upload threads, so that some wait. */
    static void uploadSix() throws Exception {
        TestCloud.service();
        File dir = TestMedia.folder("Camera");
        File[] photos = new File[6];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = TestMedia.jpeg(dir, i + ".jpg", 80 + i, 48, TestMedia.noon(2026, 12, 1 + i));
        }
        int before = TestCloud.states().size();
        CloudUploadTest.upload("Trip/", photos);
        assertTrue(TestCloud.waitFor(() -> TestCloud.states().size() == before + 6));
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    /** The connectivity broadcast, sticky as the system's, and the two seconds the service waits before it acts. */
    static void connectivity(int type) {
        TestCloud.network(type);
        TestCloud.service();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    static boolean settled() {
        List<String> states = TestCloud.states();
        return states.stream().allMatch(s -> s.endsWith(" 105") || s.endsWith(" 110"))
                && states.stream().anyMatch(s -> s.endsWith(" 105"));
    }

    /** No task is left unfinished, and the server holds all six photos. */
    private static void assertAllUploaded() throws Exception {
        assertTrue(TestCloud.waitFor(() -> TestCloud.states().stream().allMatch(s -> s.endsWith(" 110"))));
        assertEquals(6, TestCloud.serverFiles().size());
    }

    @Test
    public void mobileDataPausesTheTransfersAndWifiResumesThem() throws Exception {
        uploadSix();
        connectivity(ConnectivityManager.TYPE_MOBILE);
        assertTrue(TestCloud.waitFor(CloudNetworkTest::settled));
        Thread.sleep(1500); // a paused task does not go on
        assertTrue(TestCloud.states().toString(), settled());
        connectivity(ConnectivityManager.TYPE_WIFI);
        assertAllUploaded();
    }

    @Test
    public void unfinishedTasksComeBackPausedAfterARestart() throws Exception {
        TestCloud.service();
        TestCloud.tasks();
        File dir = TestMedia.folder("Camera");
        for (int i = 0; i < 6; i++) { // the rows a process killed before it ran its tasks leaves
            File photo = TestMedia.jpeg(dir, i + ".jpg", 80 + i, 48, TestMedia.noon(2026, 12, 1 + i));
            BaiduPCSTaskDBManager.createTask(RuntimeEnvironment.getApplication(),
                    new BaiduPCSFileUploadTask(photo.getPath(), TestCloud.remotePath("Trip/" + photo.getName()), null));
        }
        TestCloud.restart();
        assertEquals(Collections.nCopies(6, "105"), TestCloud.states().stream().map(s -> s.substring(6)).collect(Collectors.toList()));
        connectivity(ConnectivityManager.TYPE_WIFI);
        assertAllUploaded();
    }
}
