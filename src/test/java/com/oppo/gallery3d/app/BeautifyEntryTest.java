/*
 * Checks that the photo viewer's doc button appears for a large portrait photo and starts
 * DocActivity on it, but stays hidden for a small landscape photo. Both photos are indexed
 * together, then a Viewer is opened on each in turn. The test waits for the button's visibility to
 * settle before reading it.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.docactivity.DocActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautifyEntryTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void theDocButtonShowsForAPortraitTheRefereeAcceptsAndOpensTheEditorOnIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestMedia.folder("Camera");
        File portrait = TestMedia.jpeg(dir, "portrait.jpg", 480, 640, TestMedia.noon(2026, 12, 5));
        // At 64 by 48 this photo is small and wider than tall, the case where the button has to
        // stay GONE.
        File small = TestMedia.jpeg(dir, "small.jpg", 64, 48, TestMedia.noon(2026, 12, 4));
        TestMedia.index(context, dir);

        Viewer viewer = new Viewer(context, portrait);
        ImageButton button = viewer.gallery.getOppoDocImageButton();
        // The button's visibility is settled later than the viewer opens, so the test polls before
        // asserting.
        Viewer.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent started = Shadows.shadowOf(viewer.gallery).getNextStartedActivity();
        assertEquals(DocActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Viewer.uri(context, portrait), started.getData());

        viewer = new Viewer(context, small);
        // Waiting on a condition that never holds lets the whole wait run out, so a button that
        // turned visible late would still fail the GONE check.
        Viewer.waitFor(() -> false);
        assertEquals(View.GONE, viewer.gallery.getOppoDocImageButton().getVisibility());
    }
}
