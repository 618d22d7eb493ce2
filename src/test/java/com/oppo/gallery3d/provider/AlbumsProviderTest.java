/*
 * Drives AlbumsProvider through the application's ContentResolver under Robolectric. One test
 * checks the seeded tag rows and the tag flag value, with its add and delete updates. One runs
 * insert, query, update and delete on several table URIs, including a limit query parameter. One
 * checks that album member rows are reached by their own row URI. Every result is read back
 * through column, which turns one column of all matching rows into a comma-joined string, so each
 * assertion compares a single string.
 */
package com.oppo.gallery3d.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumsProviderTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Asks for just the one column, sorted by _id so the joined order is the insertion order; no
     * matching rows gives "".
     */
    private String column(Uri uri, String column, String where) {
        Cursor cursor = mResolver.query(uri, new String[] {column}, where, null, "_id");
        try {
            StringBuilder values = new StringBuilder();
            while (cursor.moveToNext()) {
                // The separator goes in only once a value is already there, so the values 8 and 9
                // give "8,9" with no leading comma.
                values.append(values.length() == 0 ? "" : ",").append(cursor.getString(0));
            }
            return values.toString();
        } finally {
            // Closing in finally keeps the cursor from staying open when getString throws.
            cursor.close();
        }
    }

    /**
     * Every value is stored as its String form, so the number 64 reaches the provider as the text
     * "64".
     */
    private ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(key, String.valueOf(value));
        return values;
    }

    @Test
    public void createdWithTheDefaultTagsAndTheirFlags() {
        assertEquals("Food,Travel,Love,Friends,Family", column(AlbumsProvider.TAGS_URI, "tag_name", null));
        assertEquals("31", column(AlbumsProvider.TAGS_FLAG_URI, "value", null));
        mResolver.update(AlbumsProvider.TAGS_FLAG_URI, values("add", 64), null, null);
        mResolver.update(AlbumsProvider.TAGS_FLAG_URI, values("delete", 2), null, null);
        // The seeded flag 31 with 64 added and 2 removed gives 31 + 64 - 2 = 93, the same as 31 |
        // 64 with bit 2 cleared.
        assertEquals("93", column(AlbumsProvider.TAGS_FLAG_URI, "value", null));
    }

    @Test
    public void insertQueryUpdateDeleteOnTheTables() {
        ContentValues dir = values("bucket_id", "123");
        dir.put("data", "/sdcard/Secret");
        dir.put("is_force", 0);
        // The returned row URI addresses only the new row, so column on it reads that row alone.
        Uri row = mResolver.insert(AlbumsProvider.HIDE_DIRS_URI, dir);
        assertEquals("/sdcard/Secret", column(row, "data", null));
        mResolver.update(row, values("data", "/sdcard/Other"), null, null);
        assertEquals("/sdcard/Other", column(AlbumsProvider.HIDE_DIRS_URI, "data", "bucket_id='123'"));
        // delete returns the number of rows it removed, so the count proves exactly the one
        // directory matched.
        assertEquals(1, mResolver.delete(AlbumsProvider.HIDE_DIRS_URI, "bucket_id='123'", null));
        // An empty table makes column return "", which proves the delete left no rows.
        assertEquals("", column(AlbumsProvider.HIDE_DIRS_URI, "data", null));

        ContentValues comment = values("comment", "Beach day");
        comment.put("time", 1000L);
        mResolver.insert(AlbumsProvider.COMMENT_URI, comment);
        assertEquals("Beach day", column(AlbumsProvider.COMMENT_URI, "comment", "time=1000"));

        for (int id = 7; id <= 9; id++) {
            mResolver.insert(AlbumsProvider.LOCKED_PIC__URI, values("media_id", id));
        }
        // "1,2" is an offset of 1 and a count of 2, as in SQLite's LIMIT 1,2. Over media ids 7, 8
        // and 9 in _id order, that skips 7 and keeps 8 and 9.
        Uri limited = AlbumsProvider.LOCKED_PIC__URI.buildUpon().appendQueryParameter("limit", "1,2").build();
        assertEquals("8,9", column(limited, "media_id", null));
        mResolver.insert(AlbumsProvider.AUTO_UPLOAD_URI, values("autoupload", 1));
        assertEquals("1", column(AlbumsProvider.AUTO_UPLOAD_URI, "autoupload", null));
    }

    @Test
    public void albumMemberIsUpdatedAndDeletedByItsOwnId() {
        Uri album = mResolver.insert(AlbumsProvider.ALBUMS_URI, values("name", "Trip"));
        // The members URI is the album's own row URI with "members" appended, so it is scoped to
        // that album.
        Uri members = album.buildUpon().appendPath("members").build();
        Uri first = mResolver.insert(members, values("photo_id", 11));
        mResolver.insert(members, values("photo_id", 12));
        // The update goes through first's URI, so only that row changes from 11 to 21. The _id
        // order still puts it ahead of 12.
        mResolver.update(first, values("photo_id", 21), null, null);
        assertEquals("21,12", column(members, "photo_id", null));
        // Deleting by the member's URI removes one row, leaving only 12.
        assertEquals(1, mResolver.delete(first, null, null));
        assertEquals("12", column(members, "photo_id", null));
    }
}
