/*
 * Robolectric tests that drive the gallery's photo page through the Timeline harness, opening a
 * photo by tapping a timeline day, an album slot or a tag-page slot, or from review and view
 * intents, then swiping, double-tapping, pinching and pressing back. Private state of PhotoPage,
 * BitmapScreenNail and TileImageView is read by reflection through Timeline.field. What was drawn
 * is checked through timeline.frames, whose textures and sizes lists the helpers read as parallel:
 * the size at index i belongs to the texture at index i. The model helper needs a PhotoPage on top
 * of the state stack.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.ui.BitmapScreenNail;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.TileImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPageTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private final Context mContext = RuntimeEnvironment.getApplication();

    static SinglePhotoDataAdapter model(Timeline timeline) throws Exception {
        // Field.get on a top state that is not a PhotoPage throws IllegalArgumentException, so
        // callers must open a photo first.
        return (SinglePhotoDataAdapter) Timeline.field(PhotoPage.class, "mModel")
                .get(timeline.gallery.getStateManager().getTopState());
    }

    // The screen nail's texture was drawn in the last frame at the given size.
    static void assertShown(Timeline timeline, String size) throws Exception {
        // This is the texture inside the model's current screen nail, the object the frames
        // recorder is expected to have seen.
        Object texture = Timeline.field(BitmapScreenNail.class, "mTexture")
                .get(model(timeline).getScreenNail());
        // indexOf returns the first match, so if the texture was recorded twice the size checked
        // is the one at its first entry.
        int i = timeline.frames.textures.indexOf(texture);
        // The message prints both recorded lists, so a failure shows what was drawn instead.
        assertTrue(texture + " " + timeline.frames.textures + " " + timeline.frames.sizes, i >= 0);
        assertEquals(size, timeline.frames.sizes.get(i));
    }

    @Test
    public void aTappedPhotoOpensSwipeShowsTheNextOfItsDayAndBackReturns() throws Exception {
        TestMedia.threeDays(mContext);
        Timeline timeline = new Timeline(mContext);
        DaySlotView day = timeline.days().get(0);
        // The second day's top is taken before the photo opens, so the check after back can show
        // the timeline kept its layout and scroll.
        int top = timeline.days().get(1).getTop();
        // first and second are the first two items of the top day, in the order that day lists
        // them.
        MediaItem first = day.getDayTimerShaft().getMediaItem(0, 2).get(0);
        MediaItem second = day.getDayTimerShaft().getMediaItem(0, 2).get(1);
        timeline.tapPhoto(0, 0);

        assertTrue(timeline.gallery.getStateManager().getTopState() instanceof PhotoPage);
        assertSame(first.getPath(), model(timeline).getMediaItem().getPath());
        // The screen nail was drawn at 720x540, the size the photo takes when fitted to the
        // screen.
        assertShown(timeline, "720x540");

        // This swipe, with the same arguments everywhere in these tests, moves to the next photo.
        timeline.swipe(600, 100, 640);
        assertSame(second.getPath(), model(timeline).getMediaItem().getPath());
        assertShown(timeline, "720x540");
        // A second swipe keeps the second photo: the page holds only that day's photos and does
        // not cross into the next day.
        timeline.swipe(600, 100, 640);
        assertSame(second.getPath(), model(timeline).getMediaItem().getPath());

        timeline.gallery.onBackPressed();
        // Five frames let the back transition run before the state and layout are checked.
        timeline.frames.draw(5);
        assertTrue(timeline.gallery.getStateManager().getTopState() instanceof TimerShaftPage);
        // The same top means the timeline came back unscrolled and not laid out again.
        assertEquals(top, timeline.days().get(1).getTop());
        // the photo's option buttons leave with it
        assertEquals(android.view.View.GONE,
                timeline.gallery.getOppoOptionMenuBar().getMajorOperationVisibility());
    }

    // Two fingers about (cx, cy) from the distance from to the distance to, then lifted.
    static void pinch(Timeline timeline, float cx, float cy, float from, float to) throws Exception {
        // Every event carries this one down time as the start of the gesture.
        long down = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The fourteen actions are: first finger down, second finger down (pointer index 1 packed
        // into the action), ten moves, second finger up, first finger up.
        int[] actions = new int[14];
        actions[0] = MotionEvent.ACTION_DOWN;
        // The pointer index is shifted into the action's high bits, so this event says pointer 1
        // went down.
        actions[1] = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int i = 2; i < 12; i++) actions[i] = MotionEvent.ACTION_MOVE;
        actions[12] = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        actions[13] = MotionEvent.ACTION_UP;
        for (int step = 0; step < actions.length; step++) {
            // step - 1 is clamped to 0..10, so steps 0 and 1 sit at from, moves 2..11 go from 10%
            // to 100% of the way, and steps 12 and 13 sit at to; for from 700 and to 100, step 2
            // gives a distance of 640 (half 320) and step 11 gives 100 (half 50).
            float half = (from + (to - from) * Math.max(0, Math.min(10, step - 1)) / 10) / 2;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // The fingers sit half the distance left and right of cx on the same row.
                coords[i].x = cx + (i == 0 ? -half : half);
                coords[i].y = cy;
            }
            // Only the first down and the final up carry a single pointer; every event between
            // them carries both.
            int count = step == 0 || step == 13 ? 1 : 2;
            // Idling 20 ms before each event advances the clock, so successive events carry
            // increasing event times.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId
            // 0, edgeFlags 0, a touchscreen source and flags 0.
            timeline.frames.root.dispatchTouchEvent(MotionEvent.obtain(down,
                    android.os.SystemClock.uptimeMillis(), actions[step], count, props, coords,
                    0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // Ten frames after the lift let the zoom settle before the scale is read.
        timeline.frames.draw(10);
    }

    @Test
    public void doubleTapZoomsInWithTilesOfTheShownRegionAndPinchingReturnsToFullView() throws Exception {
        java.io.File dir = TestMedia.folder("Camera");
        // One 2000x1500 photo is the only item, so tapPhoto(0, 0) opens it.
        TestMedia.jpeg(dir, "big.jpg", 2000, 1500, TestMedia.noon(2026, 12, 5));
        TestMedia.index(mContext, dir);
        Timeline timeline = new Timeline(mContext);
        timeline.tapPhoto(0, 0);
        Object page = timeline.gallery.getStateManager().getTopState();
        TileImageView view = (TileImageView) Timeline.field(PhotoPage.class, "mTileView").get(page);
        // 0.36 is the fit scale: 2000 x 0.36 = 720 across the screen, and 1500 x 0.36 = 540.
        assertEquals(0.36f, Timeline.field(PhotoPage.class, "mScale").get(page));
        // At the fit scale the tile view uses level 1; after zooming in it is expected to use
        // level 0.
        assertEquals(1, view.getCurrentLevel());

        // The double tap lands at 360, 640, the middle of a 720-wide screen.
        timeline.doubleTap(360, 640);
        timeline.frames.draw(40);
        assertEquals(0, view.getCurrentLevel());
        // the view shows x 640..1360, y 110..1390 of the image: tiles from 510, 0 on
        assertEquals(new Rect(510, 0, 1360, 1390), view.getTileRange());
        int tiles = 0;
        // The loops visit each tile origin in the range, stepping TILE_SIZE on both axes.
        for (int y = 0; y < 1390; y += TileImageView.TILE_SIZE) {
            for (int x = 510; x < 1360; x += TileImageView.TILE_SIZE) {
                TileImageView.Tile tile = view.getTile(0, x, y, 0);
                // Each tile in the range must hold loaded content and must have been drawn in a
                // recorded frame.
                assertTrue(tile.isContentValid());
                assertTrue(timeline.frames.textures.contains(tile));
                tiles++;
            }
        }
        // Six tile origins fall inside the range at the zoomed level.
        assertEquals(6, tiles);

        // Pinching the fingers from 700 apart to 100 apart zooms out, and the page snaps back to
        // the fit scale and level 1.
        pinch(timeline, 360, 640, 700, 100);
        assertEquals(0.36f, Timeline.field(PhotoPage.class, "mScale").get(page));
        assertEquals(1, view.getCurrentLevel());
    }

    @Test
    public void theCamerasReviewAndAViewOfAContentUriEachOpenThatPhoto() throws Exception {
        java.io.File photo = TestMedia.onePhoto(mContext);
        android.net.Uri media = Viewer.uri(mContext, photo);
        // The review action with a jpeg type must resolve to Gallery through the manifest, the
        // path the camera uses.
        android.content.Intent intent = new android.content.Intent("com.oppo.gallery3d.action.review")
                .setDataAndType(media, "image/jpeg");
        assertEquals(Gallery.class.getName(), mContext.getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // The harness opens the activity with the explicit Gallery class, while the data and type
        // stay those of the review intent.
        Timeline review = new Timeline(mContext, intent.setClass(mContext, Gallery.class));
        assertEquals(media, model(review).getMediaItem().getContentUri());
        assertShown(review, "720x540");

        // This content URI is outside the media store, so the page must read the image from its
        // stream alone.
        android.net.Uri shared = android.net.Uri.parse("content://com.example.files/shared/7");
        // The shadow resolver serves the URI by opening the photo file on each request.
        org.robolectric.Shadows.shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(
                shared, () -> {
                    try {
                        return new java.io.FileInputStream(photo);
                    } catch (java.io.FileNotFoundException e) {
                        // The supplier lambda cannot throw a checked exception, so a missing file
                        // is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                });
        Timeline view = new Timeline(mContext, new android.content.Intent(
                android.content.Intent.ACTION_VIEW).setDataAndType(shared, "image/jpeg")
                .setClass(mContext, Gallery.class));
        // A content URI is opened as a UriImage, not as a local media-store item.
        assertTrue(model(view).getMediaItem() instanceof com.oppo.gallery3d.data.UriImage);
        assertEquals(shared, model(view).getMediaItem().getContentUri());
        assertShown(view, "720x540");
    }

    @Test
    public void aPhotoTappedInAnAlbumOpensWithTheAlbumsOtherPhotos() throws Exception {
        AlbumSetTest.tripAndPets(mContext);
        Timeline gallery = new Timeline(mContext);
        // On the all tab the first tap opens the first album, and the frames let its slots load
        // before the second tap opens its first photo.
        gallery.selectTab(TabViewManager.TAB_ALL);
        gallery.tapSlot(0);
        gallery.frames.draw(20);
        gallery.tapSlot(0);
        assertTrue(gallery.top() instanceof PhotoPage);
        // b.jpg shows first and a.jpg follows on a swipe, so the page takes its order from the
        // album.
        assertEquals("b.jpg", new java.io.File(model(gallery).getMediaItem().getFilePath()).getName());
        gallery.swipe(600, 100, 640);
        assertEquals("a.jpg", new java.io.File(model(gallery).getMediaItem().getFilePath()).getName());
    }

    @Test
    public void aPhotoTappedOnTheTagPageOpensWithTheTagsPhotosOfItsDay() throws Exception {
        TestMedia.threeDays(mContext);
        // TagPage opens the tag page with tag flag 1 on picture 2.
        TagPage tags = new TagPage(mContext, 1, 2);
        // Picture 3 gets the same tag, and pause/resume makes the page reload with it.
        new com.oppo.gallery3d.data.TagDataManager(mContext).addPictureTag(1, new int[] {3});
        tags.timeline.controller.pause().resume();
        tags.timeline.frames.draw(20);
        DaySlotView day = tags.days().get(0);
        Rect bounds = new Rect();
        ((com.oppo.gallery3d.ui.GLView) Timeline.field(com.oppo.gallery3d.ui.GLRootView.class,
                "mContentView").get(tags.timeline.frames.root)).getBoundsOf(tags.view(), bounds);
        Rect slot = day.getSlotRect(0);
        // The slot rect is relative to the day view and the day's top is relative to the tag view,
        // so both are added to the view's offset.
        tags.timeline.tap(bounds.left + slot.centerX(), bounds.top + day.getTop() + slot.centerY());
        assertTrue(tags.timeline.top() instanceof PhotoPage);
        MediaItem first = model(tags.timeline).getMediaItem();
        tags.timeline.swipe(600, 100, 640);
        assertNotSame(first, model(tags.timeline).getMediaItem());
        // The swipe reaches the day's second tagged photo, so the page holds the tag's photos of
        // that day.
        assertEquals(day.getDayTimerShaft().getMediaItem(0, 2).get(1).getPath(),
                model(tags.timeline).getMediaItem().getPath());
    }
}
