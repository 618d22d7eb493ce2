package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.database.Cursor;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.provider.AlbumsProvider;

public class LocalAlbumSet {
    public static boolean isHideDir(ContentResolver resolver, String bucketId) {
        Cursor cursor = resolver.query(AlbumsProvider.HIDE_DIRS_URI, new String[] {"_id"},
                "bucket_id = ?", new String[] {bucketId}, null);
        if (cursor == null) return false;
        try {
            return cursor.getCount() > 0;
        } finally {
            Utils.closeSilently(cursor);
        }
    }
}
