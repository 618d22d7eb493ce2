/*
 * Exercises the singleton that keeps a focus index per image, both in memory and in a table of the
 * albums provider. The tests resume the manager, set or discard indices, and then poll both the
 * manager and the provider with waitFor until the load or save has landed. stored reads a row back
 * and returns -1 when none exists, which stands for a deleted or never-saved index.
 */
package com.oppo.gallery3d.app;

import static com.nearme.cs.TestCloud.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.oppo.gallery3d.provider.AlbumsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UbiFocusDataManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private int stored(long id) {
        Cursor cursor = mContext.getContentResolver().query(AlbumsProvider.UBIFOCUS_URI,
                new String[] {"favorite_focus_index"}, "_id=" + id, null, null);
        try {
            // An empty cursor yields -1, so the tests can tell a missing row from any saved index.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    // The manager resumed, with the index set once its load lets it take one.
    private UbiFocusDataManager resumedWith(long id, int index) throws Exception {
        UbiFocusDataManager manager = UbiFocusDataManager.getInstance(mContext);
        manager.resume();
        // Each poll repeats the set until getImageIndex reads the value back.
        waitFor(() -> {
            manager.setUbiFocusImageIndex(id, index);
            return manager.getImageIndex(id) == index;
        });
        return manager;
    }

    @Test
    public void setReadBackAfterResumeAndDiscard() throws Exception {
        UbiFocusDataManager manager = resumedWith(42, 3);
        waitFor(() -> stored(42) == 3);
        assertEquals(3, stored(42));

        // A row is inserted straight into the provider while the manager is paused, so resume has
        // to load it from storage.
        manager.pause();
        ContentValues row = new ContentValues();
        row.put("_id", 7);
        row.put("favorite_focus_index", 5);
        mContext.getContentResolver().insert(AlbumsProvider.UBIFOCUS_URI, row);
        manager.resume();
        waitFor(() -> manager.getImageIndex(7) == 5);
        assertEquals(5, manager.getImageIndex(7));
        // The index set before the pause must survive the pause and resume.
        assertEquals(3, manager.getImageIndex(42));

        manager.discardUbiFocusImageIndex(42);
        // In memory the discard reads back as 0 at once, while the row leaves the provider only
        // later, hence the wait.
        assertEquals(0, manager.getImageIndex(42));
        waitFor(() -> stored(42) == -1);
        assertEquals(-1, stored(42));
        manager.pause();
    }

    @Test
    public void setsMadeWhileASaveRunsAreAllStored() throws Exception {
        UbiFocusDataManager manager = resumedWith(1, 1);
        // Twenty sets in a burst, for ids 10 to 29, each with an index equal to its id; waiting
        // for the last one and then checking every id shows that none were dropped.
        for (int id = 10; id < 30; id++) {
            manager.setUbiFocusImageIndex(id, id);
        }
        waitFor(() -> stored(29) == 29);
        for (int id = 10; id < 30; id++) {
            assertEquals(id, stored(id));
        }
        manager.pause();
    }
}
