/*
 * Presents every local image and video matching MixAlbum's where clause as a single set, grouped
 * into one DayTimerShaft child per calendar day plus a month index over those days. reload()
 * starts an AlbumsLoader on the thread pool when the change notifier reports the store dirty; the
 * job queries the distinct days, builds the children and parks month data in the mLoad* fields.
 * onFutureDone() stores the children in mLoadBuffer and posts notifyContentChanged() to the main
 * thread, and the next reload() swaps all buffers into the live lists. Shared fields are guarded
 * by this object's monitor.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;

public class DaysTimerShaft extends MediaSet implements FutureListener<ArrayList<DayTimerShaft>> {

    private static final String TAG = "DaysTimerShaft";

    public static final Path SET_PATH = Path.fromString("/local/days");
    /**
     * Fixed at construction from mStartTime, which is 0 there.
     */
    private String mBucketName;

    private static final int INVALID_COUNT = -1;

    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private final GalleryApp mApplication;
    private final String mWhereClause;
    private final String mOrderClause;
    private final String[] mProjection;
    private final Path mImageItemPath;
    private final Path mVideoItemPath;
    private final ChangeNotifier mNotifierImage;
    private final Handler mHandler;
    private final ContentResolver mResolver;
    /**
     * Only read by makeBucketName; nothing here changes it after the constructor.
     */
    private long mStartTime;

    /**
     * The most recently submitted load; results from any other future are ignored in onFutureDone.
     */
    private Future<ArrayList<DayTimerShaft>> mLoadTask;
    private ArrayList<DayTimerShaft> mAlbums = new ArrayList<DayTimerShaft>();
    private ArrayList<Long> mMonths = new ArrayList<Long>();
    /**
     * Parallel to mMonths: entry k is the index in mAlbums of the first day of month mMonths[k].
     */
    private ArrayList<Integer> mMonthsPosition = new ArrayList<Integer>();

    /**
     * Filled on the pool's callback and consumed by reload(); non-null means a finished load waits
     * to be published.
     */
    private ArrayList<DayTimerShaft> mLoadBuffer;
    private ArrayList<Long> mLoadMonths;
    private ArrayList<Integer> mLoadMonthsPosition;
    private boolean mIsLoading;
    /**
     * Row count from the last count query; reset to INVALID_COUNT when reload() sees a change.
     */
    private int mCachedCount = INVALID_COUNT;

    /**
     * Changes to either of these URIs mark mNotifierImage dirty, which triggers the next load.
     */
    private static final Uri[] mWatchUris = new Uri[] {
            Images.Media.EXTERNAL_CONTENT_URI,
            Video.Media.EXTERNAL_CONTENT_URI
    };

    private static final String BUCKET_ORDER_BY = "datetaken DESC";
    private static final String[] PROJECTION_BUCKET = new String[] {
            ImageColumns.DATE_TAKEN,
            ImageColumns.DATE_MODIFIED
    };

    private static final String[] COUNT_PROJECTION = {"count(*)"};
    public static final Uri mBaseUri = MediaStore.Files.getContentUri("external");
    /**
     * Shared calendar used by makeBucketName and logCalendar; each call resets its time before
     * reading fields.
     */
    private static final Calendar DATE = Calendar.getInstance();

    public DaysTimerShaft(GalleryApp application) {
        super(SET_PATH, nextVersionNumber());
        mApplication = application;
        mHandler = new Handler(application.getMainLooper());
        mResolver = application.getContentResolver();
        mStartTime = 0;
        mNotifierImage = new ChangeNotifier(this, mWatchUris, application);
        mBucketName = makeBucketName();
        mWhereClause = MixAlbum.getWhereClause(mApplication, false);
        mOrderClause = ImageColumns.DATE_TAKEN + " DESC"
                + ", " + ImageColumns._ID + " DESC";
        mImageItemPath = LocalImage.ITEM_PATH;
        mVideoItemPath = LocalVideo.ITEM_PATH;
        mProjection = MixAlbum.PROJECTION;
    }

    /**
     * Formats the year and 1-based month of mStartTime in the default time zone, e.g. a March
     * timestamp gives "2021/3"; with mStartTime 0 the name is the epoch's year and month.
     */
    private String makeBucketName() {
        Calendar date = DATE;
        date.setTimeInMillis(mStartTime);
        return String.format("%d/%d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
    }

    public ArrayList<Long> getMonths() {
        return mMonths;
    }

    public synchronized Long getMonth(int position) {
        return mMonths.get(position);
    }

    public ArrayList<DayTimerShaft> getSubMediaSet() {
        return mAlbums;
    }

    @Override
    public MediaSet getSubMediaSet(int position) {
        // Any out-of-range index, including any index when the list is empty, yields null instead
        // of throwing.
        return (position < 0 || position > mAlbums.size() - 1 || mAlbums.size() == 0)
                ? null : mAlbums.get(position);
    }

    @Override
    public int getMediaItemCount() {
        // A null cursor returns 0 without caching, so the query is retried on the next call.
        if (mCachedCount == INVALID_COUNT) {
            Cursor cursor = mResolver.query(mBaseUri, COUNT_PROJECTION, mWhereClause, null, null);
            if (cursor == null) {
                Log.w(TAG, "query fail");
                return 0;
            }
            try {
                Utils.assertTrue(cursor.moveToNext());
                mCachedCount = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        return mCachedCount;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        DataManager dm = mApplication.getDataManager();
        // The provider reads the "limit" parameter as "offset,count", e.g. start 20 and count 10
        // gives "20,10".
        Uri uri = mBaseUri.buildUpon().appendQueryParameter("limit",
                start + "," + count).build();

        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        GalleryUtils.assertNotInRenderThread();
        Cursor cursor = mResolver.query(uri,
                mProjection, mWhereClause, null, mOrderClause);

        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return list;
        }

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                Path childPath = null;
                MediaItem item = null;
                boolean isImage;
                // Column 15 of MixAlbum.PROJECTION holds the media type; rows of any other type
                // are skipped, so the list can be shorter than count.
                int type = cursor.getInt(15);
                if (type == FileColumns.MEDIA_TYPE_IMAGE) {
                    isImage = true;
                    childPath = mImageItemPath.getChild(id);
                } else if (type == FileColumns.MEDIA_TYPE_VIDEO) {
                    isImage = false;
                    childPath = mVideoItemPath.getChild(id);
                } else {
                    continue;
                }
                item = loadOrUpdateItem(childPath, cursor, dm, mApplication, isImage);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reuses the item already registered for this path and refreshes it from the current row;
     * otherwise a new LocalImage or LocalVideo is built from the row.
     */
    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app, boolean isImage) {
        LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
        if (item == null) {
            if (isImage) {
                item = new LocalImage(path, app, cursor, true);
            } else {
                item = new LocalVideo(path, app, cursor, true);
            }
        } else {
            item.updateContentFromFile(cursor);
        }
        return item;
    }

    /**
     * Takes a month start as produced by cleatDay and returns the index of that month's first day
     * in mAlbums, or -1 when the month is not in the index.
     */
    public synchronized int getNearestPosition(long timestamp) {
        if (mMonths.contains(timestamp)) {
            return mMonthsPosition.get(mMonths.indexOf(timestamp));
        } else {
            return INVALID_COUNT;
        }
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
     * Runs on a pool thread: builds one child per distinct day, newest first, then records the
     * month index for reload() to publish.
     */
    protected ArrayList<DayTimerShaft> loadSubMediaSets(ThreadPool.JobContext jc) {
        ArrayList<Long> daysShaft = loadTimerShaft();
        ArrayList<DayTimerShaft> arrayList = new ArrayList<DayTimerShaft>();
        DataManager dataManager = mApplication.getDataManager();
        for (Long day : daysShaft) {
            DayTimerShaft album = getLocalAlbum(dataManager, mPath, day);
            arrayList.add(album);

        }
        loadMonthShaft(daysShaft, jc);
        return arrayList;
    }

    private ArrayList<Long> loadTimerShaft() {
        ArrayList<Long> timerShaft = new ArrayList<Long>();

        Uri uri = mBaseUri;
        ContentResolver cr = mApplication.getContentResolver();

        uri = uri.buildUpon().appendQueryParameter(
                "invalid", "0").build();

        Cursor cursor = cr.query(uri, PROJECTION_BUCKET, mWhereClause, null, BUCKET_ORDER_BY);
        if (cursor != null) {
            // Tracks the start of the last day added; rows come newest first, so a time earlier
            // than it belongs to an earlier day.
            long lastTime = Long.MAX_VALUE;
            while (cursor.moveToNext()) {
                long time = cursor.getLong(0);
                // Rows without a taken date fall back to the modified date, which is stored in
                // seconds and so is scaled to milliseconds.
                if (time <= 0) {
                    time = cursor.getLong(1) * 1000;
                }
                // Example: 15:00 and 09:00 on the 5th, then 20:00 on the 4th; the first adds
                // midnight of the 5th, 09:00 is not earlier, 20:00 on the 4th is and adds midnight
                // of the 4th.
                if (time < lastTime) {
                    lastTime = cleatHour(time);
                    timerShaft.add(lastTime);
                }
            }
            cursor.close();
        }
        return timerShaft;
    }

    private ArrayList<Long> loadMonthShaft(ArrayList<Long> daysShaft, ThreadPool.JobContext jc) {
        ArrayList<Long> monthShaft = new ArrayList<Long>();
        ArrayList<Integer> monthsPosition = new ArrayList<Integer>();
        int i = 0;
        long lastTime = Long.MAX_VALUE;
        for (Long day : daysShaft) {
            // Same descending scan as loadTimerShaft, one level up: a day earlier than the current
            // month's first day opens a new month, and i records its index in daysShaft.
            if (day < lastTime) {
                lastTime = cleatDay(day);
                monthShaft.add(lastTime);
                monthsPosition.add(i);
            }
            i++;
        }
        // A cancelled job leaves the pending month buffers untouched so only the current load can
        // publish them.
        synchronized (this) {
            if (jc.isCancelled()) return monthShaft;
            mLoadMonths = monthShaft;
            mLoadMonthsPosition = monthsPosition;
        }
        return monthShaft;
    }

    /**
     * Drops minutes, seconds and milliseconds by integer division on the hour, then sets the local
     * hour of day to 0, e.g. 10:37:12 on a given day becomes 00:00:00 of that day.
     */
    public static long cleatHour(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        long clearTime = (timeStamp / ONE_HOUR) * ONE_HOUR;
        calendar.setTimeInMillis(clearTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Moves a day start to the first of its month at hour 0; used as the key of the month index.
     */
    private long cleatDay(long timeStamp) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeStamp);
        date.set(Calendar.DATE, 1);
        date.set(Calendar.HOUR_OF_DAY, 0);

        return date.getTimeInMillis();
    }

    private String logCalendar(long timeStamp) {
        Calendar date = DATE;
        date.setTimeInMillis(timeStamp);
        return "(" + timeStamp + " = " + date.get(Calendar.YEAR)
                + "/" + (date.get(Calendar.MONTH) + 1)
                + "/" + date.get(Calendar.DATE)
                + " " + date.get(Calendar.HOUR_OF_DAY)
                + ":" + date.get(Calendar.MINUTE)
                + ":" + date.get(Calendar.SECOND)
                + ")";
    }

    /**
     * Each day child lives at "/local/day/<timestamp>"; an already registered object at that path
     * is reused so its loaded state survives a reload.
     */
    private DayTimerShaft getLocalAlbum(DataManager manager, Path parent, Long timerShaft) {
        Path path = Path.fromString("/local/day/" + timerShaft);
        MediaObject object = manager.peekMediaObject(path);
        if (object != null) {
            return (DayTimerShaft) object;
        } else {
            return new DayTimerShaft(mApplication, path, timerShaft);
        }
    }

    public void resume() {
    }

    @Override
    public synchronized boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public synchronized long reload() {
        if (mNotifierImage.isDirty()) {
            mCachedCount = INVALID_COUNT;
            if (mLoadTask != null) mLoadTask.cancel();
            mIsLoading = true;
            mLoadTask = mApplication.getThreadPool().submit(new AlbumsLoader(), this);
        }
        if (mLoadBuffer != null) {
            mAlbums = mLoadBuffer;
            mLoadBuffer = null;
            // Month buffers are set by loadMonthShaft before the future completes, so they are
            // swapped only together with a ready day list.
            if (mLoadMonths != null) {
                mMonths = mLoadMonths;
                mMonthsPosition = mLoadMonthsPosition;
                mLoadMonths = null;
                mLoadMonthsPosition = null;
            }
            for (MediaSet album : mAlbums) {
                album.reload();
            }
            // A new version tells observers the set changed; without a swap the old version is
            // returned.
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }

    // Callback from the thread pool; the future holds the loaded albums.
    @Override
    public synchronized void onFutureDone(Future<ArrayList<DayTimerShaft>> future) {
        if (mLoadTask != future) return; // ignore, wait for the latest task
        mLoadBuffer = future.get();
        mIsLoading = false;
        // A null result is replaced by an empty list so the next reload() still publishes and
        // clears the old albums.
        if (mLoadBuffer == null) mLoadBuffer = new ArrayList<DayTimerShaft>();
        // Listeners are notified on the main looper; they respond by calling reload(), which
        // performs the swap.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyContentChanged();
            }
        });
    }

    private class AlbumsLoader implements ThreadPool.Job<ArrayList<DayTimerShaft>> {
        @Override
        public ArrayList<DayTimerShaft> run(ThreadPool.JobContext jc) {
            return loadSubMediaSets(jc);
        }
    }

    void fakeChange() {
        mNotifierImage.fakeChange();
    }
}
