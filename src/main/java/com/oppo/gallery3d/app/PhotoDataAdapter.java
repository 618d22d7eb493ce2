package com.oppo.gallery3d.app;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;

import java.util.ArrayList;

// The model of the photo page over a media set: the current item of the set, which moveTo
// changes to a neighbour. Only the current item's images are loaded.
public class PhotoDataAdapter extends SinglePhotoDataAdapter {
    private static final String TAG = "PhotoDataAdapter";

    public interface RegionDecoderReadyListener {
        void onRegionDecoderReadyListener(RegionDecoder regionDecoder);
    }

    private final MediaSet mSource;
    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private Path mItemPath;
    private int mCurrentIndex;
    private RegionDecoderReadyListener mRegionDecoderReadyListener;

    // The item is found by its path, or else by its index in the set.
    public PhotoDataAdapter(GalleryActivity activity, MediaSet source, Path itemPath, int indexHint) {
        super(activity, null);
        mSource = source;
        mItemPath = itemPath;
        mCurrentIndex = indexHint;
    }

    public void setRegionDecoderReadyListener(RegionDecoderReadyListener listener) {
        mRegionDecoderReadyListener = listener;
    }

    @Override
    public void resume() {
        mSource.reload();
        mItems = mSource.getMediaItem(0, mSource.getMediaItemCount());
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getPath() == mItemPath) mCurrentIndex = i;
        }
        mCurrentIndex = Utils.clamp(mCurrentIndex, 0, Math.max(0, mItems.size() - 1));
        MediaItem item = getMediaItem(0);
        if (item != getMediaItem()) {
            setMediaItem(item);
        }
        super.resume();
    }

    @Override
    public void setRegionDecoder(RegionDecoder decoder) {
        super.setRegionDecoder(decoder);
        if (mRegionDecoderReadyListener != null) {
            mRegionDecoderReadyListener.onRegionDecoderReadyListener(decoder);
        }
    }

    // Makes the item at index the current one; false if there is none.
    public boolean moveTo(int index) {
        if (index < 0 || index >= mItems.size() || index == mCurrentIndex) return false;
        mCurrentIndex = index;
        mItemPath = mItems.get(index).getPath();
        setMediaItem(mItems.get(index));
        return true;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    // The item offset places from the current one, or null.
    public MediaItem getMediaItem(int offset) {
        int index = mCurrentIndex + offset;
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    // The full-image decoder of the current item (offset 0), the only one opened; else null.
    public RegionDecoder getRegionDecoder(int offset) {
        return offset == 0 ? mRegionDecoder : null;
    }
}
