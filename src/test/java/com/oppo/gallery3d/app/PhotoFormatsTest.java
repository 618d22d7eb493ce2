/*
 * Builds GIF, MPO and UbiFocus test files by hand with javax.imageio and raw bytes, opens each as
 * the first photo of the timeline, and checks how PhotoPage shows it. The GIF test samples the
 * texture each frame to see the frames cycle with their delays, and the player thread stop when
 * the page is left. The MPO test taps the right half to switch to the picture in focus there. The
 * UbiFocus test refocuses by tapping and checks that the slice is stored and reused; a photo
 * without companions must give the damage toast. Private fields are read through Timeline.field.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.LocalMediaItem;
import com.oppo.gallery3d.ui.GifScreenNail;
import com.oppo.gallery3d.ui.MpoControlBarView;
import com.oppo.gallery3d.ui.TileImageView;
import com.oppo.gallery3d.ui.UbiFocusImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFormatsTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    /**
     * Opaque ARGB values, the same form Bitmap.getPixel returns, so sampled pixels compare
     * directly.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * A width x height RGB image filled with one colour; new Color(int) ignores any alpha byte.
     */
    static BufferedImage image(int width, int height, int color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        return image;
    }

    // Black and white squares of 4 pixels over the given columns: detail that a picture in focus has.
    static BufferedImage detailed(BufferedImage image, int fromX, int toX) {
        // The colour of each pixel comes from the parity of its 4x4 cell. For example, x=1, y=1
        // gives 0 + 0, which is even and black, while x=5, y=2 gives 1 + 0, which is odd and
        // white.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = fromX; x < toX; x++) {
                image.setRGB(x, y, ((x / 4 + y / 4) & 1) == 0 ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }

    /**
     * Checks the blue, green and red bytes in turn against level, allowing 4 either way for JPEG
     * loss; 0xFF7E8284 passes for level 0x80. Alpha is never looked at.
     */
    static void assertGrey(int level, int color) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(color), Math.abs(((color >> shift) & 0xFF) - level) <= 4);
        }
    }

    /**
     * Encodes the image as JPEG in memory with ImageIO's default settings.
     */
    static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Writes a 64x48 animated GIF with one solid frame per colour, each frame with its delay in
     * ms; colors and delaysMs must be the same length.
     */
    static File gif(File dir, String name, int[] colors, int[] delaysMs) throws Exception {
        File file = new File(dir, name);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < colors.length; i++) {
                BufferedImage image = image(64, 48, colors[i]);
                IIOMetadata meta = writer.getDefaultImageMetadata(
                        javax.imageio.ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("transparentColorIndex", "0");
                // GIF stores delays in hundredths of a second, so 500 ms is written as 50 and 100
                // ms as 10.
                control.setAttribute("delayTime", String.valueOf(delaysMs[i] / 10));
                root.appendChild(control);
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        }
        file.setLastModified(TestMedia.noon(2026, 12, 5));
        return file;
    }

    // The pictures as one MPO file: the first JPEG carries the MP index of all of them.
    static File mpo(File dir, String name, BufferedImage... pictures) throws Exception {
        List<byte[]> jpegs = new ArrayList<byte[]>();
        for (BufferedImage picture : pictures) jpegs.add(jpeg(picture));
        int n = jpegs.size();
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tiff);
        // TIFF header: big-endian byte order, the 42 marker, and the first IFD right after the
        // header at offset 8.
        t.writeBytes("MM");
        t.writeShort(42);
        t.writeInt(8);
        // Two 12-byte IFD entries. Tag 0xB001 holds the picture count n as one LONG. Tag 0xB002
        // points to 16 bytes per picture, stored at 38 = 8 + 2 + 24 + 4, just past this IFD and
        // the zero next-IFD offset written after it.
        t.writeShort(2);
        t.writeShort(0xB001); t.writeShort(4); t.writeInt(1); t.writeInt(n);
        t.writeShort(0xB002); t.writeShort(7); t.writeInt(16 * n); t.writeInt(8 + 2 + 24 + 4);
        t.writeInt(0);
        // Length of the APP2 segment: 2 for the length field itself, 4 for MPF\0, 8 for the
        // header, 2 for the entry count, 24 for the two entries, 4 for the next-IFD offset and 16
        // per picture. For two pictures that is 44 + 32 = 76.
        int segment = 2 + 4 + 8 + 2 + 24 + 4 + 16 * n;
        // In the file, the first picture grows by the inserted segment plus its 2-byte marker.
        int first = jpegs.get(0).length + 2 + segment;
        int offset = first;
        // One 16-byte entry per picture: attribute word, size, offset and a zero word. Offsets
        // count from the TIFF header, which sits 10 bytes into the file (SOI 2, marker 2, length
        // 2, MPF\0 4), so each one is offset - 10, and the first picture's is 0. If first is 5000,
        // picture 1 gets 4990, and offset then moves past picture 1's size.
        for (int i = 0; i < n; i++) {
            int size = i == 0 ? first : jpegs.get(i).length;
            t.writeInt(0x00020002);
            t.writeInt(size);
            t.writeInt(i == 0 ? 0 : offset - 10);
            t.writeInt(0);
            if (i > 0) offset += size;
        }
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The APP2 segment goes right after the first JPEG's 2-byte SOI and before the rest of
            // that JPEG; the other pictures follow unchanged.
            out.write(jpegs.get(0), 0, 2);
            out.writeShort(0xFFE2);
            out.writeShort(segment);
            out.writeBytes("MPF\0");
            out.write(tiff.toByteArray());
            out.write(jpegs.get(0), 2, jpegs.get(0).length - 2);
            for (int i = 1; i < n; i++) out.write(jpegs.get(i));
        }
        file.setLastModified(TestMedia.noon(2026, 12, 5) + 3600000);
        return file;
    }

    /**
     * Indexes dir, opens a timeline, taps its first photo and draws 20 frames, so the photo page
     * has loaded before the caller inspects it.
     */
    static Timeline openFirst(Context context, File dir) throws Exception {
        TestMedia.index(context, dir);
        Timeline timeline = new Timeline(context);
        timeline.tapPhoto(0, 0);
        timeline.frames.draw(20);
        return timeline;
    }

    /**
     * The top activity state; callers read PhotoPage fields from it by reflection.
     */
    static Object page(Timeline timeline) {
        return timeline.gallery.getStateManager().getTopState();
    }

    @Test
    public void aGifPlaysItsFramesForTheirDurationsAndStopsWhenLeft() throws Exception {
        File dir = TestMedia.folder("Camera");
        // Red for 100 ms, green for 500 ms and blue for 100 ms make a 700 ms loop.
        gif(dir, "moving.gif", new int[] {RED, GREEN, BLUE}, new int[] {100, 500, 100});
        Timeline timeline = openFirst(mContext, dir);
        GifScreenNail nail = (GifScreenNail) PhotoPageTest.model(timeline).getScreenNail();
        // The texture is fetched once; each draw below then reads the bitmap it holds at that
        // moment.
        Object texture = Timeline.field(com.oppo.gallery3d.ui.BitmapScreenNail.class, "mTexture").get(nail);
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < 40; i++) {
            timeline.frames.draw(1);
            Bitmap bitmap = (Bitmap) Timeline.field(com.oppo.gallery3d.ui.BitmapTexture.class,
                    "mContentBitmap").get(texture);
            shown.add(bitmap.getPixel(32, 24));
        }
        // in 2 s (50 ms a frame) the 700 ms loop runs about three times, in its order, green five
        // times as long as the others
        List<Integer> order = List.of(RED, GREEN, BLUE);
        for (int i = 1; i < shown.size(); i++) {
            // Forward distance in the cycle red, green, blue: 0 for the same frame and 1 for the
            // next. BLUE to RED gives (0 - 2 + 3) % 3 = 1 and passes, while RED to BLUE gives 2
            // and fails.
            int step = (order.indexOf(shown.get(i)) - order.indexOf(shown.get(i - 1)) + 3) % 3;
            assertTrue(shown.toString(), step <= 1);
        }
        int red = java.util.Collections.frequency(shown, RED);
        int blue = java.util.Collections.frequency(shown, BLUE);
        // Green lasts five times as long as each of the others, so it must be sampled at least
        // three times as often as the more frequent of red and blue; the gap leaves room for
        // sampling jitter.
        assertTrue(shown.toString(), red > 0 && blue > 0
                && java.util.Collections.frequency(shown, GREEN) >= 3 * Math.max(red, blue));

        // The decoding thread must be running while the GIF is shown, and must end within two
        // seconds after back leaves the page.
        Thread player = (Thread) Timeline.field(GifScreenNail.class, "mThread").get(nail);
        assertTrue(player.isAlive());
        timeline.gallery.onBackPressed();
        timeline.frames.draw(5);
        player.join(2000);
        assertFalse(player.isAlive());
    }

    @Test
    public void anMpoShowsItsFirstPictureAndATapPicksThePictureInFocusThere() throws Exception {
        File dir = TestMedia.folder("Camera");
        // Both pictures are grey 0x80, with checkered detail only in the left half of the first
        // and the right half of the second.
        mpo(dir, "pair.mpo", detailed(image(640, 480, 0x808080), 0, 320),
                detailed(image(640, 480, 0x808080), 320, 640));
        Timeline timeline = openFirst(mContext, dir);
        MpoControlBarView bar = (MpoControlBarView) Timeline.field(PhotoPage.class, "mMpoControlBar")
                .get(page(timeline));
        TileImageView view = (TileImageView) Timeline.field(PhotoPage.class, "mTileView").get(page(timeline));
        assertTrue(bar.isValid());
        assertEquals(0, bar.getIndex());
        assertEquals(mContext.getString(R.string.mpo_operate_toast), ShadowToast.getTextOfLatestToast());
        Object nail = Timeline.field(com.oppo.gallery3d.ui.BitmapScreenNail.class, "mTexture")
                .get(PhotoPageTest.model(timeline).getScreenNail());
        // The first picture is drawn either as the whole screen nail or as picture 0's top-left
        // tile at the current level.
        assertTrue(timeline.frames.textures.contains(nail)
                || timeline.frames.textures.contains(view.getTile(0, 0, 0, view.getCurrentLevel())));

        // the right half is in focus in the second picture
        timeline.tap(600, 640);
        // Tiles load over these frames.
        timeline.frames.draw(20);
        assertEquals(1, bar.getIndex());
        TileImageView.Tile tile = view.getTile(1, 0, 0, 0);
        assertTrue(tile.isContentValid());
        assertTrue(timeline.frames.textures.contains(tile));
        // Picture 1's top-left tile lies in its flat left half, so it reads plain grey 0x80.
        Bitmap left = PhotoPageTest.model(timeline).getTile(1, 0, 0, 0, TileImageView.TILE_SIZE);
        assertGrey(0x80, left.getPixel(100, 100));
    }

    // A UbiFocus photo's companions: focus slices 0-4 in DCIM/.ubifocus/<name>/ and its depth
    // map, here slice 1 on the left and slice 3 on the right.
    static void companions(File dcim, String prefix) throws Exception {
        // Slices are written as <prefix>_0.jpg to <prefix>_4.jpg in grey 0x28 * (i + 1): 0x28,
        // 0x50, 0x78, 0xA0 and 0xC8.
        File home = new File(dcim, ".ubifocus/" + prefix);
        home.mkdirs();
        for (int i = 0; i < 5; i++) {
            ImageIO.write(image(640, 480, 0x282828 * (i + 1)), "jpg", new File(home, prefix + "_" + i + ".jpg"));
        }
        // The depth map goes in <prefix>_5.y: eight bytes forming two rows of four, with 1 in the
        // left half and 3 in the right, then a zero byte and six ints.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(home, prefix + "_5.y")))) {
            out.write(new byte[] {1, 1, 3, 3, 1, 1, 3, 3});
            out.writeByte(0);
            for (int value : new int[] {4, 2, 0, 0, 640, 480}) out.writeInt(value);
        }
    }

    @Test
    public void aUbiFocusPhotoRefocusesWhereTappedAndKeepsTheSliceAndADamagedOneSaysSo() throws Exception {
        File dcim = TestMedia.folder("DCIM");
        File camera = new File(dcim, "Camera");
        camera.mkdirs();
        // A plain grey main photo with the newest date, so it is the one openFirst opens.
        ImageIO.write(image(640, 480, 0x808080), "jpg", new File(camera, "IMG_UBIFOCUS.jpg"));
        new File(camera, "IMG_UBIFOCUS.jpg").setLastModified(TestMedia.noon(2026, 12, 5));
        companions(dcim, "IMG_UBIFOCUS");
        // a second one, taken before, whose companions are missing
        ImageIO.write(image(640, 480, 0x808080), "jpg", new File(camera, "B_UBIFOCUS.jpg"));
        // A minute older, so it sits right after the first photo and one swipe reaches it.
        new File(camera, "B_UBIFOCUS.jpg").setLastModified(TestMedia.noon(2026, 12, 5) - 60000);
        Timeline timeline = openFirst(mContext, camera);
        UbiFocusImageView view = (UbiFocusImageView) Timeline.field(PhotoPage.class, "mUbiFocusView")
                .get(page(timeline));
        assertEquals(UbiFocusImageView.VISIBLE, view.getVisibility());
        Object button = Timeline.field(UbiFocusImageView.class, "mBtnUbiFocus").get(view);
        assertTrue((Boolean) button.getClass().getMethod("getVisible").invoke(button));
        // The refocus button's drawn rectangle gives the point to tap.
        Rect bounds = (Rect) Timeline.field(button.getClass(), "mRenderRect").get(button);
        timeline.tap(bounds.centerX(), bounds.centerY());
        assertTrue(view.isUbiFocusMode());

        // Tapping the right half, where the depth map holds 3, selects image index 4. Its tile
        // reads grey 0xA0, the colour written to <prefix>_3.jpg.
        timeline.tap(600, 640);
        timeline.frames.draw(30);
        assertEquals(4, view.getImageIndex());
        Bitmap slice = PhotoPageTest.model(timeline).getTile(4, 0, 0, 0, TileImageView.TILE_SIZE);
        assertGrey(0xA0, slice.getPixel(100, 100));
        long id = ((LocalMediaItem) PhotoPageTest.model(timeline).getMediaItem()).id;
        // The chosen index is stored by media id, so reopening the photo below brings it back.
        assertEquals(4, UbiFocusDataManager.getInstance(mContext).getImageIndex(id));

        // Two backs return to the timeline, where the same photo is opened again.
        timeline.gallery.onBackPressed();
        timeline.gallery.onBackPressed();
        timeline.frames.draw(5);
        timeline.tapPhoto(0, 0);
        timeline.frames.draw(20);
        view = (UbiFocusImageView) Timeline.field(PhotoPage.class, "mUbiFocusView").get(page(timeline));
        assertEquals(4, view.getImageIndex());

        // A left swipe moves to the older B_UBIFOCUS.jpg; its companions are missing, so the
        // damage toast appears.
        timeline.swipe(600, 100, 640);
        timeline.frames.draw(20);
        assertEquals("B_UBIFOCUS.jpg", new File(PhotoPageTest.model(timeline).getMediaItem().getFilePath()).getName());
        assertEquals(mContext.getString(R.string.ubifocus_damage_toast), ShadowToast.getTextOfLatestToast());
    }
}
