package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.oppo.gallery3d.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private static String shown(Timeline slideshow) throws Exception {
        return new File(PhotoPageTest.model(slideshow).getMediaItem().getFilePath()).getName();
    }

    @Test
    public void theDreamShowsThePhotosOneAfterAnotherFromTheNewestAndBackLeaves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = TestMedia.folder("Camera");
        long noon = TestMedia.noon(2026, 12, 5);
        TestMedia.jpeg(dir, "a.jpg", 64, 48, noon);
        TestMedia.jpeg(dir, "b.jpg", 64, 48, noon - 3600000L);
        TestMedia.jpeg(dir, "c.jpg", 64, 48, noon - 86400000L);
        TestMedia.index(context, dir);
        SlideshowDream dream = Robolectric.buildActivity(SlideshowDream.class).setup().get();
        assertTrue(dream.isFinishing());
        Intent view = Shadows.shadowOf(dream).getNextStartedActivity();
        Timeline slideshow = new Timeline(context, view.setClass(context, Gallery.class));

        assertTrue(slideshow.top() instanceof PhotoPage);
        assertEquals("a.jpg", shown(slideshow));
        PhotoPageTest.assertShown(slideshow, "720x540");
        for (String next : new String[] {"b.jpg", "c.jpg", "a.jpg"}) {
            // a few seconds each, then the next; the first again after the last
            String before = shown(slideshow);
            for (int i = 0; i < 50 && shown(slideshow).equals(before); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(next, shown(slideshow));
            slideshow.frames.draw(10);
            PhotoPageTest.assertShown(slideshow, "720x540");
        }

        slideshow.back();
        assertTrue(slideshow.gallery.isFinishing());
    }
}
