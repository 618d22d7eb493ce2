/*
 * Robolectric tests of the place names shown on geotagged timeline days. When the network is
 * allowed the name is looked up, tapping it starts the map activity, and the next launch takes the
 * name from the cache without the geocoder. When it is not allowed, the first launch starts a
 * prompt activity; accepting it shows the names and turns the network on again at later starts.
 * GalleryUtils.mNetworkEnable is a static flag shared by all tests, so close resets it after each.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.map.Geocoder;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.After;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceNamesTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @After
    public void close() throws Exception {
        // Resetting the static flag keeps one test's network setting from reaching the next.
        GalleryUtils.mNetworkEnable = false;
    }

    @Test
    public void daysWithGpsShowCityAndDistrictFromTheCacheNextTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One photo is geotagged at these coordinates; the day of b.jpg has none.
        TestMedia.geotagged(context, 39.908700, 116.397500);
        GalleryUtils.mNetworkEnable = true;
        Timeline timeline = new Timeline(context);
        // The message lists every text drawn, so a missing name shows what appeared instead.
        assertTrue(timeline.frames.texts.toString(), timeline.frames.texts.contains("北京市东城区"));
        List<DaySlotView> days = timeline.days();
        assertTrue(Timeline.place(days.get(1)).isEmpty()); // b.jpg's day has no GPS
        Rect place = Timeline.place(days.get(0));
        // Tapping the place label must start the map activity.
        timeline.tap(place.centerX(), place.centerY());
        Intent map = Shadows.shadowOf(timeline.gallery).getNextStartedActivity();
        assertEquals("com.oppo.gallery3d.map.MapActivity", map.getComponent().getClassName());

        // the next launch can't reach the geocoder: the name comes from the cache
        Timeline.closeAll();
        GalleryUtils.mNetworkEnable = false;
        Geocoder geocoder = ((GalleryApp) context).getGeocoder();
        // Clearing mIsInit on the app's geocoder leaves it uninitialised, while the network is off
        // as well.
        Timeline.field(Geocoder.class, "mIsInit").setBoolean(geocoder, false);
        assertTrue(new Timeline(context).frames.texts.contains("北京市东城区"));
    }

    @Test
    public void namesShowOnceTheFirstLaunchsPromptAllowsTheNetworkAndItIsNotAskedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.geotagged(context, 31.230400, 121.473700); // not in the address cache the other test fills
        Timeline timeline = new Timeline(context);
        // With the network off and no cached name, the first launch shows no name.
        assertFalse(timeline.frames.texts.contains("上海市黄浦区"));
        // The prompt is the activity the first launch started.
        Intent prompt = Shadows.shadowOf(timeline.gallery).getNextStartedActivity();
        // The timeline is paused while the prompt is in front, as an activity switch would do.
        timeline.controller.pause();
        // The prompt activity is built from the very intent the gallery started.
        Robolectric.buildActivity(UseNetChangeActivity.class, prompt).setup().get()
                .findViewById(android.R.id.button1).performClick(); // "Use", "don't remind" checked
        // Idling runs the work the click posted before the timeline resumes.
        ShadowLooper.idleMainLooper();
        timeline.controller.resume();
        // Twenty frames give the names time to load after resume.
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
