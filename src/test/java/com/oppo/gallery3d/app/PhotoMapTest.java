/*
 * Checks the map that opens from a timeline day's place name: where it centres, how its markers
 * group nearby photos, and what tapping a group opens. It also checks how zoom changes the
 * grouping and is remembered, and what happens without the network or without GPS. timeline()
 * builds the geotagged photos and mTimeline. open starts each map and records its controller in
 * mMaps so close can tear every map down. clusters polls the overlay until its markers settle.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.map.MapActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoMapTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private static final double LATITUDE = 39.9087;
    private static final double LONGITUDE = 116.3975;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Every MapActivity controller opened by the test; close destroys each one.
     */
    private final List<ActivityController<MapActivity>> mMaps = new ArrayList<ActivityController<MapActivity>>();
    /**
     * Set by timeline(); openMap and the GPS test tap on it, so timeline() must run first.
     */
    private Timeline mTimeline;

    @After
    public void close() throws Exception {
        // Each map is paused, stopped and destroyed. The static network flag is turned off so
        // later tests start without the network.
        for (ActivityController<MapActivity> map : mMaps) {
            map.pause().stop().destroy();
        }
        GalleryUtils.mNetworkEnable = false;
    }

    /** A day of three photos: the newest, one 3 km east of it and one 30 km east; a day before without GPS. */
    private List<DaySlotView> timeline() throws Exception {
        File dir = TestMedia.folder("Camera");
        long noon = TestMedia.noon(2026, 12, 5);
        // At this latitude, 0.035 degrees of longitude is about 3 km and 0.35 about 30 km. a is
        // taken two hours after noon and b one hour after, so a is the newest.
        TestMedia.geotag(TestMedia.jpeg(dir, "a.jpg", 64, 48, noon + 7200000L), LATITUDE, LONGITUDE);
        TestMedia.geotag(TestMedia.jpeg(dir, "b.jpg", 64, 48, noon + 3600000L), LATITUDE, LONGITUDE + 0.035);
        TestMedia.geotag(TestMedia.jpeg(dir, "c.jpg", 64, 48, noon), LATITUDE, LONGITUDE + 0.35);
        TestMedia.jpeg(dir, "d.jpg", 64, 48, TestMedia.noon(2026, 11, 5));
        TestMedia.index(mContext, dir);
        // Without this flag the map cannot start and shows its failure dialog, as the no-network
        // test checks.
        GalleryUtils.mNetworkEnable = true;
        mTimeline = new Timeline(mContext);
        return mTimeline.days();
    }

    /** Taps the day's place name and opens the map that the timeline asks for. */
    private MapView openMap(DaySlotView day) throws Exception {
        // Timeline.place gives the screen rectangle of the day's place name.
        Rect place = Timeline.place(day);
        mTimeline.tap(place.centerX(), place.centerY());
        // The tap only starts an intent; open is what turns it into a running MapActivity.
        return open(Shadows.shadowOf(mTimeline.gallery).getNextStartedActivity());
    }

    private MapView open(Intent intent) {
        // setup brings the activity to resumed; the controller is kept so close can destroy it.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        mMaps.add(map);
        return (MapView) map.get().findViewById(R.id.bmapView);
    }

    /** The number of photos behind each marker, smallest first, once the map shows the expected ones. */
    private static List<Integer> clusters(MapView map, List<Integer> expected) throws Exception {
        ItemizedOverlay overlay = map.getOverlays().get(0);
        List<Integer> sizes = new ArrayList<Integer>();
        // Polls up to 200 times, each a 10 ms real sleep plus 100 ms of looper time. It stops once
        // the sorted sizes equal expected and every marker has its thumbnail, and returns the last
        // sizes so a mismatch shows in the caller's assert.
        for (int i = 0; i < 200 && !(sizes.equals(expected) && thumbnails(overlay)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sizes.clear();
            for (OverlayItem item : overlay.getAllItem()) {
                // Each marker keeps its photos in its private mItems list, read by reflection.
                sizes.add(((List<?>) Timeline.field(item.getClass(), "mItems").get(item)).size());
            }
            // Sorted ascending so the result does not depend on the order of the markers.
            sizes.sort(null);
        }
        return sizes;
    }

    private static boolean thumbnails(ItemizedOverlay overlay) {
        for (OverlayItem item : overlay.getAllItem()) {
            // A marker counts as ready only once its drawable is a BitmapDrawable.
            if (!(item.getMarker() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    private static void tap(MapView map, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; idling the looper lets the
        // map handle it.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void placeNameOpensTheMapOnTheFirstPhotoWithNearbyPhotosInOneCluster() throws Exception {
        MapView map = openMap(timeline().get(0));
        // E6 values are millionths of a degree; the map must centre on a.jpg, the newest photo, to
        // within 1E-5 degrees.
        assertEquals(LATITUDE, map.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
        assertEquals(LONGITUDE, map.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
        // a and b, 3 km apart, share one marker, while c, 30 km away, has its own.
        assertEquals(List.of(1, 2), clusters(map, List.of(1, 2)));
        assertTrue(thumbnails(map.getOverlays().get(0)));
    }

    @Test
    public void withoutTheNetworkTheMapSaysItCannotStartAndCloses() throws Exception {
        // The network flag is off, as close leaves it, so MapActivity shows its failure dialog;
        // the negative button finishes the activity.
        Intent intent = new Intent(mContext, MapActivity.class).putExtra(MapActivity.KEY_MEDIA_PATH, "/local/day/0");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("MapManager initialize failed!", Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(map.isFinishing());
    }

    @Test
    public void tappingAClusterOpensItsPhotosInAnAlbumPageAndBackReturnsToTheMap() throws Exception {
        MapView map = openMap(timeline().get(0));
        assertEquals(List.of(1, 2), clusters(map, List.of(1, 2)));
        // Only the pair's marker lies west of LONGITUDE + 0.1, since the lone photo is at + 0.35.
        OverlayItem pair = map.getOverlays().get(0).getAllItem().stream()
                .filter(item -> item.getPoint().getLongitudeE6() < (LONGITUDE + 0.1) * 1E6).findFirst().get();
        Point point = map.getProjection().toPixels(pair.getPoint(), null);
        tap(map, point.x, point.y);

        // The map starts the album for a result. The test resolves that intent to its handler and
        // builds the Gallery activity by hand.
        Intent intent = Shadows.shadowOf((MapActivity) map.getContext()).getNextStartedActivityForResult().intent;
        ResolveInfo handler = mContext.getPackageManager().resolveActivity(intent, 0);
        ActivityController<Gallery> albums = Robolectric.buildActivity(Gallery.class,
                intent.setClassName(mContext, handler.activityInfo.name)).setup();
        Gallery gallery = albums.get();
        ActivityState page = gallery.getStateManager().getTopState();
        assertTrue(page instanceof AlbumPage);
        MediaSet album = gallery.getDataManager().getMediaSet(page.getData().getString(AlbumPage.KEY_MEDIA_PATH));
        List<String> photos = new ArrayList<String>();
        for (MediaItem item : album.getMediaItem(0, 10)) {
            photos.add(new File(item.getFilePath()).getName());
        }
        // The album holds exactly the two clustered photos, newest first.
        assertEquals(List.of("a.jpg", "b.jpg"), photos);
        gallery.onBackPressed();
        // Back from this album page finishes the Gallery.
        assertTrue(gallery.isFinishing());
        albums.pause().stop().destroy();
    }

    @Test
    public void zoomSplitsTheClusterAndIsKeptForTheNextMap() throws Exception {
        MapView map = openMap(timeline().get(0));
        assertEquals(List.of(1, 2), clusters(map, List.of(1, 2)));
        Intent intent = ((MapActivity) map.getContext()).getIntent();
        for (int i = 0; i < 3; i++) { // the zoom-in button, at the bottom right
            tap(map, map.getWidth() - 30, map.getHeight() - 70);
        }
        // Three zoom-in taps take the map to level 12, where a and b get separate markers.
        assertEquals(12f, map.getZoomLevel(), 0);
        assertEquals(List.of(1, 1), clusters(map, List.of(1, 1))); // the far photo is out of sight

        // The first map is destroyed before a new one opens with the same intent; the new map must
        // come up at the zoom the old one left.
        mMaps.remove(0).pause().stop().destroy();
        MapView next = open(intent);
        assertEquals(12f, next.getZoomLevel(), 0);
        assertEquals(List.of(1, 1), clusters(next, List.of(1, 1)));
    }

    @Test
    public void aDayWithoutGpsHasNoPlaceNameToOpenAMap() throws Exception {
        List<DaySlotView> days = timeline();
        // The day without GPS has an empty place rectangle.
        assertTrue(Timeline.place(days.get(1)).isEmpty());
        Rect place = Timeline.place(days.get(0));
        // Day 0's place point, moved down by the difference in the days' tops, is where day 1's
        // name would be; tapping there starts nothing.
        int y = place.centerY() - days.get(0).getTop() + days.get(1).getTop();
        mTimeline.tap(place.centerX(), y);
        assertNull(Shadows.shadowOf(mTimeline.gallery).getNextStartedActivity());
    }
}
