/*
 * Checks the day-grouped timeline at /local/days over the photos TestMedia.threeDays creates. The
 * expected layout is three days, four items, days newest first, and day sub-sets that the data
 * manager resolves back to an equal set. It also checks the list of month starts and the lookup of
 * the nearest position for a time.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DaysTimerShaftTest {
    private final GalleryApp mApp = (GalleryApp) RuntimeEnvironment.getApplication();
    private final Context mContext = mApp.getAndroidContext();
    private File mDir;

    @Before
    public void photosOnThreeDays() throws Exception {
        mDir = TestMedia.threeDays(mContext);
    }

    /**
     * Subtracts 12 h (12 × 3600000 ms) from a noon timestamp, giving the midnight that day paths
     * and start times use.
     */
    private static long midnight(long noon) {
        return noon - 12 * 3600000L;
    }

    @Test
    public void daysNewestFirstWithTheirItemsAndMonths() throws Exception {
        DaysTimerShaft days = (DaysTimerShaft) mApp.getDataManager().getMediaSet("/local/days");
        TestMedia.load(days);
        assertEquals(3, days.getSubMediaSetCount());
        assertEquals(4, days.getMediaItemCount());
        DayTimerShaft first = (DayTimerShaft) days.getSubMediaSet(0);
        // The newest day is 5 Dec, and its path is /local/day/ followed by that day's midnight in
        // ms.
        assertEquals("/local/day/" + midnight(TestMedia.noon(2026, 12, 5)), first.getPath().toString());
        assertEquals(first, mApp.getDataManager().getMediaSet(first.getPath()));
        ArrayList<MediaItem> items = first.getMediaItem(0, 10);
        assertEquals(2, items.size());
        // c.jpg is expected first among the newest day's two items.
        assertEquals("c.jpg", new File(items.get(0).getFilePath()).getName());
        assertEquals(midnight(TestMedia.noon(2026, 11, 20)),
                ((DayTimerShaft) days.getSubMediaSet(1)).getStartTime());

        // Months come newest first, each as the midnight of its first day: December, then
        // November.
        long november = midnight(TestMedia.noon(2026, 11, 1));
        assertEquals(Arrays.asList(midnight(TestMedia.noon(2026, 12, 1)), november), days.getMonths());
        // Expects November's start to map to position 1. Position 3 over all days is a.jpg, the
        // last of the four items.
        assertEquals(1, days.getNearestPosition(november));
        assertEquals("a.jpg", new File(days.getMediaItem(3, 1).get(0).getFilePath()).getName());
    }
}
