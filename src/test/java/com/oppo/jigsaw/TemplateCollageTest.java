/*
 * Drives the template and join tabs of TogetherManagerActivity, opened as the picker's submit
 * opens them with two indexed photos. It checks that photos are clipped into template areas and
 * can be swapped by long press and drag. It checks that MagnifyActivity's zoom and pan come back
 * as a result that changes the cell and the saved file. It also covers stitching in the join tab,
 * and handing the ids to TogetherFreeActivity. Coordinates are used as view pixels directly, and
 * saved files are checked at 1.6 times them.
 */
package com.oppo.jigsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.ShadowSandboxAuthority;
import com.oppo.gallery3d.TestMedia;
import com.oppo.jigsaw.activity.TogetherManagerActivity;
import com.oppo.jigsaw.togetherTemplate.MagnifyActivity;
import com.oppo.jigsaw.togetherfree.TogetherFreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSandboxAuthority.class, qualifiers = "w360dp-h640dp")
public class TemplateCollageTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set before every test by openTabs; mTemplate and mView are set only once openTemplateTab
     * runs.
     */
    private Collage mPhotos;
    /**
     * The controller is kept so a test can take the tabs through pause, stop and destroy.
     */
    private ActivityController<TogetherManagerActivity> mController;
    private TogetherManagerActivity mTabs;
    private Activity mTemplate;
    private View mView;

    /** The collage tabs as the picker's submit opens them. */
    @Before
    public void openTabs() throws Exception {
        TestMedia.storage(mContext);
        mPhotos = new Collage(mContext, 2);
        mController = Robolectric.buildActivity(TogetherManagerActivity.class,
                mPhotos.submit(mContext, TogetherManagerActivity.class)).setup();
        mTabs = mController.get();
    }

    private void openTemplateTab() throws Exception {
        // The photo_template button switches tabs. Its activity is then fetched by the id
        // "together_template".
        mTabs.findViewById(R.id.photo_template).performClick();
        mTemplate = mTabs.getLocalActivityManager().getActivity("together_template");
        mView = mTemplate.findViewById(R.id.operateview);
        // free_2_1: two rows, (10,10)-(290,146) and (10,154)-(290,290)
        assertTrue(TestCloud.waitFor(() -> cell(78, Collage.COLOURS[0]) && cell(222, Collage.COLOURS[1])));
    }

    /**
     * Checks the pixel at x 150, the middle of both rows, at the given y.
     */
    private boolean cell(int y, int rgb) {
        return Collage.shows(Collage.draw(mView), 150, y, rgb);
    }

    private void touch(int action, int x, int y) {
        mView.dispatchTouchEvent(Collage.touch(action, x, y));
    }

    @Test
    public void photosClippedIntoAreasSwappedAndSaved() throws Exception {
        openTemplateTab();
        Bitmap shown = Collage.draw(mView);
        // A pixel value of 0 is fully transparent. It is expected in the gap between 146 and 154
        // and in the 10-unit margin, so nothing is drawn outside the areas.
        assertEquals(0, shown.getPixel(150, 150));  // the gap between the areas
        assertEquals(0, shown.getPixel(5, 5));

        mTemplate.findViewById(R.id.next_button).performClick();
        // free_2_2: two columns, (10,10)-(146,290) and (154,10)-(290,290)
        assertTrue(TestCloud.waitFor(() -> Collage.shows(Collage.draw(mView), 78, 150, Collage.COLOURS[0])
                && Collage.shows(Collage.draw(mView), 222, 150, Collage.COLOURS[1])));

        // a long press picks the first photo up, the drag drops it on the second: they swap
        touch(MotionEvent.ACTION_DOWN, 78, 150);
        // Gives the view 200 ms of real and main-looper time with the finger down, before the
        // move, so the press counts as a long press.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_MOVE, 222, 150);
        touch(MotionEvent.ACTION_UP, 222, 150);
        shown = Collage.draw(mView);
        assertTrue(Collage.shows(shown, 78, 150, Collage.COLOURS[1]));
        assertTrue(Collage.shows(shown, 222, 150, Collage.COLOURS[0]));

        Bitmap out = Collage.save(mTabs.findViewById(R.id.together_btn_save));
        // 78 * 16 / 10 is 124 and 222 * 16 / 10 is 355 in integer division. Those are the column
        // centres in the saved file.
        assertEquals(480, out.getWidth());  // 300 at the output scale of 1.6
        assertTrue(Collage.shows(out, 78 * 16 / 10, 150 * 16 / 10, Collage.COLOURS[1]));
        assertTrue(Collage.shows(out, 222 * 16 / 10, 150 * 16 / 10, Collage.COLOURS[0]));
    }

    @Test
    public void magnifyZoomsAndPansTheCellAndTheSaveKeepsIt() throws Exception {
        openTemplateTab();
        // the stripe at the photo's foot shows at the bottom of the first area
        assertTrue(cell(140, 0));
        touch(MotionEvent.ACTION_DOWN, 150, 78);
        touch(MotionEvent.ACTION_UP, 150, 78);
        // A plain tap on the first area starts MagnifyActivity, which is read from the shadow
        // application's started intents.
        Intent magnify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MagnifyActivity.class.getName(), magnify.getComponent().getClassName());

        MagnifyActivity activity = Robolectric.buildActivity(MagnifyActivity.class, magnify).setup().get();
        assertTrue(TestCloud.waitFor(() -> activity.findViewById(R.id.magnify) != null));
        View cell = activity.findViewById(R.id.magnify);
        // two fingers spread from 100 to 200 apart: twice the size
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_DOWN, 50, 50));
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_POINTER_DOWN | second, 50, 50, 150, 50));
        // The fingers go from 100 pixels apart (50 to 150) to 200 apart (50 to 250), a spread that
        // the "ratio" extra is expected to report as 2.
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_MOVE, 50, 50, 250, 50));
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_POINTER_UP | second, 50, 50, 250, 50));
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_UP, 50, 50));
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_DOWN, 100, 50));
        // A one-finger drag down by 10 pixels pans the cell, which makes "picY" positive.
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_MOVE, 100, 60));
        cell.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_UP, 100, 60));
        // The back key must finish the screen with RESULT_OK and the zoom and pan as extras.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2.0f, result.getFloatExtra("ratio", 0), 0);
        assertTrue(result.getIntExtra("picY", 0) > 0);

        // the system hands the result to the tab that asked for it
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class,
                int.class, Intent.class, ComponentCaller.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(mTabs, "together_template", 1, Activity.RESULT_OK, result, null, "ACTIVITY_RESULT");
        // the photo grew and moved down in its area: the stripe left it
        assertTrue(cell(140, Collage.COLOURS[0]));
        // the save shows the cell zoomed as on screen, without the stripe
        Bitmap out = Collage.save(mTabs.findViewById(R.id.together_btn_save));
        // 150 * 16 / 10 is 240 and 140 * 16 / 10 is 224: the point that showed the stripe before
        // now shows the photo in the file too.
        assertTrue(Collage.shows(out, 150 * 16 / 10, 140 * 16 / 10, Collage.COLOURS[0]));
    }

    @Test
    public void joinStitchesThePhotosAndSavesThem() throws Exception {
        // The join tab needs no template tab, so this test skips openTemplateTab.
        mTabs.findViewById(R.id.photo_join).performClick();
        Activity join = mTabs.getLocalActivityManager().getActivity("together_join");
        View view = join.findViewById(R.id.joinview);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, join.findViewById(R.id.operateview).getVisibility());
        // 240 wide photos of 4:3, one under the other: 180 high each, a gap of 4 between them
        assertTrue(TestCloud.waitFor(() -> view.getHeight() > 360));
        Bitmap shown = Collage.draw(view);
        // An 8-pixel top margin plus 60 lands in the upper part of the first photo, above its
        // stripe. The second check adds 180 + 4 to reach the same place in the second photo, 252.
        assertTrue(Collage.shows(shown, 128, 8 + 60, Collage.COLOURS[0]));
        assertTrue(Collage.shows(shown, 128, 8 + 180 + 4 + 60, Collage.COLOURS[1]));

        Bitmap out = Collage.save(mTabs.findViewById(R.id.together_btn_save));
        // Heights 1/8 and 5/8 of the saved file lie in the upper part of each stacked photo, clear
        // of the stripes.
        assertTrue(Collage.shows(out, out.getWidth() / 2, out.getHeight() / 8, Collage.COLOURS[0]));
        assertTrue(Collage.shows(out, out.getWidth() / 2, out.getHeight() * 5 / 8, Collage.COLOURS[1]));
    }

    @Test
    public void templateScreenHandsTheIdsToTheFreeCollageAndCloses() throws Exception {
        openTemplateTab();
        mTemplate.findViewById(R.id.photo_free).performClick();
        // The photo_free button starts TogetherFreeActivity with the same ids the picker gave the
        // tabs.
        Intent free = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(mPhotos.ids, free.getIntArrayExtra("imageIdList"));
        Activity collage = Robolectric.buildActivity(TogetherFreeActivity.class, free).setup().get();
        View templates = collage.findViewById(R.id.border_gallery);
        assertTrue(TestCloud.waitFor(() -> templates.getVisibility() == View.VISIBLE));

        // leaving the tabs closes the template screen, which has no paper
        mController.pause().stop().destroy();
        assertTrue(mTemplate.isDestroyed());
    }
}
