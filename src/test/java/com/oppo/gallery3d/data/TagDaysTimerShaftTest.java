/*
 * Tags photos 1 and 3 (a.jpg on 3 Nov, c.jpg on 5 Dec) with flag 8 and checks the tag set
 * /local/tags/8. It should show two days and two items, and its December day should hold only
 * c.jpg even though b.jpg shares that day.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TagDaysTimerShaftTest {
    @Test
    public void aTagsDaysHoldExactlyItsPictures() throws Exception {
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        Context context = app.getAndroidContext();
        File dir = TestMedia.folder("Camera");
        TestMedia.jpeg(dir, "a.jpg", 64, 48, TestMedia.noon(2026, 11, 3));
        TestMedia.jpeg(dir, "b.jpg", 64, 48, TestMedia.noon(2026, 12, 5));
        TestMedia.jpeg(dir, "c.jpg", 64, 48, TestMedia.noon(2026, 12, 5) + 60000L);
        TestMedia.index(context, dir);
        // The set is fetched before the tags are written; the load afterwards still picks them up.
        TagDaysTimerShaft travel = (TagDaysTimerShaft) app.getDataManager().getMediaSet("/local/tags/8");
        new TagDataManager(context).addPictureTag(8, new int[] {1, 3});
        // A different flag must resolve to a different set object.
        assertNotSame(travel, app.getDataManager().getMediaSet("/local/tags/4"));
        TestMedia.load(travel);
        assertEquals(2, travel.getSubMediaSetCount());
        assertEquals(2, travel.getMediaItemCount());
        MediaSet december = travel.getSubMediaSet(0);
        // The day sub-set's own path resolves back to an equal set.
        assertEquals(december, app.getDataManager().getMediaSet(december.getPath()));
        TestMedia.load(december);
        assertEquals(1, december.getMediaItemCount());
        assertEquals("c.jpg", new File(december.getMediaItem(0, 5).get(0).getFilePath()).getName());
    }
}
