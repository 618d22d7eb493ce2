/*
 * Process-wide singleton that caches, per image id, a favorite focus index stored in the
 * AlbumsProvider UBIFOCUS table, and writes changes back. Database work runs as Callables queued
 * on one background ReloadTask. LoadDataBaseContent queries every row into mUbiFocusFavoriteMap
 * and posts MSG_LOAD_FINISH to a main-looper handler. SaveDataBaseContent turns the pending edits
 * in mUbiFocusDirtyMap into a single batch. setUbiFocusImageIndex and discardUbiFocusImageIndex
 * update the cache, record an insert, update or delete keyed by id, and queue a save. resume()
 * starts the worker and queues a save and then a load; pause() lets the worker drain its queue and
 * stop.
 */
package com.oppo.gallery3d.app;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.provider.AlbumsProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class UbiFocusDataManager {
    private static final int CMD_DELETE = 2;
    private static final int CMD_INSERT = 1;
    private static final int CMD_UPDATE = 0;
    public static final String COLUMN_FAVORITE_INDEX = "favorite_focus_index";
    public static final String COLUMN_ID = "_id";
    private static final int DATASTATUS_INITIALIZED = 2;
    private static final int DATASTATUS_INITIALIZING = 1;
    private static final int DATASTATUS_UNINITIALIZE = 0;
    private static final int MSG_LOAD_FINISH = 0;
    private static final int MSG_RUN_OBJECT = 1;
    private static final String TAG = "UbiFocusDataManager";
    private static UbiFocusDataManager me;
    /**
     * Gates the query. queryAllFavoriteInfo only queries while this is 0, and resume and pause
     * reset it to 0.
     */
    private int mDataStatus;
    private Handler mHandler;
    private LoadingListener mLoadingListener;
    private String[] mQueryProjection;
    private WeakReference<Context> mRefContext;
    private ContentResolver mResolver;
    private ReloadTask mReloadTask;
    /**
     * Maps an id to a (command, index) pair. A later edit to the same id overwrites the earlier
     * one, so only the last command per id is written. Setting and then discarding id 5 before a
     * save writes only the delete.
     */
    private LongSparseArray<Pair<Integer, Integer>> mUbiFocusDirtyMap;
    /**
     * Null until the first load finishes; until then getImageIndex answers 0 and
     * setUbiFocusImageIndex does nothing.
     */
    private LongSparseArray<Integer> mUbiFocusFavoriteMap;

    private class LoadDataBaseContent implements Callable<Void> {
        public LoadDataBaseContent() {
        }

        @Override
        public Void call() {
            // Does nothing once pause() has cleared mReloadTask.
            if (UbiFocusDataManager.this.mReloadTask != null) {
                LongSparseArray<Integer> nUbiFocusFavoriteMap = queryAllFavoriteInfo();
                // Null means no query was made because the status was not uninitialized, so the
                // cache is kept and the listener is not notified.
                if (nUbiFocusFavoriteMap != null) {
                    if (UbiFocusDataManager.this.mUbiFocusFavoriteMap == null) {
                        UbiFocusDataManager.this.mUbiFocusFavoriteMap = nUbiFocusFavoriteMap;
                    } else {
                        // Swaps in the new map while holding the old map's monitor.
                        synchronized (UbiFocusDataManager.this.mUbiFocusFavoriteMap) {
                            if (UbiFocusDataManager.this.mUbiFocusFavoriteMap != null) {
                                UbiFocusDataManager.this.mUbiFocusFavoriteMap = null;
                            }
                            UbiFocusDataManager.this.mUbiFocusFavoriteMap = nUbiFocusFavoriteMap;
                        }
                    }
                    UbiFocusDataManager.this.mHandler.sendEmptyMessage(MSG_LOAD_FINISH);
                }
            }
            return null;
        }

        private LongSparseArray<Integer> queryAllFavoriteInfo() {
            LongSparseArray<Integer> map = null;
            // Only the first load after a reset queries; the status stays INITIALIZED until resume
            // or pause sets it back to 0.
            if (UbiFocusDataManager.this.mDataStatus != DATASTATUS_INITIALIZING && UbiFocusDataManager.this.mDataStatus != DATASTATUS_INITIALIZED) {
                UbiFocusDataManager.this.mDataStatus = DATASTATUS_INITIALIZING;
                Cursor cursor;
                // Queries are serialized on the shared resolver object.
                synchronized (UbiFocusDataManager.this.mResolver) {
                    cursor = UbiFocusDataManager.this.mResolver.query(AlbumsProvider.UBIFOCUS_URI, UbiFocusDataManager.this.mQueryProjection, null, null, null);
                }
                if (UbiFocusDataManager.this.mUbiFocusFavoriteMap != null) {
                    UbiFocusDataManager.this.mUbiFocusFavoriteMap = null;
                }
                // The column count (two, from mQueryProjection) is only the starting capacity; the
                // map grows as rows are added.
                map = new LongSparseArray(cursor.getColumnCount());
                int ID_INDEX = cursor.getColumnIndex(UbiFocusDataManager.COLUMN_ID);
                int FAVORITE_INDEX = cursor.getColumnIndex(UbiFocusDataManager.COLUMN_FAVORITE_INDEX);
                while (cursor.moveToNext()) {
                    // A row that fails to read is logged and skipped, and the load continues.
                    try {
                        // Ids are read as int and widened to long keys.
                        int key = cursor.getInt(ID_INDEX);
                        int value = cursor.getInt(FAVORITE_INDEX);
                        map.put((long) key, value);
                    } catch (Exception exp) {
                        Log.e(UbiFocusDataManager.TAG, "query favorite ubifocus focus index error", exp);
                    }
                }
                cursor.close();
                UbiFocusDataManager.this.mDataStatus = DATASTATUS_INITIALIZED;
            }
            return map;
        }
    }

    private class ReloadTask extends Thread {
        private boolean mIsLoading = false;
        private volatile boolean mIsActived = true;
        private volatile boolean mIsDirty = true;
        private Queue<Callable<Void>> mTask = null;

        public ReloadTask() {
            // A concurrent queue, so submit() can be called from any thread while the worker
            // polls.
            this.mTask = new ConcurrentLinkedQueue();
        }

        public void submit(Callable<Void> task) {
            this.mTask.offer(task);
            notifyDirty();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // After terminate() the loop keeps running until the queue is empty, so a save queued
            // before pause still reaches the database.
            while (this.mIsActived || !this.mTask.isEmpty()) {
                synchronized (this) {
                    if (this.mIsActived && !this.mIsDirty) {
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                }
                // Cleared before draining, so a task submitted while the queue is being drained
                // brings another round.
                this.mIsDirty = false;
                // Runs tasks in the order they were queued. An exception from one task is printed
                // and the following tasks still run.
                while (!this.mTask.isEmpty()) {
                    Callable<Void> task = this.mTask.poll();
                    if (task != null) {
                        try {
                            task.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public synchronized void notifyDirty() {
            this.mIsDirty = true;
            notifyAll();
        }

        public synchronized void terminate() {
            this.mIsActived = false;
            notifyAll();
        }
    }

    private class SaveDataBaseContent implements Callable<Void> {
        private SaveDataBaseContent() {
        }

        @Override
        public Void call() throws Exception {
            submitAllFavoriteInfo();
            return null;
        }

        private void submitAllFavoriteInfo() {
            Uri uri = AlbumsProvider.UBIFOCUS_URI;
            // Holds the dirty-map lock for the whole batch, so edits from other threads wait until
            // the write and the clear are done.
            synchronized (UbiFocusDataManager.this.mUbiFocusDirtyMap) {
                int recordSize = UbiFocusDataManager.this.mUbiFocusDirtyMap.size();
                if (recordSize != 0) {
                    ArrayList<ContentProviderOperation> operationList = new ArrayList(recordSize);
                    for (int i = 0; i < recordSize; i++) {
                        long id = UbiFocusDataManager.this.mUbiFocusDirtyMap.keyAt(i);
                        Pair<Integer, Integer> pair = (Pair) UbiFocusDataManager.this.mUbiFocusDirtyMap.get(id);
                        // For example, id 42 with (CMD_UPDATE, 3) becomes an update of the row
                        // where _id = 42 that sets favorite_focus_index to 3.
                        switch (((Integer) pair.first).intValue()) {
                            case UbiFocusDataManager.CMD_UPDATE:
                                operationList.add(ContentProviderOperation.newUpdate(uri).withSelection("_id = ?", new String[]{String.valueOf(id)}).withValue(UbiFocusDataManager.COLUMN_FAVORITE_INDEX, pair.second).build());
                                break;
                            case UbiFocusDataManager.CMD_INSERT:
                                // An insert supplies the id itself, so the row key matches the
                                // image id used in the cache.
                                operationList.add(ContentProviderOperation.newInsert(uri).withValue("_id", Long.valueOf(id)).withValue(UbiFocusDataManager.COLUMN_FAVORITE_INDEX, pair.second).build());
                                break;
                            case UbiFocusDataManager.CMD_DELETE:
                                operationList.add(ContentProviderOperation.newDelete(uri).withSelection("_id = ?", new String[]{String.valueOf(id)}).build());
                                break;
                            default:
                                break;
                        }
                    }
                    try {
                        // The map is cleared only if the batch succeeds. A failed batch keeps its
                        // entries, and the next save tries them again.
                        UbiFocusDataManager.this.mResolver.applyBatch("com.oppo.gallery3d.albumsprovider", operationList);
                        UbiFocusDataManager.this.mUbiFocusDirtyMap.clear();
                    } catch (RemoteException e) {
                        Log.e(UbiFocusDataManager.TAG, "Fail to submit ubifocus favorite record to database", e);
                    } catch (OperationApplicationException e2) {
                        Log.e(UbiFocusDataManager.TAG, "Fail to submit ubifocus favorite record to database", e2);
                    }
                }
            }
        }
    }

    private UbiFocusDataManager(Context context) {
        this.mHandler = null;
        this.mReloadTask = null;
        this.mLoadingListener = null;
        this.mResolver = null;
        this.mRefContext = null;
        this.mUbiFocusFavoriteMap = null;
        this.mUbiFocusDirtyMap = null;
        this.mDataStatus = DATASTATUS_UNINITIALIZE;
        this.mQueryProjection = new String[]{COLUMN_ID, COLUMN_FAVORITE_INDEX};
        this.mUbiFocusDirtyMap = new LongSparseArray();
        // The context is held only weakly, while the resolver taken from it is kept strongly.
        this.mRefContext = new WeakReference(context);
        this.mResolver = context.getContentResolver();
        initializeHandler();
    }

    public static UbiFocusDataManager getInstance(Context context) {
        // The first caller's context creates the instance; contexts passed later are ignored.
        if (me == null) {
            me = new UbiFocusDataManager(context);
        }
        return me;
    }

    private void initializeHandler() {
        // Bound to the main looper, so onLoadingFinished and posted Runnables run on the UI
        // thread.
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case UbiFocusDataManager.MSG_LOAD_FINISH:
                        if (UbiFocusDataManager.this.mLoadingListener != null) {
                            UbiFocusDataManager.this.mLoadingListener.onLoadingFinished();
                        }
                        break;
                    case UbiFocusDataManager.MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void setOnLoadingListener(LoadingListener listener) {
        this.mLoadingListener = listener;
    }

    /**
     * Reuses the existing worker if there is one. The save is queued before the load so that edits
     * still pending are written before the table is read back. mDataStatus is then set to 0, the
     * uninitialized value that queryAllFavoriteInfo requires.
     */
    public void resume() {
        if (this.mReloadTask == null) {
            this.mReloadTask = new ReloadTask();
        }
        if (!this.mReloadTask.isAlive()) {
            this.mReloadTask.start();
        }
        this.mReloadTask.submit(new SaveDataBaseContent());
        this.mReloadTask.submit(new LoadDataBaseContent());
        this.mDataStatus = 0;
    }

    public void pause() {
        if (this.mReloadTask != null) {
            this.mReloadTask.terminate();
            this.mReloadTask = null;
        }
        this.mDataStatus = DATASTATUS_UNINITIALIZE;
    }

    /**
     * Returns 0 for an id with no record or before the first load finishes.
     */
    public int getImageIndex(long id) {
        int result = 0;
        if (this.mUbiFocusFavoriteMap != null) {
            result = ((Integer) this.mUbiFocusFavoriteMap.get(id, Integer.valueOf(0))).intValue();
        }
        return result;
    }

    /**
     * Does nothing until the cache is loaded or when the index is unchanged. An id missing from
     * the cache records an insert, and a known id records an update. For example, absent id 5 set
     * to 2 gives cache 5→2 and dirty 5→(INSERT, 2). Setting an absent id to 0 records nothing,
     * since getImageIndex already answers 0.
     */
    public void setUbiFocusImageIndex(long id, int favoriteIndex) {
        if (this.mUbiFocusFavoriteMap != null) {
            int orignalIndex = getImageIndex(id);
            if (orignalIndex != favoriteIndex) {
                if (this.mUbiFocusFavoriteMap.indexOfKey(id) < 0) {
                    this.mUbiFocusFavoriteMap.put(id, favoriteIndex);
                    synchronized (this.mUbiFocusDirtyMap) { this.mUbiFocusDirtyMap.put(id, new Pair(Integer.valueOf(CMD_INSERT), Integer.valueOf(favoriteIndex))); }
                } else {
                    this.mUbiFocusFavoriteMap.put(id, favoriteIndex);
                    synchronized (this.mUbiFocusDirtyMap) { this.mUbiFocusDirtyMap.put(id, new Pair(Integer.valueOf(CMD_UPDATE), Integer.valueOf(favoriteIndex))); }
                }
                if (this.mReloadTask != null) {
                    this.mReloadTask.submit(new SaveDataBaseContent());
                }
            }
        }
    }

    public void discardUbiFocusImageIndex(long id) {
        if (this.mUbiFocusFavoriteMap != null) {
            this.mUbiFocusFavoriteMap.remove(id);
        }
        // The delete is recorded even when the cache is not loaded.
        synchronized (this.mUbiFocusDirtyMap) { this.mUbiFocusDirtyMap.put(id, new Pair(Integer.valueOf(CMD_DELETE), Integer.valueOf(0))); }
        this.mReloadTask.submit(new SaveDataBaseContent());
    }

    /**
     * Posts the callable to the main-looper handler and blocks until it has run. An interrupt
     * yields null, and a failure in the callable comes back as a RuntimeException.
     */
    protected <T> T executeAndWait(Callable<T> callable) {
        T result = null;
        FutureTask<T> task = new FutureTask(callable);
        this.mHandler.sendMessage(this.mHandler.obtainMessage(MSG_RUN_OBJECT, task));
        try {
            result = task.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e2) {
            throw new RuntimeException(e2);
        }
        return result;
    }
}
