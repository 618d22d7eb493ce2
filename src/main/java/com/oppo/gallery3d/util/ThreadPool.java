/*
 * Runs jobs on a fixed pool of four background-priority threads fed by an unbounded queue; idle
 * threads end after the keep-alive time. Each submit() wraps the job in a Worker, which is at once
 * the Runnable, the caller's Future and the JobContext the job sees. A job can call
 * setMode(MODE_NETWORK) to hold one of NETWORK_LIMIT shared slots, counted under mNetworkLock, and
 * run() gives the slot back when the job ends. Cancel only sets a flag the job must poll. A job
 * cancelled before its turn is never run but still completes with a null result.
 */
package com.oppo.gallery3d.util;

import android.os.Process;
import android.util.Log;

import com.oppo.gallery3d.common.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final int POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10; // seconds
    private static final int NETWORK_LIMIT = 2;

    // A job in MODE_NETWORK holds one of the few network slots until it goes back to MODE_NONE.
    public static final int MODE_NONE = 0;
    public static final int MODE_NETWORK = 2;

    // For running a job on the caller's thread: it is never cancelled and needs no slot.
    public static final JobContext JOB_CONTEXT_STUB = new JobContext() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setMode(int mode) {
        }
    };

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        void setMode(int mode);
    }

    private final ThreadPoolExecutor mExecutor;
    private final Object mNetworkLock = new Object();
    /**
     * Changed only under mNetworkLock, and each worker in MODE_NETWORK holds one slot, so the
     * count stays within 0 to NETWORK_LIMIT.
     */
    private int mFreeNetworkSlots = NETWORK_LIMIT;

    public ThreadPool() {
        mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new BackgroundThreadFactory());
        // Core size equals maximum size, so without this the four threads would never time out.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    // The listener is called on the worker thread when the job ends, also after a cancel.
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    private class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;
        private int mMode = MODE_NONE;

        public Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A job cancelled before a thread picked it up is skipped, and its result stays null.
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    Log.w(TAG, "Exception in running a job", ex);
                }
            }
            // Releases any network slot the job still holds, before get() waiters or the listener
            // see it done.
            setMode(MODE_NONE);
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // Called on the worker thread, outside the worker's lock.
            if (mListener != null) mListener.onFutureDone(this);
        }

        @Override
        public void cancel() {
            mIsCancelled = true;
            // Wakes the job if it waits for a network slot.
            synchronized (mNetworkLock) {
                mNetworkLock.notifyAll();
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized T get() {
            while (!mIsDone) {
                Utils.waitWithoutInterrupt(this);
            }
            return mResult;
        }

        // Waits for a network slot when switching to MODE_NETWORK; gives up if cancelled meanwhile.
        @Override
        public void setMode(int mode) {
            synchronized (mNetworkLock) {
                // Every mode change first returns a held slot, so switching from NETWORK to
                // NETWORK releases the slot and then acquires one again.
                if (mMode == MODE_NETWORK) {
                    mFreeNetworkSlots++;
                    mNetworkLock.notifyAll();
                }
                mMode = MODE_NONE;
                if (mode != MODE_NETWORK) return;
                // Example: with both slots held, a third job waits here until one is released or
                // it is cancelled; cancel() notifies mNetworkLock so this loop re-checks.
                while (mFreeNetworkSlots == 0 && !mIsCancelled) {
                    Utils.waitWithoutInterrupt(mNetworkLock);
                }
                // A cancelled job stays in MODE_NONE holding no slot, and learns of the cancel
                // through isCancelled().
                if (mIsCancelled) return;
                mFreeNetworkSlots--;
                mMode = MODE_NETWORK;
            }
        }
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private final AtomicInteger mNumber = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            // Threads are named thread-pool-0, thread-pool-1 and so on, numbered across all
            // threads this factory makes.
            return new Thread("thread-pool-" + mNumber.getAndIncrement()) {
                @Override
                public void run() {
                    // Set inside the new thread, since setThreadPriority with one argument applies
                    // to the calling thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            };
        }
    }
}
