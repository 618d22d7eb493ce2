/*
 * Builds an album of the files in the same folder as one local item, ordered by a SortHelper
 * order. getFiles() loads lazily: it fetches the item through the DataManager, queries the
 * matching files of its bucket from the Files table, wraps each in a FileWrapper, sorts them by
 * mOrder and reads the folder name. The list stays until reload() sees a change in the image or
 * video store, which drops it and takes a new version, so the next read builds it again.
 */
package com.oppo.gallery3d.data;

import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.oppo.comparator.FileWrapper;
import com.oppo.comparator.SortHelper;
import com.oppo.gallery3d.app.GalleryApp;

import java.util.ArrayList;

// The media files beside one item, as a file manager that opened the item shows them: the
// images and/or videos of the item's folder in the file manager's order (a SortHelper order).
public class TmpMediaSet extends MediaSet {
    private static final String TAG = "TmpMediaSet";

    // The bits of the "mediaTypes" that LocalSource reads; neither bit means both kinds.
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 4;

    private final GalleryApp mApplication;
    private final ChangeNotifier mNotifier;
    private final int mOrder;
    private final int mType;
    /**
     * The item the set was opened from; its bucket id chooses the folder.
     */
    private final Path mItemPath;
    private ArrayList<FileWrapper> mFiles;
    private String mName;

    public TmpMediaSet(GalleryApp application, Path path, int order, int type, Path itemPath) {
        super(path, nextVersionNumber());
        mApplication = application;
        mOrder = order;
        mType = type;
        mItemPath = itemPath;
        mNotifier = new ChangeNotifier(this, new Uri[] {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}, application);
    }

    /**
     * Synchronized like reload(), so a reload cannot clear mFiles while it is being built. The
     * object at mItemPath must be a LocalMediaItem, since the result is cast to one.
     */
    private synchronized ArrayList<FileWrapper> getFiles() {
        if (mFiles == null) {
            LocalMediaItem item = (LocalMediaItem) mApplication.getDataManager()
                    .getMediaObject(mItemPath);
            String mediaTypes;
            // Only the two type bits are looked at: mType 1 gives "1" (images), 4 gives "3"
            // (videos), and 0 or 5 gives "1,3".
            if ((mType & (TYPE_IMAGE | TYPE_VIDEO)) == TYPE_IMAGE) {
                mediaTypes = String.valueOf(FileColumns.MEDIA_TYPE_IMAGE);
            } else if ((mType & (TYPE_IMAGE | TYPE_VIDEO)) == TYPE_VIDEO) {
                mediaTypes = String.valueOf(FileColumns.MEDIA_TYPE_VIDEO);
            } else {
                mediaTypes = FileColumns.MEDIA_TYPE_IMAGE + "," + FileColumns.MEDIA_TYPE_VIDEO;
            }
            // Start 0 and count Integer.MAX_VALUE fetch the whole folder, since sorting must see
            // every file before paging; the bucket id is passed as a bound argument.
            ArrayList<MediaItem> items = LocalAlbum.queryItems(mApplication,
                    LocalAlbum.FILES_URI, "bucket_id = ? AND media_type IN (" + mediaTypes + ")",
                    new String[] {String.valueOf(item.getBucketId())}, 0, Integer.MAX_VALUE);
            ArrayList<FileWrapper> files = new ArrayList<FileWrapper>();
            for (MediaItem media : items) {
                files.add(new FileWrapper(((LocalMediaItem) media).id, media.getFilePath(),
                        media));
            }
            // Sorted once per load, so getMediaItem pages through the list by index.
            SortHelper.sortFiles(files, mOrder);
            mName = LocalAlbumSet.getBucketName(mApplication.getContentResolver(),
                    item.getBucketId());
            // Assigned last, so mFiles is non-null only once both the list and mName are complete.
            mFiles = files;
        }
        return mFiles;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<FileWrapper> files = getFiles();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        // Bounds clamp to the list: start 10 and count 20 on 25 files return items 10 to 24, and a
        // start past the end returns an empty list.
        for (int i = start; i < files.size() && i < start + count; i++) {
            list.add(files.get(i).mMediaItem);
        }
        return list;
    }

    @Override
    public int getMediaItemCount() {
        return getFiles().size();
    }

    // The name of the item's folder.
    @Override
    public String getName() {
        // Called for its side effect: mName is set only while the file list is loaded.
        getFiles();
        return mName;
    }

    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            // The next read queries and sorts again, and refreshes the folder name with it.
            mFiles = null;
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }
}
