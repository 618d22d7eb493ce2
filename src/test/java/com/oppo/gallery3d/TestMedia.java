package com.oppo.gallery3d;

import android.content.Context;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

    public static void index(Context context, File dir) {
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        MediaProvider.scan(context, dir);
    }
}
