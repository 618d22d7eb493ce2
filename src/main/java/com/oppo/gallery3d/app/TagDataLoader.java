/*
 * Keeps an in-memory list of tag entries and refreshes it from TagDataManager on a background
 * thread. resume() starts a ReloadTask that, whenever it is marked dirty, reads tags with
 * getTags() and hands them to the main handler through executeAndWait, so mData is only replaced
 * on the handler's thread while the worker blocks. After each load the list holds the loaded tags
 * followed by the mAddTag entry. get, delete, size and isValid index into that list, and delete
 * also removes the tag through TagDataManager. The LoadingListener hears MSG_LOAD_FINISH when a
 * load pass ends; pause() stops the thread and reload() asks for another pass.
 */
package com.oppo.gallery3d.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.ui.SynchronizedHandler;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TagDataLoader {
    public static final int DATA_ENTRY_ID_NONE = 0;
    public static final int DATA_ENTRY_IS_FORCE = 1;
    public static final int DATA_ENTRY_NOT_FORCE = 0;
    private static final int MSG_LOAD_FINISH = 2;
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_RUN_OBJECT = 3;
    /**
     * Entry appended after the loaded tags, built in the constructor from the add_tag string with
     * id 0, force flag 1 and tag flag 0.
     */
    private DataEntry mAddTag;
    /**
     * Callers index into this list; its contents are swapped as a whole only inside
     * UpdateContent.call, on the handler's thread.
     */
    private ArrayList<DataEntry> mData = new ArrayList(6);
    private final Handler mMainHandler;
    private LoadingListener mLoadingListener;
    private ReloadTask mReloadTask;
    private TagDataManager mTagDataManager;
    private Context mContext;

    public static class DataEntry {
        public long mID;
        public int mIsForce;
        public String mTagName;
        public long mTagFlag;

        public DataEntry() {
        }

        public DataEntry(String name, long id) {
            this.mTagName = name;
            this.mID = id;
            this.mIsForce = 0;
        }

        public DataEntry(String name, long id, int isForce, long tagFlag) {
            this.mTagName = name;
            this.mID = id;
            this.mIsForce = isForce;
            this.mTagFlag = tagFlag;
        }
    }

    private class ReloadTask extends Thread {
        private boolean mIsLoading = false;
        private volatile boolean mActive = true;
        /**
         * Starts true, so the first loop pass loads immediately after start().
         */
        private volatile boolean mDirty = true;

        private void updateLoading(boolean loading) {
            if (this.mIsLoading != loading) {
                this.mIsLoading = loading;
                if (!loading) {
                    TagDataLoader.this.mMainHandler.sendEmptyMessage(TagDataLoader.MSG_LOAD_FINISH);
                }
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (this.mActive) {
                synchronized (this) {
                    // Checked under the same monitor that notifyDirty and terminate take, so a
                    // request arriving between the check and the wait is not lost.
                    if (this.mActive && !this.mDirty) {
                        this.updateLoading(false);
                        // Sleeps until notifyDirty or terminate wakes it; continue then re-reads
                        // mActive.
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                }
                // Cleared before loading, so a reload() that arrives during getTags sets it again
                // and causes one more pass.
                this.mDirty = false;
                this.updateLoading(true);
                ArrayList<DataEntry> loadData = TagDataLoader.this.mTagDataManager.getTags();
                // Blocks until the handler has replaced mData with the new tags.
                TagDataLoader.this.executeAndWait(new UpdateContent(loadData));
                this.updateLoading(false);
            }
        }

        public synchronized void notifyDirty() {
            this.mDirty = true;
            this.notifyAll();
        }

        public synchronized void terminate() {
            this.mActive = false;
            this.notifyAll();
        }
    }

    private class UpdateContent implements Callable<Void> {
        private final ArrayList<DataEntry> mUpdateInfo;

        public UpdateContent(ArrayList<DataEntry> info) {
            this.mUpdateInfo = info;
        }

        @Override
        public Void call() {
            // If pause() has already cleared mReloadTask by the time this runs on the handler, the
            // loaded tags are dropped and mData keeps its old contents.
            if (TagDataLoader.this.mReloadTask != null) {
                ArrayList<DataEntry> info = this.mUpdateInfo;
                TagDataLoader.this.mData.clear();
                TagDataLoader.this.mData.addAll(info);
                TagDataLoader.this.mData.add(TagDataLoader.this.mAddTag);
            }
            return null;
        }
    }

    public TagDataLoader(GalleryActivity context) {
        this.mMainHandler = new SynchronizedHandler(context.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                // MSG_LOAD_START is ignored, and MSG_RUN_OBJECT runs the FutureTask posted by
                // executeAndWait on this thread.
                switch (message.what) {
                    case TagDataLoader.MSG_LOAD_START:
                        break;

                    case TagDataLoader.MSG_LOAD_FINISH:
                        if (TagDataLoader.this.mLoadingListener != null) {
                            TagDataLoader.this.mLoadingListener.onLoadingFinished();
                        }
                        break;

                    case TagDataLoader.MSG_RUN_OBJECT:
                        Runnable runnable = (Runnable) message.obj;
                        runnable.run();
                        break;
                }
            }
        };
        this.mContext = context.getAndroidContext();
        this.mAddTag = new DataEntry(this.mContext.getResources().getString(R.string.add_tag), 0, 1, 0);
        this.mData.add(this.mAddTag);
        this.mTagDataManager = new TagDataManager(this.mContext);
    }

    /**
     * Wraps the callable in a FutureTask, posts it to the main handler and blocks on get(). An
     * interrupt returns null, and an exception thrown by the callable comes back as a
     * RuntimeException. The handler's own thread must not call this, because the posted task could
     * then never run.
     */
    private <T> T executeAndWait(Callable<T> callable) {
        T result = null;
        FutureTask<T> task = new FutureTask(callable);
        this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(MSG_RUN_OBJECT, task));
        try {
            result = task.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public DataEntry get(int index) {
        if (isValid(index)) {
            return (DataEntry) this.mData.get(index);
        }
        // For example, index 7 with three entries gives "7 not in (0, 3)".
        throw new IllegalArgumentException(String.format("%s not in (%s, %s)", Integer.valueOf(index), Integer.valueOf(0), Integer.valueOf(this.mData.size())));
    }

    /**
     * Removes the entry from mData on the calling thread at once, then deletes it in
     * TagDataManager by id and tag flag. It returns false and changes nothing for an index outside
     * 0..size-1.
     */
    public boolean delete(int index) {
        boolean result = false;
        if (isValid(index)) {
            DataEntry entry = (DataEntry) this.mData.remove(index);
            this.mTagDataManager.deleteTag(entry.mID, entry.mTagFlag);
            result = true;
        }
        return result;
    }

    public boolean isValid(int index) {
        return index > -1 && index < this.mData.size();
    }

    public int size() {
        return this.mData.size();
    }

    public void setLoadingListener(LoadingListener listener) {
        this.mLoadingListener = listener;
    }

    public void resume() {
        // Each call creates and starts a new thread, so it should be paired with pause().
        this.mReloadTask = new ReloadTask();
        this.mReloadTask.start();
    }

    public void pause() {
        if (this.mReloadTask != null) {
            this.mReloadTask.terminate();
            this.mReloadTask = null;
        }
    }

    public void reload() {
        if (this.mReloadTask != null) {
            this.mReloadTask.notifyDirty();
        }
    }
}
