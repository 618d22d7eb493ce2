/*
 * Saving from the viewer copies the open photo into Download under the next free SAVE_n.jpg name.
 * The test checks the bytes are unchanged, the toast names the copy and the media store has
 * exactly one row for its path.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore.Images;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveCopyTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void saveWritesDownloadSaveNWithTheBytesIndexesItAndNamesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File photo = TestMedia.onePhoto(context);
        new File(root, "Download").mkdirs();
        // A one-byte SAVE_1.jpg already exists, so the save must choose SAVE_2.jpg.
        Files.write(new File(root, "Download/SAVE_1.jpg").toPath(), new byte[] {1});
        new Viewer(context, photo).press(R.id.action_save);
        File copy = new File(root, "Download/SAVE_2.jpg");
        // The save finishes off the test thread; the toast is the sign it is done.
        Viewer.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(copy.exists());
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath())));
        // The toast shows the path under a storage label, not the raw external storage path.
        assertEquals("Saved as Phone storage/Download/SAVE_2.jpg", ShadowToast.getTextOfLatestToast());
        Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {copy.getPath()}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
