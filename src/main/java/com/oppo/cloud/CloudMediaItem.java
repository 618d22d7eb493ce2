package com.oppo.cloud;

import com.nearme.cs.CloudServiceResponse;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;

// A picture in the cloud. The fields mirror its entry in the server's listing: filePath is the
// remote path "/apps/NearMe网盘/<album>/<file name>".
public abstract class CloudMediaItem extends MediaItem {
    public String filePath;
    public String caption;
    public String mimeType;
    public long dateTakenInMs;
    public long dateModifiedInSec;

    public CloudMediaItem(Path path, long version) {
        super(path, version);
    }

    // Returns true when a field changed.
    protected abstract boolean updateFileInfo(CloudServiceResponse.CSFileInfo fileInfo);

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }
}
