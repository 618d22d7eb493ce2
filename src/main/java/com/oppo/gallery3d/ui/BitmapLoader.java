/*
 * Tracks one background bitmap load through a small state machine guarded by the object's lock.
 * startLoad moves INIT to REQUESTED and asks the subclass for a task, and onFutureDone accepts
 * only that task's result. recycle ends in RECYCLED, after which no load starts again. Subclasses
 * supply the task, the way to free a bitmap and the completion hook.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;

import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;

// Loads one bitmap in the background: startLoad submits the task once, the result is kept until
// recycle(). A cancelled load can be started again.
public abstract class BitmapLoader implements FutureListener<Bitmap> {
    private static final String TAG = "BitmapLoader";

    private static final int STATE_INIT = 0;
    private static final int STATE_REQUESTED = 1;
    private static final int STATE_LOADED = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_RECYCLED = 4;

    private int mState = STATE_INIT;
    private Future<Bitmap> mTask;
    private Bitmap mBitmap;

    @Override
    public void onFutureDone(Future<Bitmap> future) {
        Bitmap bitmap;
        synchronized (this) {
            bitmap = future.get();
            // A result that arrives after cancelLoad, a later startLoad or recycle belongs to a
            // stale task, and it is freed here because nothing else holds it.
            if (future != mTask || mState != STATE_REQUESTED) {
                // cancelled or recycled meanwhile
                if (bitmap != null) recycleBitmap(bitmap);
                return;
            }
            mTask = null;
            mBitmap = bitmap;
            mState = bitmap == null ? STATE_ERROR : STATE_LOADED;
        }
        // Called outside the lock so the subclass hook can call back into this loader; a null
        // bitmap means the load failed and the state is now ERROR.
        onLoadComplete(bitmap);
    }

    public synchronized void startLoad() {
        // Only INIT starts a load: after LOADED, ERROR or RECYCLED further calls do nothing.
        if (mState == STATE_INIT) {
            mState = STATE_REQUESTED;
            mTask = submitBitmapTask(this);
        }
    }

    public synchronized void cancelLoad() {
        if (mState == STATE_REQUESTED) {
            mState = STATE_INIT;
            if (mTask != null) mTask.cancel();
            mTask = null;
        }
    }

    public synchronized void recycle() {
        mState = STATE_RECYCLED;
        if (mBitmap != null) {
            recycleBitmap(mBitmap);
            mBitmap = null;
        }
        if (mTask != null) mTask.cancel();
        mTask = null;
    }

    public synchronized boolean isRequestInProgress() {
        return mState == STATE_REQUESTED;
    }

    public synchronized boolean isRecycled() {
        return mState == STATE_RECYCLED;
    }

    public synchronized Bitmap getBitmap() {
        return mBitmap;
    }

    protected abstract Future<Bitmap> submitBitmapTask(FutureListener<Bitmap> l);

    protected abstract void recycleBitmap(Bitmap bitmap);

    protected abstract void onLoadComplete(Bitmap bitmap);
}
