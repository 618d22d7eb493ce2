/*
 * Checks activities that are entered from outside the gallery's own screens. started launches one,
 * expects it to finish at once and returns the intent it passed on. The dream test follows that
 * intent into a slideshow, and without the slideshow extra into the timeline. The settings screen
 * is checked only to stay open.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.settings.GallerySettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFromOutsideTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through setup, requires that it is already finishing, and hands back the
     * next activity it started.
     */
    private static Intent started(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void usbDeviceStartsGallery() {
        assertEquals(Gallery.class.getName(), started(UsbDeviceActivity.class).getComponent().getClassName());
    }

    /**
     * File name of the photo that the slideshow's PhotoPage currently shows.
     */
    private static String shown(Timeline slideshow) throws Exception {
        return new File(PhotoPageTest.model(slideshow).getMediaItem().getFilePath()).getName();
    }

    @Test
    public void dreamsViewOfTheImagesShowsThemOneAfterAnotherAndAPlainViewTheTimeline() throws Exception {
        File dir = TestMedia.folder("Camera");
        // a.jpg is newest, b.jpg is an hour older on the same day and c.jpg a day older, so the
        // photos span two days.
        long noon = TestMedia.noon(2026, 12, 5);
        TestMedia.jpeg(dir, "a.jpg", 64, 48, noon);
        TestMedia.jpeg(dir, "b.jpg", 64, 48, noon - 3600000L);
        TestMedia.jpeg(dir, "c.jpg", 64, 48, noon - 86400000L);
        TestMedia.index(mContext, dir);
        Intent view = started(SlideshowDream.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, view.getData());
        // The data URI carries no MIME type, so the type is resolved first. The package manager
        // must then pick Gallery to handle the dream's intent.
        Intent typed = new Intent(view).setDataAndType(view.getData(),
                view.resolveType(mContext.getContentResolver()));
        assertEquals(Gallery.class.getName(), mContext.getPackageManager()
                .resolveActivity(typed, 0).activityInfo.name);
        Timeline slideshow = new Timeline(mContext, view);
        assertTrue(slideshow.top() instanceof PhotoPage);
        assertEquals("a.jpg", shown(slideshow));
        PhotoPageTest.assertShown(slideshow, "720x540");
        // After c.jpg, the oldest, the slideshow wraps back to a.jpg.
        for (String next : new String[] {"b.jpg", "c.jpg", "a.jpg"}) {
            // a few seconds each, then the next; the first again after the last
            String before = shown(slideshow);
            // Polls in 100 ms steps, up to 50 steps or five seconds, until the shown photo
            // changes.
            for (int i = 0; i < 50 && shown(slideshow).equals(before); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(next, shown(slideshow));
            slideshow.frames.draw(10);
            PhotoPageTest.assertShown(slideshow, "720x540");
        }
        slideshow.back();
        assertTrue(slideshow.gallery.isFinishing());

        // Without the slideshow extra, the same intent opens the timeline, where the three photos
        // fall into two days.
        view.removeExtra("slideshow");
        assertEquals(2, new Timeline(mContext, view).days().size());
    }

    @Test
    public void settingsOpen() {
        assertTrue(!Robolectric.buildActivity(GallerySettings.class).setup().get().isFinishing());
    }
}
