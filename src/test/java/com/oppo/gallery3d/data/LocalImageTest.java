/*
 * Builds a 1600×1200 JPEG tagged EXIF rotate-90 and indexes it as image 1. The test then expects
 * LocalImage to report rotation 90, to make a micro-thumbnail and a thumbnail, and to store the
 * thumbnail in the image cache. It checks that the thumbnail is still served after the file is
 * deleted, and that a region decoder opens on the restored full file. Native graphics mode makes
 * the bitmap decoding actually run.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.ThreadPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalImageTest {
    @Test
    public void thumbnailsAreCachedAndTheLargeImageDecodes() throws Exception {
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        File dir = TestMedia.folder("Camera");
        File photo = TestMedia.jpeg(dir, "rotated.jpg", 1600, 1200, 1000000L);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        TestMedia.index(app.getAndroidContext(), dir);

        // Image 1 is the only row this fresh media store holds.
        LocalImage image = (LocalImage) app.getDataManager().getMediaObject(LocalImage.ITEM_PATH.getChild(1));
        assertEquals(90, image.getRotation());
        // Calls the job's run directly with the stub context on the test thread, so the bitmap is
        // ready on return.
        Bitmap micro = image.requestImage(MediaItem.TYPE_MICROTHUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB);
        assertEquals(200, micro.getWidth());
        Bitmap thumb = image.requestImage(MediaItem.TYPE_THUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB);
        // Math.max is used because the thumbnail's long side should be 640 whichever way the
        // rotation leaves it.
        assertEquals(640, Math.max(thumb.getWidth(), thumb.getHeight()));

        // The cache lookup is keyed by item path, image type and the item's modification time in
        // seconds.
        BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
        assertTrue(app.getImageCacheService().getImageData(image.getPath(), MediaItem.TYPE_THUMBNAIL,
                image.dateModifiedInSec, buffer));
        // With the file gone, a thumbnail of the same width can only come from the cache.
        photo.delete();
        Bitmap cached = image.requestImage(MediaItem.TYPE_THUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB);
        assertEquals(thumb.getWidth(), cached.getWidth());

        // Rewrites the file, since the large image is read from disk. Width 1600 is the stored
        // width, not the rotated one.
        TestMedia.jpeg(dir, "rotated.jpg", 1600, 1200, 1000000L);
        RegionDecoder decoder = image.requestLargeImage().run(ThreadPool.JOB_CONTEXT_STUB);
        assertEquals(1600, decoder.getWidth());
    }
}
