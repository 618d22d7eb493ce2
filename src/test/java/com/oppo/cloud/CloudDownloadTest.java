/*
 * Tests downloading through the bound service's addJob, of single pictures and of a whole album.
 * Setup prepares storage, signs in, and uploads one photo into "Trip", waiting for the upload to
 * finish. assertDownloaded waits for the local file, checks that its bytes equal the uploaded
 * photo, and waits for a media scanner broadcast naming that file.
 */
package com.oppo.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Download through the bound service, of pictures and of a whole cloud album. */
@RunWith(CloudTestRunner.class)
public class CloudDownloadTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mPhoto;

    @Before
    public void setUp() throws Exception {
        TestMedia.storage(mContext);
        TestCloud.signIn();
        mPhoto = TestMedia.jpeg(TestMedia.folder("Camera"), "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        CloudUploadTest.upload("Trip/", mPhoto);
        assertTrue(TestCloud.allDone(1));
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    private void assertDownloaded(File file) throws Exception {
        // Passing the path as the message names the missing file when the wait times out.
        assertTrue(file.getPath(), TestCloud.waitFor(file::isFile));
        assertArrayEquals(Files.readAllBytes(mPhoto.toPath()), Files.readAllBytes(file.toPath()));
        // Polls all broadcasts sent so far, so a scan intent sent before the file check still
        // counts.
        assertTrue(TestCloud.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().stream().anyMatch(i -> isScan(i, file))));
    }

    private static boolean isScan(Intent intent, File file) {
        return Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                && ("file://" + file.getPath()).equals(String.valueOf(intent.getData()));
    }

    @Test
    public void picturesLandInTheDownloadFolderAndAreScanned() throws Exception {
        // A single-picture download takes no album name, so null is passed.
        TestCloud.bind().addJob(ServiceHelper.KIND_DOWNLOAD, Arrays.asList(CloudManager.CLOUD_HEADER + "Trip/a.jpg"), null);
        assertDownloaded(new File(CloudManager.getDownloadFolder(mContext), "a.jpg"));
    }

    @Test
    public void aWholeAlbumLandsInItsOwnFolder() throws Exception {
        TestCloud.bind().addJob(ServiceHelper.KIND_DOWNLOAD_ALBUM, Arrays.asList(CloudManager.CLOUD_HEADER + "Trip/a.jpg"), "Trip");
        // The album name is appended directly to the download folder's path string, and the file
        // keeps its own name inside it.
        assertDownloaded(new File(CloudManager.getDownloadFolder(mContext) + "Trip", "a.jpg"));
    }
}
