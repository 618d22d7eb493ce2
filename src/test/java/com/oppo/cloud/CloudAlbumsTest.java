/*
 * Tests of the cloud album features against the test server. Each test starts with two photos
 * uploaded into the album "Trip" and ends signed out. code() unwraps a helper call's error code,
 * where 0 means success. load() runs CloudAlbumsLoader and waits for its album map. albums()
 * reduces that map to sorted "name:count" strings. picture() wraps the first "Trip" entry as a
 * CloudImage, so tests can request its thumbnails and dates.
 */
package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.MediaItem;
import com.nearme.cs.CloudServiceResponse.CSFileInfo;
import com.oppo.gallery3d.util.ThreadPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.List;

/** Cloud albums: listing into /cloud, thumbnails, album and picture management. */
@RunWith(CloudTestRunner.class)
public class CloudAlbumsTest {
    private final GalleryApp mApp = (GalleryApp) RuntimeEnvironment.getApplication();
    private String mFirst;

    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
        File dir = TestMedia.folder("Camera");
        File first = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        mFirst = first.getPath();
        // Both uploads go into one call, so the two tasks exist together before allDone(2) waits
        // for them.
        CloudUploadTest.upload("Trip/", first,
                TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 12, 6)));
        assertTrue(TestCloud.allDone(2));
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    private int code(java.util.function.Consumer<com.nearme.cs.Callback<CloudServiceResponse>> call) throws Exception {
        // await rethrows a failure callback, so only answered calls reach the errorCode read.
        return TestCloud.<CloudServiceResponse>await(call).status.errorCode;
    }

    private HashMap<String, LinkedList<CSFileInfo>> load() throws Exception {
        AtomicReference<HashMap<String, LinkedList<CSFileInfo>>> albums = new AtomicReference<>();
        // The loader is constructed and not kept; its finished-callback alone stores the map that
        // the wait below polls for.
        new CloudAlbumsLoader(mApp, (loader, ok, map) -> albums.set(map));
        assertTrue(TestCloud.waitFor(() -> albums.get() != null));
        return albums.get();
    }

    private List<String> albums() throws Exception {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, LinkedList<CSFileInfo>> album : load().entrySet()) {
            // Sorted afterwards, so the map's iteration order does not matter to the comparison.
            names.add(CloudManager.cutHeader(album.getKey()) + ":" + album.getValue().size());
        }
        Collections.sort(names);
        return names;
    }

    private CloudImage picture() throws Exception {
        // Album keys carry CLOUD_HEADER, so the plain name needs it prepended to find the entry.
        CSFileInfo info = load().get(CloudManager.CLOUD_HEADER + "Trip").getFirst();
        // nanoTime gives every call a different child path.
        return new CloudImage(CloudImage.ITEM_PATH.getChild(String.valueOf(System.nanoTime())), info, mApp);
    }

    @Test
    public void cloudListsTheServersAlbumsAndPictures() throws Exception {
        assertEquals(0, code(c -> CloudServiceHelper.mkDir("root/Empty", c)));
        assertEquals(Arrays.asList("Empty:0", "Trip:2"), albums());
    }

    @Test
    public void albumsAreCreatedRenamedAndDeletedAndPicturesDeleted() throws Exception {
        assertEquals(0, code(c -> CloudServiceHelper.mkDir("root/Empty", c)));
        // Repeating the same mkDir must not answer 0; the test expects 31061.
        assertEquals(31061, code(c -> CloudServiceHelper.mkDir("root/Empty", c)));
        assertEquals(0, code(c -> CloudServiceHelper.renameGallery("Trip", "Beach", c)));
        assertEquals(0, code(c -> CloudServiceHelper.remove("Beach/a.jpg", c)));
        // After the rename and the removal only b.jpg remains, now under the new album name.
        assertEquals(Arrays.asList("Beach/b.jpg"), TestCloud.serverFiles());
        assertEquals(0, code(c -> CloudServiceHelper.removeGallery(Arrays.asList("Empty"), c)));
        // The empty album is gone and the renamed one holds a single picture.
        assertEquals(Arrays.asList("Beach:1"), albums());
    }

    @Test
    public void thumbnailsComeOverWifiOrWithTheMobileSettingAndAreCached() throws Exception {
        CloudImage image = picture();
        TestCloud.network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data with pref_net_key unset, the thumbnail request yields null.
        assertNull(image.requestImage(MediaItem.TYPE_MICROTHUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_net_key", true).commit();
        assertNotNull(image.requestImage(MediaItem.TYPE_MICROTHUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB));
        TestCloud.network(ConnectivityManager.TYPE_WIFI);
        assertNotNull(image.requestImage(MediaItem.TYPE_THUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB));
        // With the server stopped, the thumbnail already fetched over Wi-Fi must still come back.
        stubs.cloud.CloudServer.stop();
        assertNotNull(image.requestImage(MediaItem.TYPE_THUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB));
    }

    @Test
    public void mendsDatesInMsSearchAndTheAskUploadStatus() throws Exception {
        long now = System.currentTimeMillis();
        // 600000 ms is ten minutes either side of the current time.
        assertTrue(Math.abs(picture().getDateInMs() - now) < 600000L);
        List<CSFileInfo> found = TestCloud.<CloudServiceResponse>await(c -> CloudServiceHelper.search("Trip", "b.jpg", true, c)).list;
        assertEquals(1, found.size());
        assertEquals(CloudManager.CLOUD_HEADER + "Trip/b.jpg", found.get(0).path);
        // the same picture again in the same album: AskUpload answers 31061 and the service,
        // the task's listener, marks it uploaded and drops the task
        File again = TestMedia.jpeg(TestMedia.folder("Again"), "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        // The fresh JPEG is replaced by a byte copy of the first photo, so the second upload
        // carries identical content under a new local path.
        again.delete();
        java.nio.file.Files.copy(new File(mFirst).toPath(), again.toPath());
        CloudUploadTest.upload("Trip/", again);
        assertTrue(TestCloud.waitFor(() -> CloudUploadTest.uploaded().contains(again.getPath())));
        // Still two tasks, so the duplicate did not leave a task of its own behind.
        assertTrue(TestCloud.allDone(2));
    }
}
