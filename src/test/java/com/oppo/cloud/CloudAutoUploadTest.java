/*
 * Tests the automatic upload of camera photos and logout. Each test signs in, creates the service,
 * and empties the fixed camera folder. autoUpload writes the setting both to shared preferences
 * and to the provider's auto-upload row. newPicture indexes the camera folder and returns the
 * photo's media store URI. uploadedAfter keeps feeding start intents to the service until the
 * expected tasks are done, then returns the server's files sorted. Receivers are called directly
 * when the setting is off, so no start intent may appear. With the setting on, uploads must reach
 * the server.
 */
package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.AutoUploadReceiver;
import com.oppo.gallery3d.data.NetworkConnectChangedReceiver;
import com.oppo.gallery3d.provider.AlbumsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Auto-upload of camera photos, on a new picture and on a Wi-Fi change; logout. */
@RunWith(CloudTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class CloudAutoUploadTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mCamera;

    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
        TestCloud.service();
        mCamera = new File(CloudTransferManager.CAMERA_PATH);
        mCamera.mkdirs();
        for (File old : mCamera.listFiles()) old.delete(); // the path is fixed when the class loads
    }

    @After
    public void tearDown() {
        TestCloud.signOut();
    }

    private void autoUpload(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref_auto_upload_key", on).commit();
        ContentValues values = new ContentValues();
        // 1 stands for on and 2 for off; the logout test expects 2 afterwards.
        values.put("autoupload", on ? 1 : 2);
        // Updates the existing row and inserts one only when no row matched.
        if (mContext.getContentResolver().update(AlbumsProvider.AUTO_UPLOAD_URI, values, null, null) == 0) {
            mContext.getContentResolver().insert(AlbumsProvider.AUTO_UPLOAD_URI, values);
        }
    }

    private Uri newPicture(File photo) {
        // The photo must be indexed first, or the _data query below finds no row.
        TestMedia.index(mContext, mCamera);
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {photo.getPath()}, null);
        cursor.moveToFirst();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        cursor.close();
        return uri;
    }

    private void send(Intent intent) {
        mContext.sendBroadcast(intent);
        // Idling the main looper lets the receivers that the broadcast reached run before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private List<String> uploadedAfter(int tasks) throws Exception {
        // deliverStarts() >= 0 always holds; it sits in the condition so that each polling round
        // also hands over new start intents before isDone is checked.
        assertTrue(TestCloud.waitFor(() -> TestCloud.deliverStarts() >= 0 && TestCloud.isDone(tasks)));
        List<String> files = TestCloud.serverFiles();
        Collections.sort(files);
        return files;
    }

    @Test
    public void newCameraPhotosAreUploadedOnlyWithTheSettingOn() throws Exception {
        File photo = TestMedia.jpeg(mCamera, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        Uri uri = newPicture(photo);
        autoUpload(false);
        // the receiver is the manifest's one for the camera's broadcast, which holds a MIME type
        new AutoUploadReceiver().onReceive(mContext, new Intent("android.hardware.action.NEW_PICTURE", uri));
        // With the setting off the receiver must not start the service at all.
        assertEquals(0, TestCloud.deliverStarts());
        autoUpload(true);
        new AutoUploadReceiver().onReceive(mContext, new Intent("android.hardware.action.NEW_PICTURE", uri));
        // a second picture taken right after: both starts come before the service's thread runs a job
        Uri next = newPicture(TestMedia.jpeg(mCamera, "b.jpg", 64, 48, TestMedia.noon(2026, 12, 5)));
        new AutoUploadReceiver().onReceive(mContext, new Intent("android.hardware.action.NEW_PICTURE", next));
        // The service's private handler is read by reflection to get at the thread its jobs run
        // on.
        Field handler = CloudService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        CountDownLatch busy = new CountDownLatch(1);
        ((Handler) handler.get(TestCloud.service().get())).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(2, TestCloud.deliverStarts());
        // Releasing the latch lets the service's thread go on to the queued upload jobs.
        busy.countDown();
        assertEquals(Arrays.asList("Camera/a.jpg", "Camera/b.jpg"), uploadedAfter(2));
    }

    @Test
    public void aWifiChangeUploadsTheCameraPhotosOnlyWithTheSettingOn() throws Exception {
        // Dated one day after the current time.
        TestMedia.jpeg(mCamera, "new.jpg", 64, 48, System.currentTimeMillis() + 86400000L);
        autoUpload(false);
        // Called directly rather than broadcast, so the assertion below sees only what this single
        // call started.
        new NetworkConnectChangedReceiver().onReceive(mContext, new Intent("android.net.wifi.STATE_CHANGE"));
        assertEquals(0, TestCloud.deliverStarts());
        autoUpload(true);
        send(new Intent("android.net.wifi.STATE_CHANGE"));
        assertEquals(Arrays.asList("Camera/new.jpg"), uploadedAfter(1));
    }

    @Test
    public void logoutClearsTheAccountTasksAndAutoUpload() throws Exception {
        autoUpload(true);
        CloudUploadTest.upload("Trip/", TestMedia.jpeg(TestMedia.folder("Photos"), "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5)));
        assertTrue(TestCloud.allDone(1));
        send(new Intent(CloudService.BROADCAST_ACTION_LOGOUT));
        // Logout leaves empty strings, not nulls, for the stored token and user name.
        assertEquals("", com.nearme.cs.util.PreferenceUtil.getToken(mContext));
        assertEquals("", com.nearme.cs.util.PreferenceUtil.getUserName(mContext));
        TestCloud.deliverStarts();
        // isDone(0) passes only once the task list is empty.
        assertTrue(TestCloud.waitFor(() -> TestCloud.isDone(0)));
        // The default passed is true, so reading false proves logout wrote the setting off.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_auto_upload_key", true));
        assertEquals(2, TestCloud.service().get().getAutoUploadValueFromDB());
    }
}
