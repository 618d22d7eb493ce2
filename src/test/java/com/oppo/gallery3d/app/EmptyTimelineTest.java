/*
 * Checks that an indexed but empty camera folder gives a timeline with no days, drawing only the
 * no-photo tip.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmptyTimelineTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @Test
    public void noPhotosShowsTheEmptyState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.index(context, TestMedia.folder("Camera"));
        Timeline timeline = new Timeline(context);
        assertEquals(0, timeline.days().size());
        // Comparing the string form of the whole texts list means any other drawn text fails the
        // test too, not only a missing tip.
        assertEquals("[" + context.getString(com.oppo.gallery3d.R.string.no_photo_tips) + "]",
                timeline.frames.texts.toString());
    }
}
