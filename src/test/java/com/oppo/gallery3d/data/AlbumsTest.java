/*
 * Exercises the local album sets of the gallery's data manager under Robolectric. Each test builds
 * folders of JPEGs and empty video files, indexes them into the media store, and loads sets by
 * path string. The helpers flatten a loaded set into comma-joined text, either album names or
 * "count:captions", so each assertion compares one string in the set's own order. Hidden folders
 * are registered through the albums provider before the sets load. Lock and map albums are driven
 * by inserting locked ids and by handing in item paths, and a last test checks how media-store
 * URIs turn into set and item paths.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.provider.AlbumsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    private final GalleryApp mApp = (GalleryApp) RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /**
     * Resolves the path through the app's data manager, then lets TestMedia.load bring the set up
     * to date, so counts and children read afterwards reflect the indexed files.
     */
    private MediaSet load(String path) throws InterruptedException {
        MediaSet set = mApp.getDataManager().getMediaSet(path);
        TestMedia.load(set);
        return set;
    }

    /**
     * Joins the sub-set names in the set's own order, with a comma only between names; a set with
     * no sub-sets gives "".
     */
    private static String albums(MediaSet set) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < set.getSubMediaSetCount(); i++) {
            names.append(i == 0 ? "" : ",").append(set.getSubMediaSet(i).getName());
        }
        return names.toString();
    }

    // "count:title,title..." of the items of the set, in its order.
    private static String items(MediaSet set) {
        // The count leads, so "2:b,a" means two items, b before a. Only the first 100 items are
        // listed. No comma is added while the text still ends in ':', so the first caption follows
        // the colon directly.
        StringBuilder titles = new StringBuilder().append(set.getMediaItemCount()).append(':');
        for (MediaItem item : set.getMediaItem(0, 100)) {
            titles.append(titles.charAt(titles.length() - 1) == ':' ? "" : ",")
                    .append(((LocalMediaItem) item).caption);
        }
        return titles.toString();
    }

    /**
     * Only an empty file with the given modification time; the assertions still expect it to be
     * listed among videos and mixed into the all-media sets by its .mp4 name.
     */
    private static void video(File dir, String name, long modifiedMs) throws IOException {
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(modifiedMs);
    }

    /**
     * The bucket_id is the String.hashCode of the lower-cased absolute path, the same form
     * uriToPath computes for its bucket. is_force is 0 here, unlike the forced rows BlacklistTest
     * reads.
     */
    private void hide(File dir) {
        ContentValues values = new ContentValues();
        values.put("data", dir.getAbsolutePath());
        values.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
        values.put("is_force", 0);
        mResolver.insert(AlbumsProvider.HIDE_DIRS_URI, values);
    }

    // OppoEnvironment keeps the last storage root in a static field, which outlives this test's device.
    @Test
    public void albumsPerFolderWithoutHiddenOnes() throws Exception {
        // Modification times set the expected order, newest first: in Trip, b at 3000000 ms, clip
        // at 2000000 ms, a at 1000000 ms. Secret holds the newest photo of all, at 4000000 ms.
        File root = TestMedia.folder("media");
        File trip = new File(root, "Trip");
        File pets = new File(root, "Pets");
        File secret = new File(root, "Secret");
        trip.mkdirs();
        pets.mkdirs();
        secret.mkdirs();
        TestMedia.jpeg(trip, "a.jpg", 40, 30, 1000000L);
        TestMedia.jpeg(trip, "b.jpg", 40, 30, 3000000L);
        video(trip, "clip.mp4", 2000000L);
        TestMedia.jpeg(pets, "p.jpg", 40, 30, 500000L);
        TestMedia.jpeg(secret, "s.jpg", 40, 30, 4000000L);
        TestMedia.index(mApp.getAndroidContext(), root);
        // The hide is registered after indexing, so Secret's photo is in the media store but
        // filtered out by the sets.
        hide(secret);

        // Secret is absent from the plain image albums. Trip's items come newest first with no
        // video, giving "2:b,a".
        MediaSet images = load("/local/image");
        assertEquals("Trip,Pets", albums(images));
        assertEquals("2:b,a", items(images.getSubMediaSet(0)));
        assertEquals("Trip", albums(load("/local/video")));
        // /local/all keeps the same albums but mixes in the video by time, so clip at 2000000 ms
        // sits between b and a.
        MediaSet all = load("/local/all");
        assertEquals("Trip,Pets", albums(all));
        assertEquals("3:b,clip,a", items(all.getSubMediaSet(0)));
        // The hide set lists the hidden Secret alongside the ordinary albums. Its order Secret,
        // Trip, Pets matches their newest photos at 4000000, 3000000 and 500000 ms.
        MediaSet hidden = load("/local/hide/image");
        assertEquals("Secret,Trip,Pets", albums(hidden));
        assertEquals("1:s", items(hidden.getSubMediaSet(0)));
    }

    @Test
    public void cameraVisitorMixLockAndMapAlbums() throws Exception {
        // The folders sit under the device storage root, so DCIM/Camera here is the folder the
        // camera album expects to read.
        File root = new File(TestMedia.storage(mApp.getAndroidContext()));
        File camera = new File(root, "DCIM/Camera");
        File other = new File(root, "Other");
        File secret = new File(root, "Secret");
        camera.mkdirs();
        other.mkdirs();
        secret.mkdirs();
        TestMedia.jpeg(camera, "cam1.jpg", 40, 30, 7000000L);
        TestMedia.jpeg(camera, "cam2.jpg", 40, 30, 1000000L);
        TestMedia.jpeg(other, "o.jpg", 40, 30, 3000000L);
        video(other, "clip.mp4", 5000000L);
        TestMedia.jpeg(secret, "s.jpg", 40, 30, 8000000L);
        TestMedia.index(mApp.getAndroidContext(), root);
        // A dot file is marked hidden by the media store; the folder scan skips it, so it is added alone.
        MediaProvider.scan(mApp.getAndroidContext(), TestMedia.jpeg(other, ".private.jpg", 40, 30, 9000000L));
        // Secret's s.jpg at 8000000 ms must stay out of every set below, while the dot file at
        // 9000000 ms shows only in the mix and lock sets.
        hide(secret);

        // The camera album holds just the two camera photos, newest first.
        assertEquals("2:cam1,cam2", items(load(CameraAlbum.PATH.toString())));
        // The visitor album merges camera and Other photos by time (7000000, 3000000 and 1000000
        // ms). It leaves out the video at 5000000 ms, the dot file and the hidden folder.
        assertEquals("3:cam1,o,cam2", items(load(VisitorAlbum.PATH.toString())));
        MediaSet visitorAlbums = load(VisitorPublicLocalAlbumSet.PATH_VISITOR_IMAGE.toString());
        assertEquals("Camera,Other", albums(visitorAlbums));
        assertEquals("1:o", items(visitorAlbums.getSubMediaSet(1)));
        // The mix album takes every visible photo and video, the dot file included, newest first.
        // Secret stays out.
        MediaSet mix = load("/local/mixalbum/all");
        assertEquals("5:.private,cam1,clip,o,cam2", items(mix));

        // Positions in this list are 0 .private, 1 cam1, 2 clip, 3 o, 4 cam2. The loop below locks
        // cam2 and then o by their media ids.
        ArrayList<MediaItem> mixItems = mix.getMediaItem(0, 5);
        // Before setMode(true) is called, the lock set lists exactly what the mix album lists.
        LockCameraAlbum lock = (LockCameraAlbum) load(LockCameraAlbum.PATH.toString());
        assertEquals("5:.private,cam1,clip,o,cam2", items(lock));
        for (int i : new int[] {4, 3}) {
            ContentValues values = new ContentValues();
            values.put("media_id", ((LocalMediaItem) mixItems.get(i)).id);
            mResolver.insert(AlbumsProvider.LOCKED_PIC__URI, values);
        }
        // Locked mode shows only the rows in the locked table, still newest first: o at 3000000
        // ms, then cam2.
        lock.setMode(true);
        assertEquals("2:o,cam2", items(lock));
        // A photo locked while the set shows the mix album is there once the set locks again.
        lock.setMode(false);
        // cam3 at 9500000 ms becomes the newest item, so after the load it is at position 0 of the
        // unlocked listing.
        MediaProvider.scan(mApp.getAndroidContext(), TestMedia.jpeg(camera, "cam3.jpg", 40, 30, 9500000L));
        TestMedia.load(lock);
        ContentValues locked = new ContentValues();
        locked.put("media_id", ((LocalMediaItem) lock.getMediaItem(0, 1).get(0)).id);
        mResolver.insert(AlbumsProvider.LOCKED_PIC__URI, locked);
        // Loads again after the locked row is inserted, before switching to locked mode, which
        // then shows cam3 with the two locked earlier.
        TestMedia.load(lock);
        lock.setMode(true);
        assertEquals("3:cam3,o,cam2", items(lock));

        MapAlbum map = (MapAlbum) load("/local/map/1");
        ArrayList<Path> paths = new ArrayList<Path>();
        // Hands over cam2, clip and o in that order. The expected "2:cam2,o" keeps the given order
        // rather than time order, and the video is left out.
        for (int i : new int[] {4, 2, 3}) {
            paths.add(mixItems.get(i).getPath());
        }
        map.setMediaItems(paths);
        assertEquals("2:cam2,o", items(map));
    }

    @Test
    public void uriToPath() throws Exception {
        File trip = TestMedia.folder("Trip");
        TestMedia.jpeg(trip, "a.jpg", 40, 30, 1000000L);
        TestMedia.index(mApp.getAndroidContext(), trip);
        LocalSource source = new LocalSource(mApp);
        // Lower-cased absolute path hashed with String.hashCode, the bucket id form the provider
        // rows also use.
        int bucket = trip.getAbsolutePath().toLowerCase().hashCode();

        // Image and video content URIs map to item paths that carry the same numeric id. Ids 12
        // and 7 are never looked up in the store here.
        assertEquals("/local/image/item/12", source.findPathByUri(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 12), null).toString());
        assertEquals("/local/video/item/7", source.findPathByUri(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7), null).toString());
        Uri files = MediaStore.Files.getContentUri("external");
        // A Files URI with bucketId and mediaTypes=1 maps to the image album of that bucket, which
        // loads the one indexed photo.
        Path album = source.findPathByUri(files.buildUpon().appendQueryParameter("bucketId", String.valueOf(bucket))
                .appendQueryParameter("mediaTypes", "1").build(), null);
        assertEquals("/local/image/" + bucket, album.toString());
        assertEquals("1:a", items(mApp.getDataManager().getMediaSet(album)));
        // Without mediaTypes the bucket maps under /local/all, while the video content URI with a
        // bucketId maps under /local/video.
        assertEquals("/local/all/5", source.findPathByUri(
                files.buildUpon().appendQueryParameter("bucketId", "5").build(), null).toString());
        assertEquals("/local/video/5", source.findPathByUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                .buildUpon().appendQueryParameter("bucketId", "5").build(), null).toString());
        // A Files URI with no bucketId resolves to no path at all.
        assertNull(source.findPathByUri(files, null));
    }
}
