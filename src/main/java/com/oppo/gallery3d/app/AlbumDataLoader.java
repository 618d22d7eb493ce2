/*
 * Holds a snapshot of one MediaSet's items and keeps it current. resume registers a content
 * listener and starts a ReloadTask thread; each dirty notice wakes that thread, which reloads the
 * source and asks the main thread whether the version changed. Only on a change does it fetch the
 * items in batches and hand a finished list to UpdateContent, which swaps it in on the main thread
 * and notifies the DataListener. mSourceVersion, mData and mSize are written only on the main
 * thread, through executeAndWait. pause stops the thread and drops the listener, so calls must
 * alternate resume, pause.
 */
package com.oppo.gallery3d.app;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.ContentListener;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.ui.SynchronizedHandler;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// Keeps the items of one album in memory. A loader thread reloads the set when it changes and
// fetches its items in batches; the results are applied on the main thread under the GL lock.
public class AlbumDataLoader {
    private static final String TAG = "AlbumDataLoader";
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_RUN_OBJECT = 3;
    /**
     * Items asked of the source per getMediaItem call; a shorter batch ends fetching. With 150
     * items the batches are 0–63, 64–127 and 128–149, and the last one, 22 items, stops the loop.
     */
    private static final int DATA_BATCH = 64;
    /**
     * mSourceVersion starts here, so the first GetUpdateInfo sees any other version as new and the
     * first pass fills the list.
     */
    private static final long INVALID_VERSION = -1;

    public interface DataListener {
        public void onContentChanged(int index);

        public void onSizeChanged(int size);
    }

    private final MediaSet mSource;
    private final Handler mMainHandler;
    private final MySourceListener mSourceListener = new MySourceListener();
    private ArrayList<MediaItem> mData = new ArrayList<MediaItem>();
    private long mSourceVersion = INVALID_VERSION;
    private int mSize = 0;
    private DataListener mDataListener;
    private LoadingListener mLoadingListener;
    private ReloadTask mReloadTask;

    public AlbumDataLoader(GalleryActivity activity, MediaSet mediaSet) {
        mSource = mediaSet;
        // Runs the loader's tasks and the loading-state messages on the main thread under the GL
        // root's lock.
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
        // The listener is added before the thread starts, so a change during the first load marks
        // it dirty and forces another pass.
        mSource.addContentListener(mSourceListener);
        mReloadTask = new ReloadTask();
        mReloadTask.start();
    }

    public void pause() {
        if (mReloadTask != null) {
            // The thread may still be inside reload or getMediaItem; it leaves at its next mActive
            // check and skips applying a half-fetched list.
            mReloadTask.terminate();
            mReloadTask = null;
        }
        mSource.removeContentListener(mSourceListener);
    }

    public MediaItem get(int index) {
        if (!isActive(index)) {
            throw new IllegalArgumentException(String.format("%s not in (0, %s)", index, mData.size()));
        }
        return mData.get(index);
    }

    public boolean isActive(int index) {
        return index >= 0 && index < mData.size();
    }

    public int size() {
        return mSize;
    }

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /**
     * Blocks the loader thread until the main thread has run the task. Call it only from the
     * loader thread: on the main thread the get would wait on a task queued behind itself. An
     * interrupt gives null, which run treats as no change; an exception in the task ends the
     * loader thread.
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
            if (mReloadTask != null) mReloadTask.notifyDirty();
        }
    }

    private static class UpdateInfo {
        public long version;
        public int size;
        public ArrayList<MediaItem> items;
    }

    private class GetUpdateInfo implements Callable<UpdateInfo> {
        private final long mVersion;

        public GetUpdateInfo(long version) {
            mVersion = version;
        }

        @Override
        public UpdateInfo call() throws Exception {
            // Null tells run the version is unchanged, so nothing is fetched; the version set here
            // is replaced by the reloaded one in run.
            if (mSourceVersion == mVersion) return null;
            UpdateInfo info = new UpdateInfo();
            info.version = mSourceVersion;
            return info;
        }
    }

    private class UpdateContent implements Callable<Void> {
        private final UpdateInfo mUpdateInfo;

        public UpdateContent(UpdateInfo info) {
            mUpdateInfo = info;
        }

        @Override
        public Void call() throws Exception {
            UpdateInfo info = mUpdateInfo;
            mSourceVersion = info.version;
            mData = info.items;
            if (mSize != info.size) {
                mSize = info.size;
                // Listeners hear the new size before the per-index changes, 0 to size - 1.
                if (mDataListener != null) mDataListener.onSizeChanged(mSize);
            }
            if (mDataListener != null) {
                for (int i = 0; i < mSize; ++i) {
                    mDataListener.onContentChanged(i);
                }
            }
            return null;
        }
    }

    private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        /**
         * Starts true so the first loop pass loads without waiting for a change.
         */
        private volatile boolean mDirty = true;
        private boolean mIsLoading = false;

        private void updateLoading(boolean loading) {
            // Messages are sent only on transitions, so the LoadingListener sees starts and
            // finishes alternate.
            if (mIsLoading == loading) return;
            mIsLoading = loading;
            mMainHandler.sendEmptyMessage(loading ? MSG_LOAD_START : MSG_LOAD_FINISH);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            boolean updateComplete = false;
            while (mActive) {
                synchronized (this) {
                    // Checked under the lock that notifyDirty and terminate take, so their
                    // notifyAll cannot fall between the check and the wait.
                    if (mActive && !mDirty && updateComplete) {
                        updateLoading(false);
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                    // Cleared before reload, so a change arriving mid-load sets it again and
                    // triggers another pass.
                    mDirty = false;
                }
                updateLoading(true);
                long version = mSource.reload();
                UpdateInfo info = executeAndWait(new GetUpdateInfo(version));
                // After an applied update the loop passes once more; reload then gives the same
                // version, info is null and the thread waits.
                updateComplete = info == null;
                if (updateComplete) continue;
                info.version = version;
                info.size = mSource.getMediaItemCount();
                info.items = new ArrayList<MediaItem>(info.size);
                for (int start = 0; start < info.size && mActive; start += DATA_BATCH) {
                    ArrayList<MediaItem> batch = mSource.getMediaItem(start,
                            Math.min(DATA_BATCH, info.size - start));
                    info.items.addAll(batch);
                    if (batch.size() < DATA_BATCH) break;
                }
                // If the source yields fewer items than its count, say 100 of 150, size drops to
                // 100 so get never reads past the list.
                info.size = Math.min(info.size, info.items.size());
                if (!mActive) break;
                executeAndWait(new UpdateContent(info));
            }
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
