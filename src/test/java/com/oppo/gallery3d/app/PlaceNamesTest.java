package com.oppo.gallery3d.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.map.Geocoder;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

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

    @Test
    public void daysWithGpsShowCityAndDistrictFromTheCacheNextTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLFrames.warmUp();
        TestMedia.storage(context);
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        TestMedia.gps(photo);
        TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 11, 5));
        TestMedia.index(context, dir);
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
}
