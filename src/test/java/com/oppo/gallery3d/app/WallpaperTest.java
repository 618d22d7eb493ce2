/*
 * Follows setting a photo as wallpaper from the photo page, through the crop screen, to the home
 * and lock screen results. A 1600x1200 photo is indexed and opened with Viewer, and its set-as
 * item must start an intent for the same uri. That intent starts CropImage in a second Timeline,
 * whose set-as item opens a dialog of choices.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.StandIns;
import com.oppo.gallery3d.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.lockscreen.LockManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void cropScreenSetsHomeToTheWideCropAndWritesTheLockScreenFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "a.jpg", 1600, 1200, TestMedia.noon(2026, 12, 5));
        TestMedia.index(context, dir);
        LockManager lockManager = StandIns.lockManager(context);
        Viewer viewer = new Viewer(context, photo);
        viewer.press(R.id.action_setas);
        Intent intent = Shadows.shadowOf(viewer.gallery).getNextStartedActivity();
        assertEquals(Viewer.uri(context, photo), intent.getData());
        // sOpen still holds the viewer's timeline, so media sets are not forgotten and the crop
        // screen shares the viewer's.
        Timeline screen = new Timeline(CropImage.class, intent);
        // The photo drawn at a height of 1280 gives a width of 1600*1280/1200 = 1706.67, rounded
        // to 1707; the list of sizes serves as the failure message.
        assertTrue(screen.frames.sizes.toString(), screen.frames.sizes.contains("1707x1280"));
        screen.pressMenu(R.id.action_setas);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the entry at position 2 of the dialog's list, which the test expects to set both
        // the home and the lock screen.
        dialog.getListView().performItemClick(null, 2, 2);
        AbstractGalleryActivity crop = screen.gallery;
        Viewer.waitFor(crop::isFinishing);
        assertTrue(crop.isFinishing());
        Bitmap home = Shadows.shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The home bitmap keeps the photo's full height of 1200; the lock screen's bitmap is half
        // as wide, 675 against 1350.
        assertEquals("1350x1200", home.getWidth() + "x" + home.getHeight());
        assertTrue(LockManager.wallpaperFile(context).exists());
        assertEquals("675x1200", lockManager.wallpaper.getWidth() + "x" + lockManager.wallpaper.getHeight());
    }
}
