package com.oppo.jigsaw;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.gallery3d.TestMedia;
import com.oppo.jigsaw.utils.CopyAssetsToSdcard;
import com.oppo.jigsaw.utils.SaveFile;


import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Photos in the media store and the papers in DCIM/basepaper, as the collage picker leaves them. */
public class Collage {
    public static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF};
    public static final int STRIPE = 40;
    /** The colours of the first two papers of the app's assets. */
    public static final int[] PAPERS = {0xF5E6C8, 0xC8E6F5};

    public final String[] paths;
    public final int[] ids;

    /** Indexes count photos of a camera folder (one of COLOURS each, over a black stripe); copies the papers. */
    public Collage(Context context, int count) throws IOException {
        SaveFile.initFolder();
        new CopyAssetsToSdcard(context).copyAsset("basepaper", SaveFile.BasePaper_PATH);
        File dir = TestMedia.folder("Camera");
        paths = new String[count];
        for (int i = 0; i < count; i++) {
            paths[i] = write(new File(dir, "p" + i + ".jpg"), COLOURS[i]).getPath();
        }
        TestMedia.index(context, dir);
        ids = new int[count];
        for (int i = 0; i < count; i++) {
            Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                    new String[] {paths[i]}, null);
            c.moveToFirst();
            ids[i] = c.getInt(0);
            c.close();
        }
    }

    /** A 160x120 JPEG of one colour above a black stripe at its bottom. */
    private static File write(File file, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 160, 120 - STRIPE);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The intent the collage picker's submit sends. */
    public Intent submit(Context context, Class<? extends Activity> screen) {
        return new Intent(context, screen).putExtra("pathList", paths).putExtra("imageIdList", ids)
                .putExtra("picNum", ids.length);
    }

    /** The collage that a press of the save button writes into DCIM/Jigsaw, decoded. */
    public static Bitmap save(View button) {
        // names are the time to the second: an earlier test's collage could share this one's
        for (File old : new File(SaveFile.IMG_PATH).listFiles()) old.delete();
        button.performClick();
        File[] saved = new File(SaveFile.IMG_PATH).listFiles();
        assertEquals(1, saved.length);
        return BitmapFactory.decodeFile(saved[0].getPath());
    }

    /** What the view shows, drawn into a bitmap. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a pixel has about the colour (JPEG shifts colours a little). */
    public static boolean shows(Bitmap bitmap, int x, int y, int rgb) {
        int pixel = bitmap.getPixel(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 24) return false;
        }
        return true;
    }

    /** A touch event at (x, y), or with a second finger at (x2, y2). */
    public static MotionEvent touch(int action, float x, float y, float... second) {
        int count = second.length == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x : second[0];
            coords[i].y = i == 0 ? y : second[1];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
