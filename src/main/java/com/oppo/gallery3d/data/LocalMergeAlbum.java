/*
 * Merges the sources the way a k-way merge sort does. getMediaItem resumes from the last merge
 * position, fetches from each source only as many items as may still be picked, and repeatedly
 * takes the smallest head. reload() reloads every source and restarts the merge when any of them
 * changed. Dirty notices from the sources are passed on as this album's own.
 */
package com.oppo.gallery3d.data;

import java.util.ArrayList;
import java.util.Comparator;

// Several albums shown as one, their items merged in the comparator's order (each source must
// already be sorted that way), e.g. the images and the videos of one folder.
public class LocalMergeAlbum extends MediaSet implements ContentListener {
    private static final String TAG = "LocalMergeAlbum";

    private final Comparator<MediaItem> mComparator;
    private final MediaSet[] mSources;

    // Where the last merge stopped: its merged position and the position reached in each
    // source. A page that starts there (the usual case of paging forward) needs no re-merge.
    private int mMergedPosition;
    private int[] mSourcePositions;

    public LocalMergeAlbum(Path path, Comparator<MediaItem> comparator, MediaSet[] mediaSets,
            int bucketId) {
        super(path, nextVersionNumber());
        mComparator = comparator;
        mSources = mediaSets;
        mSourcePositions = new int[mediaSets.length];
        for (MediaSet set : mSources) {
            set.addContentListener(this);
        }
    }

    @Override
    public synchronized ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Going back means re-merging from the start, because positions before the last merge are
        // not remembered.
        if (start < mMergedPosition) {
            mMergedPosition = 0;
            mSourcePositions = new int[mSources.length];
        }
        int end = start + count;
        int n = mSources.length;
        ArrayList<ArrayList<MediaItem>> heads = new ArrayList<ArrayList<MediaItem>>(n);
        for (int i = 0; i < n; i++) {
            // At most end - mMergedPosition picks remain, so no source can need more items than
            // that; for example, from position 0 with start 10 and count 5, each source fetches 15
            // items and the first 10 picks are skipped.
            heads.add(mSources[i].getMediaItem(mSourcePositions[i], end - mMergedPosition));
        }
        int[] next = new int[n];
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        while (mMergedPosition < end) {
            int pick = -1;
            // Only a strictly smaller item replaces the current pick, so on equal items the
            // lower-indexed source goes first.
            for (int i = 0; i < n; i++) {
                if (next[i] < heads.get(i).size() && (pick == -1 || mComparator.compare(
                        heads.get(i).get(next[i]), heads.get(pick).get(next[pick])) < 0)) {
                    pick = i;
                }
            }
            // Every head is exhausted, so the result holds fewer than count items.
            if (pick == -1) break;
            if (mMergedPosition >= start) result.add(heads.get(pick).get(next[pick]));
            next[pick]++;
            mSourcePositions[pick]++;
            mMergedPosition++;
        }
        return result;
    }

    @Override
    public int getMediaItemCount() {
        int count = 0;
        for (MediaSet set : mSources) {
            count += set.getMediaItemCount();
        }
        return count;
    }

    @Override
    public String getName() {
        return mSources.length == 0 ? "" : mSources[0].getName();
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    @Override
    public synchronized long reload() {
        boolean changed = false;
        for (MediaSet set : mSources) {
            // Every source is reloaded, not just those up to the first change; any source whose
            // version is newer than ours marks the merge as stale.
            if (set.reload() > mDataVersion) changed = true;
        }
        if (changed) {
            mDataVersion = nextVersionNumber();
            mMergedPosition = 0;
            mSourcePositions = new int[mSources.length];
        }
        return mDataVersion;
    }

    @Override
    public void onContentDirty() {
        notifyContentChanged();
    }
}
