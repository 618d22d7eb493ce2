package com.oppo.cloud;

import com.nearme.cs.CloudServiceResponse.CSFileInfo;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The pictures of one cloud album, as the server listed them (newest first): "/cloud/image/<bucket>",
// where the bucket id is the hash of the album's remote folder "/apps/NearMe网盘/<album>". Its
// pictures are "/cloud/image/item/<bucket>/<file name>", the paths CloudService.copyCache fills the
// cloud thumbnail cache under. The album set makes a new album each time it loads the list.
public class CloudAlbum extends MediaSet {
    public static final Path PATH = Path.fromString("/cloud/image");

    private final GalleryApp mApplication;
    private final String mName;
    private final int mBucketId;
    private final List<CSFileInfo> mItemInfos;

    public CloudAlbum(GalleryApp application, String folder, List<CSFileInfo> itemInfos) {
        super(PATH.getChild(getBucketId(folder)), nextVersionNumber());
        mApplication = application;
        mName = CloudManager.cutHeader(folder);
        mBucketId = getBucketId(folder);
        mItemInfos = itemInfos;
    }

    public static int getBucketId(String folder) {
        return folder.toLowerCase(Locale.US).hashCode();
    }

    public List<CSFileInfo> getItemInfos() {
        return mItemInfos;
    }

    @Override
    public int getMediaItemCount() {
        return mItemInfos.size();
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        DataManager dataManager = mApplication.getDataManager();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        int end = Math.min(start + count, mItemInfos.size());
        for (int i = start; i < end; i++) {
            CSFileInfo info = mItemInfos.get(i);
            String fileName = info.path.substring(info.path.lastIndexOf('/') + 1);
            Path path = CloudImage.ITEM_PATH.getChild(mBucketId + "/" + fileName);
            synchronized (DataManager.LOCK) {
                CloudMediaItem item = (CloudMediaItem) dataManager.peekMediaObject(path);
                if (item == null) {
                    item = new CloudImage(path, info, mApplication);
                } else {
                    item.updateFileInfo(info);
                }
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }
}
