/*
 * Drives the doc editor activity under Robolectric with native graphics on a 480×640 photo indexed
 * as image 1. Each test opens it with DOC_ACTION and waits for the face landmarks and the first
 * bitmap, then taps the effect strip and the undo, redo, compare, fine-tune, save, share and back
 * controls. Private state (landmarks, shown bitmap, position controller) is read by reflection,
 * and asynchronous work is awaited with TestCloud.waitFor. Assertions compare bitmaps by identity,
 * so undo, redo and compare must hand back the very bitmap shown before.
 */
package com.oppo.gallery3d.docactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.Timeline;
import com.oppo.gallery3d.docactivity.actions.EffectAction;
import com.oppo.gallery3d.docactivity.image.PointI;
import com.oppo.gallery3d.docactivity.ui.FacePoint;
import com.oppo.gallery3d.docactivity.ui.PositionController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocActivityTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private Uri mPhoto;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        File dir = TestMedia.folder("Camera");
        mFile = TestMedia.jpeg(dir, "face.jpg", 480, 640, TestMedia.noon(2026, 12, 5));
        TestMedia.index(mContext, dir);
        // Image 1 is the only row in the fresh media store, the face.jpg just indexed.
        mPhoto = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 1);
    }

    /** Opens the editor as the viewer's doc button does, and waits until the face is found. */
    private DocActivity open(Uri photo) throws Exception {
        // setup() takes the activity through create, start and resume before the wait begins.
        Intent intent = new Intent(DocActivity.DOC_ACTION, photo).setClass(mContext, DocActivity.class);
        final DocActivity doc = Robolectric.buildActivity(DocActivity.class, intent).setup().get();
        // Both conditions must hold before open returns, so every test starts with landmarks found
        // and a bitmap on screen.
        assertTrue(TestCloud.waitFor(() -> field(doc, "mLandMarks") != null && shown(doc) != null));
        return doc;
    }

    private static Object field(Object object, String name) {
        // Walks from the runtime class up through its superclasses and returns the first declared
        // field with that exact name. It throws IllegalArgumentException if none has it, so
        // renaming a field breaks these helpers only when a test runs.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Bitmap shown(DocActivity doc) {
        return (Bitmap) field(doc.findViewById(R.id.doc_display), "mCurrentBitmap");
    }

    /** Taps effect i of the strip and waits until its result shows. */
    private static Bitmap applyEffect(final DocActivity doc, int i) throws Exception {
        // The wait compares references, so only a new Bitmap object counts as the effect's result.
        final Bitmap before = shown(doc);
        ((ViewGroup) doc.findViewById(R.id.listFilters)).getChildAt(i).performClick();
        assertTrue(TestCloud.waitFor(() -> shown(doc) != before));
        return shown(doc);
    }

    /**
     * Sends a single-pointer event whose down time and event time are both now, with no meta
     * state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and up at (1, 1). On the compare control each press flips between the original and
     * the current result.
     */
    private static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void opensThePhotoWithTheEffectsAndShowsTheGuideOnce() throws Exception {
        DocActivity doc = open(mPhoto);
        assertEquals(480, shown(doc).getWidth());
        assertEquals(640, shown(doc).getHeight());
        ViewGroup strip = (ViewGroup) doc.findViewById(R.id.listFilters);
        // The strip holds eight entries, and the last is an EffectAction view.
        assertEquals(8, strip.getChildCount());
        assertTrue(strip.getChildAt(7) instanceof EffectAction);
        ViewGroup main = (ViewGroup) doc.findViewById(R.id.mainView);
        // The guide is taken to be the last child added to the main view.
        View guide = main.getChildAt(main.getChildCount() - 1);
        int withGuide = main.getChildCount();

        guide.performClick(); // too soon: the guide stays
        assertEquals(withGuide, main.getChildCount());
        Thread.sleep(2600); // the guide stays at least 2.5 s of wall-clock time
        guide.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(withGuide - 1, main.getChildCount());

        // A second open adds no guide, so it is shown once.
        DocActivity again = open(mPhoto);
        assertEquals(withGuide - 1, ((ViewGroup) again.findViewById(R.id.mainView)).getChildCount());
    }

    @Test
    public void appliesEffectsUndoesRedoesAndComparesWithTheOriginal() throws Exception {
        DocActivity doc = open(mPhoto);
        Bitmap original = shown(doc);
        // Applies effects 1 and 3; undo then returns to exactly the first result, with redo
        // available.
        Bitmap first = applyEffect(doc, 1);
        Bitmap second = applyEffect(doc, 3);
        assertNotSame(original, first);

        doc.findViewById(R.id.undo_button).performClick();
        assertSame(first, shown(doc));
        assertTrue(doc.findViewById(R.id.redo_button).isEnabled());
        // Two presses of compare show the original and then the same result again.
        press(doc.findViewById(R.id.doc_compare));
        assertSame(original, shown(doc));
        press(doc.findViewById(R.id.doc_compare));
        assertSame(first, shown(doc));

        doc.findViewById(R.id.redo_button).performClick();
        // Redo restores the second result and, being at the newest step, disables itself.
        assertSame(second, shown(doc));
        assertFalse(doc.findViewById(R.id.redo_button).isEnabled());
        press(doc.findViewById(R.id.doc_compare));
        assertSame(original, shown(doc));
        press(doc.findViewById(R.id.doc_compare));
        assertSame(second, shown(doc));

        doc.findViewById(R.id.undo_button).performClick();
        Bitmap third = applyEffect(doc, 5); // a new effect after an undo ends the redo history
        doc.findViewById(R.id.undo_button).performClick();
        doc.findViewById(R.id.redo_button).performClick();
        assertSame(third, shown(doc));
        assertFalse(doc.findViewById(R.id.redo_button).isEnabled());
    }

    @Test
    public void undoHistoryKeepsTheNewestFiveResults() throws Exception {
        DocActivity doc = open(mPhoto);
        Bitmap original = shown(doc);
        Bitmap[] results = new Bitmap[7];
        for (int i = 1; i <= 6; i++) {
            results[i] = applyEffect(doc, i);
        }
        for (int i = 5; i >= 2; i--) {
            doc.findViewById(R.id.undo_button).performClick();
            assertSame(results[i], shown(doc));
        }
        doc.findViewById(R.id.undo_button).performClick();
        assertSame(original, shown(doc));
        assertFalse(doc.findViewById(R.id.undo_button).isEnabled());
    }

    @Test
    public void fineTunedPointsRunTheCurrentEffectAgain() throws Exception {
        final DocActivity doc = open(mPhoto);
        applyEffect(doc, 2);
        // Pressing fine-tune after an effect shows the fine-tune bar.
        press(doc.findViewById(R.id.doc_finetune));
        ShadowLooper.idleMainLooper(); // the picture takes the room of the effect strip
        assertEquals(View.VISIBLE, doc.findViewById(R.id.doc_finetune_bar).getVisibility());

        View display = doc.findViewById(R.id.doc_display);
        PositionController position = (PositionController) field(display, "mPositionController");
        // The left eye's first landmark of face 0, in bitmap coordinates, is mapped to screen
        // coordinates through the display's position controller.
        PointI eye = doc.mOppoDoc.getFaceByIndex(0).landmarks[FacePoint.LEFT_EYE_START_INDEX];
        Point from = position.getScreenCoordinates(eye.x, eye.y);
        touch(display, MotionEvent.ACTION_DOWN, from.x, from.y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a long press picks the point up
        // Drags the picked point 12 px right and 8 px down on screen. Mapping the drop point back
        // to the bitmap must give larger x and y than the eye's.
        touch(display, MotionEvent.ACTION_MOVE, from.x + 12, from.y + 8);
        touch(display, MotionEvent.ACTION_UP, from.x + 12, from.y + 8);
        Point moved = position.getBitmapCoordinates(from.x + 12, from.y + 8);
        assertTrue(moved.x > eye.x && moved.y > eye.y);

        final Bitmap before = shown(doc);
        // OK reruns the current effect. The test waits for a new bitmap, then expects the bar
        // hidden and the landmark moved to the dropped point.
        doc.findViewById(R.id.finetune_ok).performClick();
        assertTrue(TestCloud.waitFor(() -> shown(doc) != before));
        assertEquals(View.GONE, doc.findViewById(R.id.doc_finetune_bar).getVisibility());
        PointI sent = doc.mOppoDoc.getFaceByIndex(0).landmarks[FacePoint.LEFT_EYE_START_INDEX];
        assertEquals(moved.x, sent.x);
        assertEquals(moved.y, sent.y);
    }

    @Test
    public void savesWithTheSourcesDateAndPlaceAndSharesTheSavedPhoto() throws Exception {
        ExifInterface exif = new ExifInterface(mFile.getPath());
        // GPS values are degree/minute/second rationals: 39°54'0" N is 39 + 54/60 = 39.9 and
        // 116°24'0" E is 116 + 24/60 = 116.4, the values expected on the saved row.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,24/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // Indexes again so the source row reflects the rewritten EXIF.
        TestMedia.index(mContext, mFile.getParentFile());
        final DocActivity doc = open(mPhoto);
        applyEffect(doc, 1);
        doc.findViewById(R.id.save_button).performClick();
        // The save button is disabled as soon as it is clicked.
        assertFalse(doc.findViewById(R.id.save_button).isEnabled());

        final String[] columns = {Images.Media._ID, Images.Media.DATA, Images.Media.DATE_TAKEN,
                Images.Media.LATITUDE, Images.Media.LONGITUDE};
        // The saved photo is found by its DATA path under the doc_dir folder of external storage.
        final String dir = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.doc_dir)).getPath();
        final Cursor saved = mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, columns,
                Images.Media.DATA + " LIKE ?", new String[] {dir + "/%"}, null);
        // Re-runs the query until a saved row appears, since saving finishes asynchronously.
        assertTrue(TestCloud.waitFor(() -> saved.requery() && saved.moveToFirst()));
        Cursor source = mContext.getContentResolver().query(mPhoto, columns, null, null, null);
        assertTrue(source.moveToFirst());
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(new File(saved.getString(1)).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(480, BitmapFactory.decodeFile(saved.getString(1)).getWidth());
        // The saved photo keeps the source's date taken, and its width of 480 shows it is full
        // size.
        assertEquals(source.getLong(2), saved.getLong(2));
        assertEquals(39.9, saved.getDouble(3), 1e-5);
        assertEquals(116.4, saved.getDouble(4), 1e-5);
        source.close();

        doc.findViewById(R.id.share_button).performClick();
        // Share starts an ACTION_SEND whose stream is the saved row's content URI, not the
        // source's.
        Intent share = Shadows.shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0)),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        saved.close();
        doc.onBackPressed(); // nothing unsaved
        assertTrue(doc.isFinishing());
    }

    @Test
    public void backWithUnsavedChangesAsksToDiscardThem() throws Exception {
        DocActivity doc = open(mPhoto);
        applyEffect(doc, 1);
        // With an unsaved result, back opens a discard dialog instead of finishing.
        doc.findViewById(R.id.action_bar_back).performClick();
        assertFalse(doc.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.discard_unsaved_photo_title),
                Shadows.shadowOf(dialog).getTitle().toString());
        // The positive button finishes the activity once the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(doc.isFinishing());
    }
}
