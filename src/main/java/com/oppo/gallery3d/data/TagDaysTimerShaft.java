/*
 * Groups all media carrying a tag bitmask into per-day child sets and a month index over them. A
 * background job scans matching rows by datetaken, descending, to collect distinct day starts. It
 * creates or reuses a TagDayTimerShaft for each day and records each month's start with the index
 * of its first day. reload starts that job when the ChangeNotifier reports a change; onFutureDone
 * keeps the newest result and posts a change notice on the main thread, and the following reload
 * swaps the result into the child list. The set also pages and counts its tagged items directly,
 * keeping only images as items.
 */
package com.oppo.gallery3d.data;

import android.util.Log;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;

public class TagDaysTimerShaft extends MediaSet implements FutureListener<ArrayList<TagDayTimerShaft>> {

    private static final String TAG = "TagDaysTimerShaft";

    private static final String BUCKET_ORDER_BY = "datetaken DESC";
    private static final int INVALID_COUNT = -1;
    public static final Uri mBaseUri = MediaStore.Files.getContentUri("external");
    public static final String SET_PATH_STRING = "/local/tags";
    public static final Path SET_PATH = Path.fromString(SET_PATH_STRING);
    private static final Uri[] mWatchUris = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
    /**
     * datetaken is read first; date_modified, in seconds, is the fallback when datetaken is not
     * positive.
     */
    private static final String[] PROJECTION_BUCKET = {
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.DATE_MODIFIED, };
    private static final String[] COUNT_PROJECTION = { "count(*)" };
    /**
     * Whole-set count; -1 means unknown, and every reload resets it so the next getMediaItemCount
     * queries again.
     */
    private int mCachedCount = INVALID_COUNT;

    private static final long ONE_HOUR = 3600 * 1000L;
    private ArrayList<TagDayTimerShaft> mAlbums = new ArrayList<TagDayTimerShaft>();
    /**
     * Month starts, newest first; mMonthsPosition holds, at the same index, the position in the
     * day list of that month's first day.
     */
    private ArrayList<Long> mMonths = new ArrayList<Long>();
    private ArrayList<Integer> mMonthsPosition = new ArrayList<Integer>();

    private final GalleryApp mApplication;
    private final Handler mHandler;
    private final ContentResolver mResolver;
    private long mStartTime;
    private final ChangeNotifier mNotifierImage;
    private boolean mIsLoading;
    private String mBucketName;
    /**
     * Result of the latest finished background load, held until the next reload swaps it into
     * mAlbums.
     */
    private ArrayList<TagDayTimerShaft> mLoadBuffer;
    private Future<ArrayList<TagDayTimerShaft>> mLoadTask;

    private final String mWhereClause;
    private final String mOrderClause;
    private final Path mImageItemPath;
    private final String[] mProjection;
    private long mTagFlag;

    /**
     * The path is /local/tags/<tagFlag>; the start time stays 0, so the name comes from time 0 and
     * not from any media.
     */
    public TagDaysTimerShaft(GalleryApp application, long tagFlag) {
        super(SET_PATH.getChild(tagFlag), nextVersionNumber());
        mApplication = application;
        mHandler = new Handler(application.getMainLooper());
        mResolver = application.getContentResolver();
        mStartTime = 0;
        mNotifierImage = new ChangeNotifier(this, mWatchUris, application);
        mBucketName = makeBucketName();
        mWhereClause = MixAlbum.getWhereClauseTag(mApplication, true, false)
                + "AND (tagflags&" + tagFlag + "=" + tagFlag + ")";
        mOrderClause = "datetaken DESC, _id DESC";
        mImageItemPath = LocalImage.ITEM_PATH;
        mProjection = MixAlbum.PROJECTION;
        mTagFlag = tagFlag;
    }

    private String makeBucketName() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(mStartTime);
        return String.format("%d/%d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
    }

    public ArrayList<Long> getMonths() {
        return mMonths;
    }

    public Long getMonth(int i) {
        return mMonths.get(i);
    }

    public ArrayList<TagDayTimerShaft> getSubMediaSet() {
        return mAlbums;
    }

