/*
 * Checks the comment line under a timeline day: tapping it opens a text dialog, OK keeps and draws
 * the text, and Cancel leaves the earlier text alone. It also checks that the comment survives
 * closing every gallery and opening a new one. comment() does the whole round trip on the first
 * day of the photos from threeDays.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.EditText;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayCommentTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private static void comment(Timeline timeline, String text, int button) throws Exception {
        // bounds calls the named method on the first day to get its comment area; a tap at its
        // centre opens the dialog.
        Rect line = Timeline.bounds(timeline.days().get(0), "getCommentBounds");
        timeline.tap(line.centerX(), line.centerY());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        // The text is typed before either button, so Cancel is tested with a changed field and
        // must still discard it.
        dialog.getButton(button).performClick();
        // Idling the looper runs the work the click posted; the redraw after it refreshes texts
        // with what is on screen now.
        ShadowLooper.idleMainLooper();
        timeline.frames.draw(20);
    }

    @Test
    public void okShowsTheTextUnderTheDayAcrossRestartsAndCancelKeepsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.threeDays(context);
        Timeline timeline = new Timeline(context);
        comment(timeline, "Beach day", DialogInterface.BUTTON_POSITIVE);
        assertTrue(timeline.frames.texts.contains("Beach day"));
        comment(timeline, "Other", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(timeline.frames.texts.contains("Beach day"));
        assertFalse(timeline.frames.texts.contains("Other"));

        // With every gallery closed, the new Timeline can only show the comment if it was saved
        // outside the closed pages.
        Timeline.closeAll();
        assertTrue(new Timeline(context).frames.texts.contains("Beach day"));
    }
}
