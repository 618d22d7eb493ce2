/*
 * Checks that Blacklist.initializeBlacklist writes forced hidden-folder rows for Android/data and
 * LOST.DIR under the storage root, and records version 1 in the default shared preferences. A
 * second call must not bring back a row deleted after the first.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.provider.AlbumsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Lists the is_force = 1 rows in insertion (_id) order, each followed by ';'. It also asserts
     * that every bucket_id equals the hashCode of the lower-cased path.
     */
    private String forcedDirs() {
        Cursor cursor = mContext.getContentResolver().query(AlbumsProvider.HIDE_DIRS_URI,
                new String[] {"data", "bucket_id"}, "is_force = 1", null, "_id");
        StringBuilder dirs = new StringBuilder();
        try {
            while (cursor.moveToNext()) {
                assertEquals(cursor.getString(0).toLowerCase().hashCode(), cursor.getInt(1));
                dirs.append(cursor.getString(0)).append(';');
            }
        } finally {
            cursor.close();
        }
        return dirs.toString();
    }

    @Test
    public void processStartWritesTheFallbackListOncePerVersion() {
        String root = TestMedia.storage(mContext);
        Blacklist.initializeBlacklist((GalleryApp) mContext);
        assertEquals(root + "/Android/data;" + root + "/LOST.DIR;", forcedDirs());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("blacklist_version", 0));

        // Removes the LOST.DIR row so the second call can show whether the list is written again.
        // With the stored version already 1, it is not.
        mContext.getContentResolver().delete(AlbumsProvider.HIDE_DIRS_URI, "data LIKE '%LOST.DIR'", null);
        Blacklist.initializeBlacklist((GalleryApp) mContext);
        assertEquals(root + "/Android/data;", forcedDirs());
    }
}
