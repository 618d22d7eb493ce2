/*
 * Wraps each submitted job in a LimitedJob, which serves both as the caller's Future and as the
 * listener the pool calls back. submit() queues the job, and submitQueued() starts queued jobs
 * while free slots remain. When a job ends, onFutureDone() records its result, returns its slot
 * through onJobDone(), then tells the caller's listener. All queue and slot changes are
 * synchronized on the limiter, so a limit of 0 or less leaves every job queued.
 */
package com.oppo.gallery3d.util;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.ThreadPool.Job;

import java.util.LinkedList;

// Runs jobs on a ThreadPool, at most "limit" of them at a time; the rest wait in submit order.
public class JobLimiter {
    private final ThreadPool mPool;
    private final LinkedList<LimitedJob<?>> mJobs = new LinkedList<LimitedJob<?>>();
    /**
     * Number of jobs that may still start now: taken in submitQueued(), given back in onJobDone().
     */
    private int mFreeSlots;

    public JobLimiter(ThreadPool pool, int limit) {
        mPool = pool;
        mFreeSlots = limit;
    }

    public synchronized <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        LimitedJob<T> future = new LimitedJob<T>(job, listener);
        mJobs.addLast(future);
        submitQueued();
        return future;
    }

    private synchronized void submitQueued() {
        while (mFreeSlots > 0 && !mJobs.isEmpty()) {
            mFreeSlots--;
            mJobs.removeFirst().start();
        }
    }

    /**
     * A finished job's slot passes straight to the oldest queued job, if there is one.
     */
    private synchronized void onJobDone() {
        mFreeSlots++;
        submitQueued();
    }

    private class LimitedJob<T> implements Future<T>, FutureListener<T> {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private Future<T> mDelegate;
        private boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        public LimitedJob(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        // A job cancelled while queued still passes through the pool, which skips running it
        // and calls the listener.
        public synchronized void start() {
            mDelegate = mPool.submit(mJob, this);
            if (mIsCancelled) mDelegate.cancel();
        }

        @Override
        public void onFutureDone(Future<T> future) {
            // The result is stored and waiters woken before the slot is released and the listener
            // runs, so get() called from the listener returns at once.
            synchronized (this) {
                mResult = future.get();
                mIsDone = true;
                notifyAll();
            }
            onJobDone();
            if (mListener != null) mListener.onFutureDone(this);
        }

        @Override
        public synchronized void cancel() {
            mIsCancelled = true;
            // Before start() the flag alone is kept, and start() forwards it to the pool job.
            if (mDelegate != null) mDelegate.cancel();
        }

        @Override
        public synchronized T get() {
            while (!mIsDone) {
                Utils.waitWithoutInterrupt(this);
            }
            return mResult;
        }
    }
}
