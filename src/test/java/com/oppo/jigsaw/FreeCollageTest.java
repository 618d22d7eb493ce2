package com.oppo.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.jigsaw.activity.TogetherManagerActivity;
import com.oppo.jigsaw.utils.SaveFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSandboxAuthority.class, qualifiers = "w360dp-h640dp")
public class FreeCollageTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private TogetherManagerActivity mTabs;

    /** Opens the collage tabs as the picker's submit does; the free tab shows once its photos are placed. */
    private Activity open(Collage photos) throws Exception {
        mTabs = Robolectric.buildActivity(TogetherManagerActivity.class,
                photos.submit(mContext, TogetherManagerActivity.class)).setup().get();
        Activity free = mTabs.getLocalActivityManager().getActivity("together_free");
        GridView templates = (GridView) free.findViewById(R.id.border_gallery);
        assertTrue(TestCloud.waitFor(() -> templates.getVisibility() == View.VISIBLE));
        return free;
    }

    @Test
    public void photosOnPaperInTemplatesMovedSavedAndShared() throws Exception {
        TestMedia.storage(mContext);
        Collage two = new Collage(mContext, 2);
        Activity free = open(two);
        View view = free.findViewById(R.id.operateview);
        // free_2_1 on a 300x300 frame: two rows centred at (150, 78) and (150, 222), on the first paper
        float scale = Math.min(view.getWidth(), view.getHeight()) / 300f;
        Bitmap shown = Collage.draw(view);
        assertTrue(Collage.shows(shown, (int) (150 * scale), (int) (78 * scale), Collage.COLOURS[0]));
        assertTrue(Collage.shows(shown, (int) (150 * scale), (int) (222 * scale), Collage.COLOURS[1]));
        assertTrue(Collage.shows(shown, 1, 1, 0x808080));

        GridView templates = (GridView) free.findViewById(R.id.border_gallery);
        templates.performItemClick(templates.getChildAt(1), 1, 1);
        TestCloud.waitFor(() -> false);
        // free_2_2: two columns centred at (78, 150) and (222, 150)
        shown = Collage.draw(view);
        assertTrue(Collage.shows(shown, (int) (78 * scale), (int) (150 * scale), Collage.COLOURS[0]));
        assertTrue(Collage.shows(shown, (int) (222 * scale), (int) (150 * scale), Collage.COLOURS[1]));

        free.findViewById(R.id.bg_button).performClick();
        ((ViewGroup) free.findViewById(R.id.free_bg)).getChildAt(1).findViewById(R.id.sub_item_image).performClick();
        assertTrue(Collage.shows(Collage.draw(view), 1, 1, 0x909090));

        // a drag moves the first photo right over the second, a pinch zooms it, a turn of the fingers rotates it
        int x = (int) (78 * scale);
        int y = (int) (150 * scale);
        int left = (int) (20 * scale);
        int top = (int) (30 * scale);
        shown = Collage.draw(view);
        assertTrue(Collage.shows(shown, left, y, Collage.COLOURS[0]));
        assertTrue(Collage.shows(shown, x + x + 40, y, Collage.COLOURS[1]));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_MOVE, x + x, y));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_UP, x + x, y));
        shown = Collage.draw(view);
        assertTrue(Collage.shows(shown, left, y, 0x909090));
        assertTrue(Collage.shows(shown, x + x + 40, y, Collage.COLOURS[0]));
        assertTrue(Collage.shows(shown, x + x, top, 0x909090));

        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_DOWN, x + x, y));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_POINTER_DOWN, x + x, y, x + x + 20, y));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_MOVE, x + x, y, x + x + 200, y));
        assertTrue(Collage.shows(Collage.draw(view), left, y, Collage.COLOURS[0]));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_MOVE, x + x, y, x + x, y + 200));
        assertTrue(Collage.shows(Collage.draw(view), x + x, top, Collage.COLOURS[0]));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_POINTER_UP, x + x, y, x + x, y + 200));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_UP, x + x, y));

        ShadowToast.reset();
        mTabs.findViewById(R.id.together_btn_save).performClick();
        assertTrue(TestCloud.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        String toast = ShadowToast.getTextOfLatestToast();
        File saved = new File(toast.substring(mContext.getString(R.string.save_jigsaw_complete).length()));
        assertEquals(new File(SaveFile.IMG_PATH), saved.getParentFile());
        assertTrue(saved.length() > 0);
        Cursor row = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[] {saved.getPath()}, null);
        assertEquals(1, row.getCount());
        row.close();

        mTabs.findViewById(R.id.together_btn_share).performClick();
        assertTrue(TestCloud.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // four photos: the four rows of free_4_1
        free = open(new Collage(mContext, 4));
        view = free.findViewById(R.id.operateview);
        shown = Collage.draw(view);
        for (int i = 0; i < 4; i++) {
            assertTrue(Collage.shows(shown, (int) (150 * scale), (int) ((42 + 72 * i) * scale), Collage.COLOURS[i]));
        }
    }
}
