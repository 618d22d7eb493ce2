package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.TestMedia;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmptyTimelineTest {
    @After
    public void close() throws Exception {
        Timeline.closeAll();
    }

    @Test
    public void noPhotosShowsTheEmptyState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLFrames.warmUp();
        TestMedia.storage(context);
        TestMedia.index(context, TestMedia.folder("Camera"));
        Timeline timeline = new Timeline(context);
        assertEquals(0, timeline.days().size());
        assertEquals("[" + context.getString(com.oppo.gallery3d.R.string.no_photo_tips) + "]",
                timeline.frames.texts.toString());
    }
}
