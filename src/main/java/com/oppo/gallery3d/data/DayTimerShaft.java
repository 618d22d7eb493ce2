package com.oppo.gallery3d.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.provider.AlbumsProvider;

import java.util.ArrayList;
import java.util.Calendar;

// The photos and videos of one day of the timeline, "/local/day/<start of day in ms>", newest
// first: MixAlbum's items taken on or after the start and before the next day. An item without
// a date taken counts on the day it was last modified, as in DaysTimerShaft.
public class DayTimerShaft extends MediaSet {
    private static final String TAG = "DayTimerShaft";

    private static final int INVALID_COUNT = -1;
    private static final long ONE_DAY = 24 * 3600 * 1000L;
    private static final String TIME = "(CASE WHEN datetaken > 0 THEN datetaken"
            + " ELSE date_modified * 1000 END)";
    // The arguments come as text, which an expression would not turn into numbers.
    private static final String DAY_CLAUSE = " AND " + TIME + " >= CAST(? AS INTEGER) AND "
            + TIME + " < CAST(? AS INTEGER)";
    // Photos that have a location.
    private static final String GEOCODE_CLAUSE = " AND media_type = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " AND (latitude != 0 OR longitude != 0)";
    private static final Uri[] mWatchUris = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            AlbumsProvider.HIDE_DIRS_URI
    };

    private final GalleryApp mApplication;
    private final ChangeNotifier mNotifier;
    private final long mStartTime;
    private final String[] mWhereArgs;
    private String mWhereClause;
    private String mName;
    private String mComment;
    private int mCachedCount = INVALID_COUNT;

    public DayTimerShaft(GalleryApp application, Path path, long dayStart) {
        super(path, nextVersionNumber());
        mApplication = application;
        mStartTime = dayStart;
        mWhereArgs = new String[] {String.valueOf(dayStart), String.valueOf(dayStart + ONE_DAY)};
        mWhereClause = MixAlbum.getWhereClause(application, false) + DAY_CLAUSE;
        mNotifier = new ChangeNotifier(this, mWatchUris, application);
    }

    public long getStartTime() {
        return mStartTime;
    }

    // The day's comment as last set; CommentView reads and writes it in AlbumsProvider's
    // comment table under getStartTime().
    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return LocalAlbum.queryItems(mApplication, LocalAlbum.FILES_URI, mWhereClause,
                mWhereArgs, start, count);
    }

    // At most count of the day's photos that have a location, from position start.
    public ArrayList<LocalImage> getGeocodeItem(int start, int count) {
        ArrayList<LocalImage> list = new ArrayList<LocalImage>();
        for (MediaItem item : LocalAlbum.queryItems(mApplication, LocalAlbum.FILES_URI,
                mWhereClause + GEOCODE_CLAUSE, mWhereArgs, start, count)) {
            list.add((LocalImage) item);
        }
        return list;
    }

    public int getGeocodeItemCount() {
        return LocalAlbum.queryCount(mApplication, LocalAlbum.FILES_URI,
                mWhereClause + GEOCODE_CLAUSE, mWhereArgs);
    }

    @Override
    public int getMediaItemCount() {
        if (mCachedCount == INVALID_COUNT) {
            mCachedCount = LocalAlbum.queryCount(mApplication, LocalAlbum.FILES_URI,
                    mWhereClause, mWhereArgs);
        }
        return mCachedCount;
    }

    // The day as "year/month/day".
    @Override
    public String getName() {
        if (mName == null) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(mStartTime);
            mName = String.format("%d/%d/%d", date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
        }
        return mName;
    }

    @Override
    public long reload() {
        if (mNotifier.isDirty()) {
            mWhereClause = MixAlbum.getWhereClause(mApplication, false) + DAY_CLAUSE;
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }
}
