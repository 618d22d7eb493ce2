/*
 * Renames a photo through the viewer's rename dialog. A name starting with a dot or one that
 * matches an existing file is refused with a toast, and the dialog stays open with the file in
 * place. A valid name moves the file, updates its media store row and changes the path of the open
 * item.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.widget.OppoEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenameTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void renameMovesFileAndRowRefusesDotAndExistingNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        // b.jpg in the same folder makes the name "b" collide.
        TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 12, 4));
        TestMedia.index(context, dir);
        Viewer viewer = new Viewer(context, photo);
        MediaItem item = viewer.item();
        viewer.press(R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        OppoEditText edit = (OppoEditText) dialog.findViewById(R.id.rename_dialog_edit);
        // The dialog starts with the file name without its extension.
        assertEquals("a", edit.getText().toString());

        edit.setText(".hidden");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the refusal post its toast before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("A name cannot start with a dot", ShadowToast.getTextOfLatestToast());
        // A refused name keeps the dialog open for another try.
        assertTrue(dialog.isShowing());
        edit.setText("b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("b.jpg already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());

        edit.setText("trip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        File renamed = new File(dir, "trip.jpg");
        // The rename keeps the extension: "trip" becomes trip.jpg, and the old file is gone.
        assertTrue(renamed.exists() && !photo.exists());
        Cursor cursor = context.getContentResolver().query(item.getContentUri(),
                new String[] {"_data", "title", "_display_name"}, null, null, null);
        cursor.moveToFirst();
        // _data, title and _display_name are joined so one assertion shows all three columns.
        assertEquals(renamed.getPath() + " trip trip.jpg", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
        // the open photo shows its new path
        assertEquals(renamed.getPath(), viewer.item().getFilePath());
    }
}
