/*
 * Opens PhotoBrowseActivity with a "path" extra and checks what its preview shows at its centre.
 * One test uses three indexed camera photos and swipes from the middle one to another photo of the
 * folder. The other writes a single larger photo, not indexed, and expects its colour at the
 * centre. Both wait for the colour, because the preview may be drawn before the photo is.
 */
package com.oppo.jigsaw;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.nearme.cs.TestCloud;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.jigsaw.activity.PhotoBrowseActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PhotoBrowseTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void showsThePhotoAndSwipesToTheNextOfItsFolder() throws Exception {
        TestMedia.storage(mContext);
        // Writes p0, p1 and p2 in COLOURS[0], COLOURS[1] and COLOURS[2]. The browser is opened on
        // p1.
        Collage photos = new Collage(mContext, 3);
        Intent intent = new Intent(mContext, PhotoBrowseActivity.class).putExtra("path", photos.paths[1]);
        PhotoBrowseActivity browse = Robolectric.buildActivity(PhotoBrowseActivity.class, intent).setup().get();
        View view = browse.findViewById(R.id.preview);
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        // Polls until the centre pixel shows p1's colour, because the photo may arrive after
        // setup() returns.
        assertTrue(TestCloud.waitFor(() -> Collage.shows(Collage.draw(view), x, y, Collage.COLOURS[1])));

        // the folder in reverse name order: p2, p1, p0; a swipe to the left shows p0
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_DOWN, x + 100, y));
        // A drag from 100 pixels right of centre to 100 pixels left of it, 200 pixels in all,
        // counts as a swipe to the left.
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_MOVE, x - 100, y));
        view.dispatchTouchEvent(Collage.touch(MotionEvent.ACTION_UP, x - 100, y));
        assertTrue(TestCloud.waitFor(() -> Collage.shows(Collage.draw(view), x, y, Collage.COLOURS[0])));
    }

    @Test
    public void showsAPhotoDecodedAtTheSizeTheScreenAsksFor() throws Exception {
        TestMedia.storage(mContext);
        // Only written into the camera folder, not indexed with TestMedia.index; the activity gets
        // just its path.
        File photo = new File(TestMedia.folder("Camera"), "wide.jpg");
        // At 480x360 it is three times Collage's 160x120. It is filled in one colour, so the
        // centre check holds wherever the decoded image is cropped or scaled.
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Collage.COLOURS[2]));
        g.fillRect(0, 0, 480, 360);
        ImageIO.write(image, "jpg", photo);
        Intent intent = new Intent(mContext, PhotoBrowseActivity.class).putExtra("path", photo.getPath());
        View view = Robolectric.buildActivity(PhotoBrowseActivity.class, intent).setup().get().findViewById(R.id.preview);
        assertTrue(TestCloud.waitFor(() -> Collage.shows(Collage.draw(view), view.getWidth() / 2,
                view.getHeight() / 2, Collage.COLOURS[2])));
    }
}
