package com.oppo.gallery3d.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.ExifInterface;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceNamesTest {
    @After
    public void close() throws Exception {
        Timeline.closeAll();
        GalleryUtils.mNetworkEnable = false;
    }

    @Test
    public void daysWithGpsShowCityAndDistrict() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLFrames.warmUp();
        TestMedia.storage(context);
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,3132/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,23/1,5100/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        photo.setLastModified(TestMedia.noon(2026, 12, 5));
        TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 11, 5));
        TestMedia.index(context, dir);
        GalleryUtils.mNetworkEnable = true;
        Timeline timeline = new Timeline(context);
        assertTrue(timeline.frames.texts.toString(), timeline.frames.texts.contains("北京市东城区"));
    }
}
