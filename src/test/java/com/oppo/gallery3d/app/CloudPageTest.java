/*
 * Exercises the launcher's cloud tab against TestCloud: sign-in, browsing cloud albums, upload,
 * download, album creation, the show-or-hide page and the menu shortcuts. setUp signs in, sets the
 * gallery's static network flag and registers the CloudService binder under its component name, so
 * the gallery's bind reaches it. tearDown signs out and clears the flag, since a static left set
 * would carry into later tests. Most tests start with tripOnServer, which uploads one photo into a
 * cloud album Trip and waits for that job to finish.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.EditText;

import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.nearme.cs.TestCloud;
import com.oppo.cloud.CloudManager;
import com.oppo.cloud.CloudService;
import com.oppo.cloud.CloudTransferManager;
import com.oppo.cloud.ServiceHelper;
import com.oppo.cloud.Settings;
import com.oppo.cloud.UploadActivity;
import com.oppo.gallery3d.CloudTestRunner;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.ui.SlotView;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.service.account.AccountAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The launcher's cloud tab: sign-in, the cloud albums and what their menus do. */
@RunWith(CloudTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.oppo.gallery3d.ShadowContentTree.class)
public class CloudPageTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /**
     * The application context, used by every call in these tests that needs a context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestCloud.signIn();
        GalleryUtils.mNetworkEnable = true; // the user let the gallery use the network
        // the service the gallery binds to, as the system would bind it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, CloudService.class), TestCloud.service().get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        TestCloud.signOut();
        GalleryUtils.mNetworkEnable = false;
    }

    /** Cloud album Trip on the server, holding a.jpg. */
    private static File tripOnServer() throws Exception {
        File photo = TestMedia.jpeg(TestMedia.folder("Camera"), "a.jpg", 96, 72, TestMedia.noon(2026, 12, 5));
        // The target "Trip/" becomes the path prefix on the server, as the later serverFiles
        // checks show with "Trip/a.jpg".
        TestCloud.bind().addJob(ServiceHelper.KIND_UPLOAD_TO_ALBUM, Arrays.asList(photo.getPath()), "Trip/");
        // This first call waits for one job; later tests pass 3 and 2, which count this job plus
        // the uploads started after it.
        assertTrue(TestCloud.allDone(1));
        return photo;
    }

    /** The activity that answers the intent, as the system starts it, on its first page. */
    private Timeline answer(Intent intent) throws Exception {
        // Resolving through the package manager starts whichever activity the manifest declares
        // for the intent, taking the first match, instead of a named class.
        String name = mContext.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        // asSubclass throws ClassCastException at once if the resolved activity is not a gallery
        // activity.
        return new Timeline(Class.forName(name).asSubclass(AbstractGalleryActivity.class), intent);
    }

    /** Taps the first album of the upload's chooser, and hands its answer back to the asking activity. */
    private void chooseFirstAlbum(Intent choose, android.app.Activity asking) throws Exception {
        // The chooser runs on a copy, so the original object stays the one receiveResult looks up
        // among the asking activity's requests.
        Timeline chooser = answer(new Intent(choose));
        assertTrue(chooser.top() instanceof AlbumSetPage);
        chooser.tapSlot(0);
        // In chooser mode a tap on an album finishes the activity with a result instead of opening
        // the album.
        assertTrue(chooser.gallery.isFinishing());
        // Results don't travel between activities here on their own, so the chooser's result code
        // and intent are handed to the asking activity by hand.
        Shadows.shadowOf(asking).receiveResult(choose, Shadows.shadowOf(chooser.gallery).getResultCode(),
                Shadows.shadowOf(chooser.gallery).getResultIntent());
    }

    @Test
    public void signedOutShowsTheLoginViewSignedInTheServersAlbumsAndTheirPictures() throws Exception {
        tripOnServer();
        String token = System.getProperty(AccountAgent.KEY_TOKEN);
        // Clearing the token property makes the account look signed out while the Trip album stays
        // on the server; the saved token is put back below to sign in.
        System.clearProperty(AccountAgent.KEY_TOKEN);
        Timeline gallery = new Timeline(mContext);
        gallery.selectTab(TabViewManager.TAB_CLOUD);
        assertTrue(gallery.top() instanceof OppoLoginPage);
        assertTrue(gallery.frames.texts.containsAll(Arrays.asList("Login", "Register")));
        float dp = mContext.getResources().getDisplayMetrics().density;
        // The tap point is written in dp and scaled by the density, so it lands on the Register
        // button at any density.
        gallery.tap((190 + 70) * dp, (400 + 24) * dp); // Register
        assertEquals("oppo.intent.action.regcheckemail",
                Shadows.shadowOf(gallery.gallery).getNextStartedActivity().getAction());

        // signed in through the account app, the gallery comes back to the front
        System.setProperty(AccountAgent.KEY_TOKEN, token);
        // Pausing and then resuming mirrors coming back from the account app; after that the cloud
        // tab should show the album set instead of the login page.
        gallery.controller.pause().resume();
        gallery.frames.draw(40);
        assertTrue(gallery.top() instanceof AlbumSetPage);
        SlotView albums = Timeline.slots(gallery.top());
        assertEquals(1, albums.getSlotCount());
        assertTrue(gallery.frames.texts.contains("Trip"));

        gallery.tapSlot(0);
        gallery.frames.draw(40);
        assertTrue(gallery.top() instanceof AlbumPage);
        assertEquals("Trip", gallery.gallery.getActionBar().getTitle());
        assertEquals(1, Timeline.slots(gallery.top()).getSlotCount());
        assertEquals(1, gallery.picturesInSlots());
    }

    @Test
    public void twoPhotosOfAnAlbumAreUploadedToTheChosenCloudAlbum() throws Exception {
        tripOnServer();
        File dir = TestMedia.folder("Holiday");
        TestMedia.jpeg(dir, "x.jpg", 64, 48, TestMedia.noon(2026, 12, 6));
        TestMedia.jpeg(dir, "y.jpg", 80, 60, TestMedia.noon(2026, 12, 7));
        TestMedia.index(mContext, dir);
        Timeline gallery = new Timeline(mContext);
        gallery.selectTab(TabViewManager.TAB_ALL);
        // tripOnServer's Camera folder is never indexed, so Holiday is the only album and slot 0
        // opens it.
        gallery.tapSlot(0);
        SlotView photos = Timeline.slots(gallery.top());
        gallery.longPress(photos.getSlotRect(0).centerX(), photos.getSlotRect(0).centerY());
        // After the long press on photo 0, this tap adds photo 1, so both x.jpg and y.jpg are
        // selected when upload is pressed.
        gallery.tapSlot(1);
        gallery.pressMenu(R.id.action_upload);

        // The upload item asks for a target album by starting the chooser for a result.
        Intent choose = Shadows.shadowOf(gallery.gallery).getNextStartedActivityForResult().intent;
        assertEquals("com.oppo.gallery3d.chooseuploadtargetalbum", choose.getAction());
        chooseFirstAlbum(choose, gallery.gallery);
        // Three finished jobs are the setup upload plus these two photos, after which Trip holds
        // all three files.
        assertTrue(TestCloud.allDone(3));
        assertEquals(Arrays.asList("Trip/a.jpg", "Trip/x.jpg", "Trip/y.jpg"), sorted(TestCloud.serverFiles()));
    }

    /**
     * Sorts in place and returns the same list, so the check does not depend on the order the
     * server lists its files in.
     */
    private static java.util.List<String> sorted(java.util.List<String> list) {
        java.util.Collections.sort(list);
        return list;
    }

    /** The launcher on its cloud tab, signed in: the cloud albums. */
    private Timeline cloudTab() throws Exception {
        Timeline gallery = new Timeline(mContext);
        gallery.selectTab(TabViewManager.TAB_CLOUD);
        assertTrue(gallery.top() instanceof AlbumSetPage);
        return gallery;
    }

    @Test
    public void aSelectedCloudPictureIsDownloaded() throws Exception {
        File photo = tripOnServer();
        Timeline gallery = cloudTab();
        gallery.tapSlot(0);
        Rect picture = Timeline.slots(gallery.top()).getSlotRect(0);
        gallery.longPress(picture.centerX(), picture.centerY());
        gallery.pressMenu(R.id.action_download);
        File file = new File(CloudManager.getDownloadFolder(mContext), "a.jpg");
        // The download is finished in the background, so the test polls for the file, then
        // compares it byte for byte with the uploaded original.
        assertTrue(TestCloud.waitFor(file::isFile));
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(file.toPath())));
    }

    /**
     * Types the name into the create dialog and confirms; idling the main looper then runs the
     * work the click posted.
     */
    private static void createAlbum(Timeline gallery, String typed) throws Exception {
        gallery.pressMenu(R.id.action_create_cloud_album);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.edit_text);
        name.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCloudAlbumIsCreatedFromTheMenuOnceByName() throws Exception {
        tripOnServer();
        Timeline gallery = cloudTab();
        SlotView albums = Timeline.slots(gallery.top());
        // The typed name holds a slash and a colon, yet the album is drawn as "New", so those
        // characters are dropped from the name.
        createAlbum(gallery, "Ne/w:");
        assertTrue(TestCloud.waitFor(() -> albums.getSlotCount() == 2));
        gallery.frames.draw(10);
        assertTrue(gallery.frames.texts.contains("New"));

        // "New" now matches the first album's cleaned name, so the app answers with the
        // already-exists toast and the count stays at 2.
        createAlbum(gallery, "New");
        String exists = mContext.getString(R.string.create_cloud_album_already_exist);
        assertTrue(TestCloud.waitFor(() -> exists.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, albums.getSlotCount());
    }

    @Test
    public void aFileFromOutsideGoesToTheChosenAlbumOrNowhereWhenTheChoiceIsCancelled() throws Exception {
        tripOnServer();
        File file = TestMedia.jpeg(TestMedia.folder("Shared"), "s.jpg", 80, 60, TestMedia.noon(2026, 12, 8));
        Intent upload = new Intent().setClassName(mContext, UploadActivity.class.getName())
                .putExtra(UploadActivity.KEY_UPLOAD_FILE, file.getPath());
        // setup() brings the activity up to resumed, and by then it has already asked for a target
        // album.
        UploadActivity cancelled = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        Intent choose = Shadows.shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // Answering with RESULT_CANCELED and no data must make the upload screen finish.
        Shadows.shadowOf(cancelled).receiveResult(choose, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        // A second screen built from the same intent gets a real choice this time.
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        chooseFirstAlbum(Shadows.shadowOf(screen).getNextStartedActivityForResult().intent, screen);
        assertTrue(TestCloud.allDone(2));
        assertEquals(Arrays.asList("Trip/a.jpg", "Trip/s.jpg"), sorted(TestCloud.serverFiles()));
        // Starting the upload is reported with the upload-start toast.
        assertEquals(mContext.getString(R.string.notification_up_start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuOpensTheTransferManagerAndTheCloudSettings() throws Exception {
        Timeline gallery = cloudTab();
        gallery.pressMenu(R.id.action_transfer_manager);
        // opened resolves the started intent to the declared activity it reaches, so implicit
        // intents are compared by class name.
        assertEquals(CloudTransferManager.class.getName(), opened(gallery));
        gallery.pressMenu(R.id.action_cloud_settings);
        assertEquals(Settings.class.getName(), opened(gallery));
    }

    @Test
    public void aCloudAlbumHiddenOnTheShowOrHidePageLeavesTheCloudPage() throws Exception {
        tripOnServer();
        // Makes a second, empty cloud album directly through the helper, so the page opens with
        // two albums.
        TestCloud.<CloudServiceResponse>await(c -> CloudServiceHelper.mkDir("root/Empty", c));
        Timeline gallery = cloudTab();
        SlotView albums = Timeline.slots(gallery.top());
        assertEquals(2, albums.getSlotCount());
        gallery.pressMenu(R.id.action_show_hide_folder);
        // Slot 0 here toggles Trip, as the checks after confirm show Trip gone and Empty kept.
        gallery.tapSlot(0);
        gallery.pressMenu(R.id.action_confirm);
        // The album page reloads in the background after confirm, so the test polls for the
        // smaller count.
        assertTrue(TestCloud.waitFor(() -> albums.getSlotCount() == 1));
        gallery.frames.draw(10);
        assertTrue(gallery.frames.texts.contains("Empty"));
        assertFalse(gallery.frames.texts.contains("Trip"));

        // shown again, it comes back
        gallery.pressMenu(R.id.action_show_hide_folder);
        // Tapping the same slot again marks Trip to be shown, bringing the count back to 2.
        gallery.tapSlot(0);
        gallery.pressMenu(R.id.action_confirm);
        assertTrue(TestCloud.waitFor(() -> albums.getSlotCount() == 2));
    }

    /** The declared activity that the gallery's last started intent reaches. */
    private String opened(Timeline gallery) {
        // getNextStartedActivity takes the intent off the queue, so each call to opened sees the
        // intent from the menu press just before it.
        Intent started = Shadows.shadowOf(gallery.gallery).getNextStartedActivity();
        return mContext.getPackageManager().resolveActivity(started, 0).activityInfo.name;
    }
}
