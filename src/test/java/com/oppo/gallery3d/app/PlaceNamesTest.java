package com.oppo.gallery3d.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.map.Geocoder;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceNamesTest {
    @After
    public void close() throws Exception {
        Timeline.closeAll();
        GalleryUtils.mNetworkEnable = false;
    }

    /** Where a day's place name was drawn, in timeline coordinates; empty when none was. */
    private static Rect place(DaySlotView day) throws Exception {
        Rect rect = new Rect((Rect) Timeline.field(DaySlotView.class, "mMapTitleClickbounds").get(day));
        rect.offset(day.getLeft(), day.getTop());
        return rect;
    }

    /** a.jpg taken at the given EXIF latitude and longitude (north, east) on one day, b.jpg without GPS on another. */
    private static void photos(Context context, String latitude, String longitude) throws Exception {
        GLFrames.warmUp();
        TestMedia.storage(context);
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        photo.setLastModified(TestMedia.noon(2026, 12, 5));
        TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 11, 5));
        TestMedia.index(context, dir);
    }

    @Test
    public void daysWithGpsShowCityAndDistrictFromTheCacheNextTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        photos(context, "39/1,54/1,3132/100", "116/1,23/1,5100/100");
        GalleryUtils.mNetworkEnable = true;
        Timeline timeline = new Timeline(context);
        assertTrue(timeline.frames.texts.toString(), timeline.frames.texts.contains("北京市东城区"));
        List<DaySlotView> days = timeline.days();
        assertTrue(place(days.get(1)).isEmpty()); // b.jpg's day has no GPS
        Rect place = place(days.get(0));
        timeline.tap(place.centerX(), place.centerY());
        String clicked = "onClickMap " + days.get(0).getDayTimerShaft().getPath();
        assertTrue(ShadowLog.getLogsForTag("TimerShaftPage").stream().anyMatch(l -> l.msg.equals(clicked)));

        // the next launch can't reach the geocoder: the name comes from the cache
        Timeline.closeAll();
        GalleryUtils.mNetworkEnable = false;
        Geocoder geocoder = ((GalleryApp) context).getGeocoder();
        Timeline.field(Geocoder.class, "mIsInit").setBoolean(geocoder, false);
        assertTrue(new Timeline(context).frames.texts.contains("北京市东城区"));
    }

    @Test
    public void namesShowOnceTheFirstLaunchsPromptAllowsTheNetworkAndItIsNotAskedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        photos(context, "31/1,13/1,4944/100", "121/1,28/1,2532/100"); // not in the address cache the other test fills
        Timeline timeline = new Timeline(context);
        assertFalse(timeline.frames.texts.contains("上海市黄浦区"));
        Intent prompt = Shadows.shadowOf(timeline.gallery).getNextStartedActivity();
        timeline.controller.pause();
        Robolectric.buildActivity(UseNetChangeActivity.class, prompt).setup().get()
                .findViewById(android.R.id.button1).performClick(); // "Use", "don't remind" checked
        ShadowLooper.idleMainLooper();
        timeline.controller.resume();
        timeline.frames.draw(20);
        assertTrue(timeline.frames.texts.toString(), timeline.frames.texts.contains("上海市黄浦区"));

        // the next start: the network is on and the prompt is not shown
        Timeline.closeAll();
        GalleryUtils.mNetworkEnable = false;
        ((Application) context).onCreate();
        assertNull(Shadows.shadowOf(new Timeline(context).gallery).getNextStartedActivity());
        assertTrue(GalleryUtils.mNetworkEnable);
    }
}