    @Override
    public MediaSet getSubMediaSet(int index) {
        if (index < 0 || index > mAlbums.size() - 1) {
            return null;
        }
        return mAlbums.get(index);
    }

    @Override
    public int getMediaItemCount() {
        int count = 0;
        if (mCachedCount != INVALID_COUNT) {
            count = mCachedCount;
        } else {
            Cursor cursor = mResolver.query(
                    mBaseUri, COUNT_PROJECTION, mWhereClause, null, null);
            if (cursor == null) {
                android.util.Log.w(TAG, "query fail");
            } else {
                try {
                    Utils.assertTrue(cursor.moveToNext());
                    count = cursor.getInt(0);
                    mCachedCount = count;
                } finally {
                    cursor.close();
                }
            }
        }
        return count;

    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        Debugger.e("TagDaysTimerShaft", "---------------------getMediaItem");
        final DataManager dataManager = mApplication.getDataManager();
        final Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count).build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();

        GalleryUtils.assertNotInRenderThread();
        Cursor cursor = mResolver.query(uri, mProjection, mWhereClause, null, mOrderClause);
        if (cursor == null) {
            android.util.Log.w(TAG, "query fail: " + uri);
        } else {
            try {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0); // _id must be in the first column
                    int mediaType = cursor.getInt(15); // media_type column
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        Path childPath = mImageItemPath.getChild(id);
                        MediaItem item = loadOrUpdateItem(childPath, cursor,
                                dataManager, mApplication, true);
                        list.add(item);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reuses the DataManager's object for path and refreshes it from the row; a new object is
     * built only when isImage is true.
     */
    private static MediaItem loadOrUpdateItem(
            Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app, boolean isImage) {
        LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
        if (item == null) {
            if (isImage) {
                item = new LocalImage(path, app, cursor, true);
            }
        } else {
            item.updateContentFromFile(cursor);
        }
        return item;
    }

    @Override
    public int getSubMediaSetCount() {
        return mAlbums.size();
    }

    @Override
    public String getName() {
        return mBucketName;
    }

    /**
     * Runs on the thread pool through AlbumsLoader: derives day starts, maps each to a cached or
     * new child set, and updates the month index as a side effect.
     */
    protected ArrayList<TagDayTimerShaft> loadSubMediaSets() {
        ArrayList<TagDayTimerShaft> albums = new ArrayList<TagDayTimerShaft>();
        ArrayList<Long> timerShaft = loadTimerShaft();

        DataManager dataManager = mApplication.getDataManager();
        for (Long time : timerShaft) {
            TagDayTimerShaft sAlbum = getLocalAlbum(dataManager, mPath, time);
            albums.add(sAlbum);
        }
        mMonths = loadMonthShaft(timerShaft);

        return albums;
    }

    /**
     * Rows arrive newest first; a row starts a new day only when its time is below the last
     * recorded day start, and it then records its own day start, so later rows from that day are
     * skipped and the list holds distinct day starts in descending order.
     */
    private ArrayList<Long> loadTimerShaft() {
        long lastTime = Long.MAX_VALUE;
        ArrayList<Long> timerShaft = new ArrayList<Long>();

        Uri uri = mBaseUri;
        ContentResolver cr = mApplication.getContentResolver();
        Cursor cursor = cr.query(uri, PROJECTION_BUCKET,
                mWhereClause, null, BUCKET_ORDER_BY);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long dateTaken = cursor.getLong(0);
                if (dateTaken <= 0) {
                    dateTaken = cursor.getLong(1) * 1000;
                }
                if (dateTaken < lastTime) {
                    lastTime = cleatHour(dateTaken);
                    timerShaft.add(lastTime);
                }
            }
            cursor.close();
        }
        return timerShaft;
    }

    /**
     * Same pattern one level up: three day starts where the first two share a month and the third
     * lies in an earlier month give two month starts and positions [0, 2].
     */
    private ArrayList<Long> loadMonthShaft(ArrayList<Long> daysShaft) {
        long lastTime = Long.MAX_VALUE;
        ArrayList<Long> monthShaft = new ArrayList<Long>();

        ArrayList<Integer> positions = new ArrayList<Integer>();
        int count = 0;
        for (Long time : daysShaft) {
            if (time < lastTime) {
                lastTime = cleatDay(time);
                monthShaft.add(lastTime);
                positions.add(count);
            }
            count++;
        }
        // Published under the object lock because getNearestPosition reads both lists under that
        // lock, and they must stay index-aligned.
        synchronized (this) {
            mMonthsPosition = positions;
            mMonths = monthShaft;
        }
        return monthShaft;
    }

    /**
     * Truncates to a whole hour since the epoch, then sets the local hour of day to 0; in a zone
     * with a whole-hour offset, 10:35:20 becomes 10:00:00, then 00:00:00 of the same local day.
     */
    public static long cleatHour(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time / ONE_HOUR * ONE_HOUR);
        date.set(Calendar.HOUR_OF_DAY, 0);
        return date.getTimeInMillis();
    }

    /**
     * Moves to day 1, hour 0 of the same month; minutes and seconds are left as given.
     */
    private long cleatDay(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 0);
        return date.getTimeInMillis();
    }

    private String logCalendar(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(time);
        builder.append(" = ");
        builder.append(date.get(Calendar.YEAR));
        builder.append("/");
        builder.append(date.get(Calendar.MONTH) + 1);
        builder.append("/");
        builder.append(date.get(Calendar.DAY_OF_MONTH));
        builder.append(" ");
        builder.append(date.get(Calendar.HOUR_OF_DAY));
        builder.append(":");
        builder.append(date.get(Calendar.MINUTE));
        builder.append(":");
        builder.append(date.get(Calendar.SECOND));
        builder.append(")");

        return builder.toString();
    }

    /**
     * Only an exact month start matches; any other time, even one inside a known month, returns
     * -1. The result is an index into the day list.
     */
    public synchronized int getNearestPosition(long time) {
        if (mMonths.contains(time)) {
            return mMonthsPosition.get(mMonths.indexOf(time));
        } else {
            return -1;
        }
    }

    /**
     * The child path is /local/tag/<dayStart>/<tagFlag>; a set already registered under it in the
     * DataManager is reused, otherwise a new one starts its window at the day start.
     */
    private TagDayTimerShaft getLocalAlbum(DataManager manager,
            Path parent, Long id) {
        Path path = Path.fromString("/local/tag/" + id + "/" + mTagFlag);
        MediaObject object = manager.peekMediaObject(path);
        TagDayTimerShaft album;
        if (object != null) {
            album = (TagDayTimerShaft) object;
        } else {
            album = new TagDayTimerShaft(mApplication,
                    path, id, mTagFlag);
        }
        return album;
    }

    public void resume() {
    }

    @Override
    public synchronized boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public synchronized long reload() {
        if (mNotifierImage != null && mNotifierImage.isDirty()) {
            if (mLoadTask != null)
                mLoadTask.cancel();
            mIsLoading = true;
            mLoadTask = mApplication.getThreadPool().submit(new AlbumsLoader(), this);
        }

        if (mLoadBuffer != null) {
            mAlbums = mLoadBuffer;
            mLoadBuffer = null;
            for (TagDayTimerShaft album : mAlbums) {
                album.reload();
            }
            mDataVersion = nextVersionNumber();
        }

        mCachedCount = INVALID_COUNT;

        return mDataVersion;
    }

    private class AlbumsLoader implements ThreadPool.Job<ArrayList<TagDayTimerShaft>> {
        @Override
        public ArrayList<TagDayTimerShaft> run(ThreadPool.JobContext jc) {
            return loadSubMediaSets();
        }
    }

    @Override
    public synchronized void onFutureDone(Future<ArrayList<TagDayTimerShaft>> future) {
        if (mLoadTask != future)
            return; // ignore, wait for the latest task
        mLoadBuffer = future.get();
        mIsLoading = false;
        if (mLoadBuffer == null)
            mLoadBuffer = new ArrayList<TagDayTimerShaft>();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyContentChanged();
            }
        });

    }

    void fakeChange() {
        mNotifierImage.fakeChange();
    }

}
