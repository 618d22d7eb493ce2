/*
 * Keeps a main-thread snapshot of a set's sub-sets (mData, mSize, mSourceVersion) that a
 * background ReloadTask refreshes. resume registers a content listener and starts the thread, and
 * each dirty notice wakes it to call reload(). When the version differs from the last one applied,
 * it collects the sub-sets and runs UpdateContent on the main handler through executeAndWait,
 * blocking until listeners have been told. The same handler forwards loading start and finish to
 * the LoadingListener. pause stops the thread and unregisters, so a later resume starts a fresh
 * thread.
 */
package com.oppo.gallery3d.app;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.ContentListener;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.ui.SynchronizedHandler;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// Follows the sub-sets of a set (the days of the timeline, the albums of an album set). A loader
// thread reloads the set each time it announces a change (a set that loads in the background
// announces its result so), and hands the new sub-sets to the main thread.
public class AlbumSetDataLoader {
    private static final String TAG = "AlbumSetDataLoader";
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;
    /**
     * Because the version starts at -1, the first reload's version counts as new unless reload
     * itself returns -1.
     */
    private static final long INVALID_VERSION = -1;

    public interface DataListener {
        public void onContentChanged(int index);

        public void onSizeChanged(int size);
    }

    private final MediaSet mSource;
    /**
     * Caps how many leading indices get an onContentChanged call on each update.
     */
    private final int mCacheSize;
    private final Handler mMainHandler;
    private final MySourceListener mSourceListener = new MySourceListener();
    /**
     * Written only inside UpdateContent on the main handler; the loader thread reads it to skip
     * reloads that did not change anything.
     */
    private long mSourceVersion = INVALID_VERSION;
    private int mSize = 0;
    private ArrayList<MediaSet> mData = new ArrayList<MediaSet>();
    private DataListener mDataListener;
    private LoadingListener mLoadingListener;
    private ReloadTask mReloadTask;

    public AlbumSetDataLoader(GalleryActivity activity, MediaSet albumSet, int cacheSize) {
        mSource = albumSet;
        mCacheSize = cacheSize;
        // All three message kinds are posted from the loader thread and handled here, away from
        // it.
        mMainHandler = new SynchronizedHandler(activity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        return;
                    case MSG_LOAD_START:
                        if (mLoadingListener != null) mLoadingListener.onLoadingStarted();
                        return;
                    case MSG_LOAD_FINISH:
                        if (mLoadingListener != null) mLoadingListener.onLoadingFinished();
                        return;
                }
            }
        };
    }

    public void resume() {
        // The listener is added before the thread starts, and the new task starts dirty, so the
        // first pass reloads without any notification.
        mSource.addContentListener(mSourceListener);
        mReloadTask = new ReloadTask();
        mReloadTask.start();
    }

    public void pause() {
        // The null check lets pause run without a prior resume; terminate only signals, so a
        // reload already under way runs to the end of its pass.
        if (mReloadTask != null) {
            mReloadTask.terminate();
            // Clearing the field makes onContentDirty a no-op until the next resume.
            mReloadTask = null;
        }
        mSource.removeContentListener(mSourceListener);
    }

    public int size() {
        // This is the size from the last applied update, so it is 0 before the first one.
        return mSize;
    }

    // The sub-set at the index as last loaded, or null.
    public MediaSet getMediaSet(int index) {
        // Out-of-range indices, negative ones included, give null rather than throwing.
        return index >= 0 && index < mData.size() ? mData.get(index) : null;
    }

    public void setModelListener(DataListener listener) {
        mDataListener = listener;
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /**
     * Posts the callable as a FutureTask and blocks the calling thread until the main handler has
     * run it, so it must not be called on the handler's own thread. An interrupt yields null, and
     * an exception thrown by the callable comes back wrapped in a RuntimeException, which ends the
     * calling loader thread.
     */
    private <T> T executeAndWait(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RUN_OBJECT, task));
        try {
            return task.get();
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private class MySourceListener implements ContentListener {
        @Override
        public void onContentDirty() {
            // Notices that arrive while no task is running are dropped.
            if (mReloadTask != null) mReloadTask.notifyDirty();
        }
    }

    private class UpdateContent implements Callable<Void> {
        private final long mVersion;
        private final int mNewSize;
        private final ArrayList<MediaSet> mSets;

        public UpdateContent(long version, ArrayList<MediaSet> sets) {
            mVersion = version;
            // The size is fixed when the update is built on the loader thread, and the list is
            // then handed over whole.
            mNewSize = sets.size();
            mSets = sets;
        }

        @Override
        public Void call() throws Exception {
            mSourceVersion = mVersion;
            mData = mSets;
            // onSizeChanged fires only on a real change: going from 5 to 5 sets sub-sets gives no
            // size call, but indices 0 to 4 are still reported as changed.
            if (mSize != mNewSize) {
                mSize = mNewSize;
                if (mDataListener != null) mDataListener.onSizeChanged(mSize);
            }
            if (mDataListener != null) {
                // Only the first min(size, cache) indices are reported; for 100 sets and a cache
                // of 32 that is indices 0 to 31.
                for (int i = 0, n = Math.min(mSize, mCacheSize); i < n; ++i) {
                    mDataListener.onContentChanged(i);
                }
            }
            return null;
        }
    }

    private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        /**
         * The task starts dirty so the thread's first pass loads at once.
         */
        private volatile boolean mDirty = true;
        /**
         * Only touched on the loader thread, so it needs no volatile.
         */
        private boolean mIsLoading = false;

        /**
         * A message is sent only on a real transition, so repeated idle or busy passes post
         * nothing.
         */
        private void updateLoading(boolean loading) {
            if (mIsLoading == loading) return;
            mIsLoading = loading;
            mMainHandler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (mActive) {
                synchronized (this) {
                    // mActive and mDirty are checked under the same monitor that notifyDirty and
                    // terminate lock, so a signal cannot slip in between the check and the wait
                    // and be lost.
                    if (mActive && !mDirty) {
                        updateLoading(false);
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                    // Clearing the flag before reloading means a change arriving during the reload
                    // sets it again and causes one more pass.
                    mDirty = false;
                }
                updateLoading(true);
                long version = mSource.reload();
                // An unchanged version means nothing new, so no list is built and listeners are
                // not called.
                if (version != mSourceVersion) {
                    ArrayList<MediaSet> sets = new ArrayList<MediaSet>();
                    // The sub-sets are collected on the loader thread into a new list, which then
                    // replaces mData whole on the main thread.
                    for (int i = 0, n = mSource.getSubMediaSetCount(); i < n; ++i) {
                        sets.add(mSource.getSubMediaSet(i));
                    }
                    executeAndWait(new UpdateContent(version, sets));
                }
            }
            // Once terminated, the thread reports loading finished if it was still marked as
            // loading.
            updateLoading(false);
        }

        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        public synchronized void terminate() {
            mActive = false;
            notifyAll();
        }
    }
}
