/*
 * Checks that adding a file to the media store and deleting one both change the versions that
 * /local/days and its day sets return on load. The counts must follow: one more item in the day
 * that gains a photo, and one day fewer when a day's only photo goes.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaChangesTest {
    private final GalleryApp mApp = (GalleryApp) RuntimeEnvironment.getApplication();
    private final Context mContext = mApp.getAndroidContext();
    private File mDir;

    @Before
    public void photosOnThreeDays() throws Exception {
        mDir = TestMedia.threeDays(mContext);
    }

    @Test
    public void addingAndDeletingFilesChangesTheSetsThatHoldThem() throws Exception {
        DaysTimerShaft days = (DaysTimerShaft) mApp.getDataManager().getMediaSet("/local/days");
        // TestMedia.load returns the set's data version, kept here to compare after each change.
        long version = TestMedia.load(days);
        DayTimerShaft december = (DayTimerShaft) days.getSubMediaSet(0);
        // December is the newest day. Its own reload version is tracked separately from the
        // parent's.
        long dayVersion = december.reload();

        // e.jpg lands one minute after noon on 5 Dec, so it joins December, taking the total from
        // 4 to 5 and the day from 2 to 3.
        MediaProvider.scan(mContext, TestMedia.jpeg(mDir, "e.jpg", 64, 48, TestMedia.noon(2026, 12, 5) + 60000L));
        long added = TestMedia.load(days);
        assertNotEquals(version, added);
        assertEquals(5, days.getMediaItemCount());
        assertNotEquals(dayVersion, december.reload());
        assertEquals(3, december.getMediaItemCount());

        // a.jpg is the only photo of its day, so deleting its row leaves 2 days instead of 3.
        mContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data LIKE '%a.jpg'", null);
        assertNotEquals(added, TestMedia.load(days));
        assertEquals(2, days.getSubMediaSetCount());
    }
}
