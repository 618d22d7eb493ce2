/*
 * A File carrying an integer id and a MediaItem, so the File comparators can sort it with both
 * values attached.
 */
package com.oppo.comparator;

import com.oppo.gallery3d.data.MediaItem;

import java.io.File;

public class FileWrapper extends File {
    private static final long serialVersionUID = 4661351845274004571L;
    public final int mId;
    public final MediaItem mMediaItem;

    public FileWrapper(int id, String path, MediaItem item) {
        super(path);

        mId = id;
        mMediaItem = item;
    }
}
