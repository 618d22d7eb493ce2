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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFromOutsideTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Intent started(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void usbDeviceStartsGallery() {
        assertEquals(Gallery.class.getName(), started(UsbDeviceActivity.class).getComponent().getClassName());
    }

    @Test
    public void dreamsViewOfTheImagesOpensTheTimeline() throws Exception {
        TestMedia.threeDays(mContext);
        Intent view = started(SlideshowDream.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, view.getData());
        assertTrue(view.getBooleanExtra("slideshow", false));
        Intent typed = new Intent(view).setDataAndType(view.getData(),
                view.resolveType(mContext.getContentResolver()));
        assertEquals(Gallery.class.getName(), mContext.getPackageManager()
                .resolveActivity(typed, 0).activityInfo.name);
        Timeline timeline = new Timeline(mContext, view);
        assertEquals(3, timeline.days().size());
    }

    @Test
    public void settingsOpen() {
        assertTrue(!Robolectric.buildActivity(GallerySettings.class).setup().get().isFinishing());
    }
}
