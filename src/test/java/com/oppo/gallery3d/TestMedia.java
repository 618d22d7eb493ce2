package com.oppo.gallery3d;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.android.providers.media.MediaProvider;
import com.oppo.gallery3d.data.MediaSet;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

/** Registers the media store stand-in and fills it with JPEG files written for the test. */
public class TestMedia {
    public static File folder(String name) throws IOException {
        File dir = new File(Files.createTempDirectory("photos").toFile(), name);
        dir.mkdirs();
        return dir;
    }

    public static File jpeg(File dir, String name, int width, int height, long modifiedMs) throws IOException {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(modifiedMs);
        return file;
    }

    /** Writes a GPS position (degrees, north and east positive) into a JPEG's EXIF, keeping its date. */
    public static File geotag(File photo, double latitude, double longitude) throws IOException {
        long modified = photo.lastModified();
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(latitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        exif.saveAttributes();
        photo.setLastModified(modified);
        return photo;
    }

    private static String dms(double degrees) {
        long hundredths = Math.round(Math.abs(degrees) * 360000);
        return hundredths / 360000 + "/1," + hundredths / 6000 % 60 + "/1," + hundredths % 6000 + "/100";
    }

    /** Gives the device its built-in storage volume, mounted, with room free. */
    public static String storage(Context context) {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        Shadows.shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Phone storage", Process.myUserHandle(), "mounted")
                        .setIsPrimary(true).setIsRemovable(false).build());
        return root.getPath();
    }

    public static void index(Context context, File dir) {
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        MediaProvider.scan(context, dir);
    }

    /** A camera folder of four photos taken on three days, indexed. */
    public static File threeDays(Context context) throws IOException {
        File dir = folder("Camera");
        jpeg(dir, "a.jpg", 64, 48, noon(2026, 11, 3));
        jpeg(dir, "b.jpg", 64, 48, noon(2026, 12, 5));
        jpeg(dir, "c.jpg", 64, 48, noon(2026, 12, 5) + 3600000L);
        jpeg(dir, "d.jpg", 64, 48, noon(2026, 11, 20));
        index(context, dir);
        return dir;
    }

    /** A camera folder of one photo, a.jpg, indexed; returns the photo. */
    public static File onePhoto(Context context) throws IOException {
        File dir = folder("Camera");
        File photo = jpeg(dir, "a.jpg", 64, 48, noon(2026, 12, 5));
        index(context, dir);
        return photo;
    }

    /** A camera folder of a photo a day from November 1 on, indexed. */
    public static File daily(Context context, int days) throws IOException {
        File dir = folder("Camera");
        for (int i = 1; i <= days; i++) {
            jpeg(dir, i + ".jpg", 64, 48, noon(2026, 11, i));
        }
        index(context, dir);
        return dir;
    }

    /** A camera folder of a.jpg taken at the position on one day and b.jpg without GPS on another, indexed. */
    public static File geotagged(Context context, double latitude, double longitude) throws IOException {
        File dir = folder("Camera");
        geotag(jpeg(dir, "a.jpg", 64, 48, noon(2026, 12, 5)), latitude, longitude);
        jpeg(dir, "b.jpg", 64, 48, noon(2026, 11, 5));
        index(context, dir);
        return dir;
    }

    /** Loads a set the way a page does: reload, wait for the background load, reload to take it in. */
    public static long load(MediaSet set) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        set.reload();
        for (int i = 0; i < 1000 && set.isLoading(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            set.reload();
        }
        ShadowLooper.idleMainLooper();
        return set.reload();
    }

    /** Noon of the given day, in the device's time zone. */
    public static long noon(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis();
    }
}
