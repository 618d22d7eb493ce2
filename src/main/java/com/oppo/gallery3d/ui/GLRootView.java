/*
 * Hosts a GLView tree as a GLSurfaceView and serves as its renderer and its GLRoot. Any thread can
 * ask for a frame with requestRender or for a layout with requestLayoutContentPane. onDrawFrame
 * then frees queued GL names, lays out the content pane if needed and renders it through a
 * GLCanvasImpl. mRenderLock is held while frames are drawn, idle listeners run and touches are
 * dispatched, so the tree and the canvas are used by one thread at a time. Idle listeners run on
 * the GL thread, one per queued event, while no frame is pending.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

// The android view that shows a tree of GLViews. Its GL thread draws the content pane on request;
// other threads change the tree only while they hold the render lock.
public class GLRootView extends GLSurfaceView implements GLSurfaceView.Renderer, GLRoot {
    private static final String TAG = "GLRootView";

    private GL11 mGL;
    private GLCanvas mCanvas;
    private GLView mContentView;
    private int mWidth;
    private int mHeight;

    /**
     * Set by a request and cleared at the start of the next frame, so repeated requests in between
     * queue one frame.
     */
    private boolean mRenderRequested = false;
    private boolean mNeedLayout = false;
    /**
     * True from a DOWN that the content pane took until an UP or CANCEL.
     */
    private boolean mInDownState = false;
    private boolean mFinished = false;

    private final ArrayDeque<OnGLIdleListener> mIdleListeners = new ArrayDeque<OnGLIdleListener>();
    private final IdleRunner mIdleRunner = new IdleRunner();

    private final ReentrantLock mRenderLock = new ReentrantLock();

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundDrawable(null);
        setRenderer(this);
        getHolder().setFormat(PixelFormat.RGB_565);
    }

    @Override
    public void addOnGLIdleListener(OnGLIdleListener listener) {
        synchronized (mIdleListeners) {
            mIdleListeners.addLast(listener);
            // Every call to enable happens under this same lock, which guards mActive.
            mIdleRunner.enable();
        }
    }

    public void setContentPane(GLView content) {
        if (mContentView == content) return;
        if (mContentView != null) {
            // A gesture in progress gets a CANCEL before its pane is detached, so it does not wait
            // for an UP that will not come.
            if (mInDownState) {
                long now = SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(
                        now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mContentView.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
                mInDownState = false;
            }
            mContentView.onDetachFromRoot();
        }
        mContentView = content;
        if (content != null) {
            content.onAttachToRoot(this);
            requestLayoutContentPane();
        }
    }

    @Override
    public void requestRender() {
        if (mRenderRequested) return;
        mRenderRequested = true;
        super.requestRender();
    }

    @Override
    public void requestLayoutContentPane() {
        mRenderLock.lock();
        try {
            // With no pane there is nothing to lay out, and a pending layout already covers this
            // request.
            if (mContentView == null || mNeedLayout) return;
            mNeedLayout = true;
            requestRender();
        } finally {
            mRenderLock.unlock();
        }
    }

    private void layoutContentPane() {
        mNeedLayout = false;
        Log.i(TAG, "layout content pane " + mWidth + "x" + mHeight);
        // Before onSurfaceChanged gives a size, the pane is left unlaid.
        if (mContentView != null && mWidth != 0 && mHeight != 0) {
            mContentView.layout(0, 0, mWidth, mHeight);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl1, EGLConfig config) {
        GL11 gl = (GL11) gl1;
        if (mGL != null) {
            Log.i(TAG, "GLObject has changed from " + mGL + " to " + gl);
        }
        mRenderLock.lock();
        try {
            mGL = gl;
            // A new canvas for each surface, because GL objects of an earlier context, the box
            // buffer among them, are not valid in the new one.
            mCanvas = new GLCanvasImpl(gl);
            BasicTexture.invalidateAllTextures();
        } finally {
            mRenderLock.unlock();
        }
        // From here on, frames are drawn only after requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    // The content pane takes the size of the surface.
    @Override
    public void onSurfaceChanged(GL10 gl1, int width, int height) {
        Log.i(TAG, "onSurfaceChanged: " + width + "x" + height + ", gl10: " + gl1);
        mRenderLock.lock();
        try {
            mCanvas.setSize(width, height);
            mWidth = width;
            mHeight = height;
            // The pane is laid out at the new size in the next frame.
            mNeedLayout = true;
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        AnimationTime.update();
        mRenderLock.lock();
        try {
            onDrawFrameLocked();
        } finally {
            mRenderLock.unlock();
        }
    }

    private void onDrawFrameLocked() {
        // GL names given up since the last frame
        mCanvas.deleteRecycledResources();
        // Cleared before rendering, so a request made while rendering brings another frame.
        mRenderRequested = false;
        if (mNeedLayout) layoutContentPane();

        mGL.glClear(GL11.GL_COLOR_BUFFER_BIT);
        if (mContentView != null && !mFinished) {
            // Saved and restored, so alpha, clip or matrix left by the tree do not carry into the
            // next frame.
            mCanvas.save(GLCanvas.SAVE_FLAG_ALL);
            mContentView.render(mCanvas);
            mCanvas.restore();
        }
        synchronized (mIdleListeners) {
            // Restarts the idle runner after each frame while listeners wait.
            if (!mIdleListeners.isEmpty()) mIdleRunner.enable();
        }
    }

    // Touch goes to the content pane in its coordinates; a gesture is only followed from a DOWN
    // that the content pane took.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getAction();
        // The UP or CANCEL itself still reaches the content pane; only the flag is cleared first.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mInDownState = false;
        } else if (!mInDownState && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        mRenderLock.lock();
        try {
            boolean handled = mContentView != null && mContentView.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN && handled) {
                mInDownState = true;
            }
            return handled;
        } finally {
            mRenderLock.unlock();
        }
    }

    // Runs the idle listeners one at a time on the GL thread, between frames.
    private class IdleRunner implements Runnable {
        // true while it waits in the GL thread's queue
        private boolean mActive = false;

        @Override
        public void run() {
            OnGLIdleListener listener;
            synchronized (mIdleListeners) {
                mActive = false;
                if (mIdleListeners.isEmpty()) return;
                // The listener is taken out under the queue lock and run without it, so other
                // threads can add listeners meanwhile.
                listener = mIdleListeners.removeFirst();
            }
            mRenderLock.lock();
            boolean keepInQueue;
            try {
                keepInQueue = listener.onGLIdle(mCanvas, mRenderRequested);
            } finally {
                mRenderLock.unlock();
            }
            synchronized (mIdleListeners) {
                // A listener that returns true goes to the back, so waiting listeners take turns.
                if (keepInQueue) mIdleListeners.addLast(listener);
                // While a frame is pending the runner stays idle, and onDrawFrameLocked enables it
                // after the frame.
                if (!mRenderRequested) enable();
            }
        }

        public void enable() {
            // Keeps the runner in the GL thread's queue at most once.
            if (mActive) return;
            mActive = true;
            queueEvent(this);
        }
    }

    @Override
    public void lockRenderThread() {
        // The lock is reentrant: the holding thread may lock again, and each lock needs its own
        // unlock.
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    // The activity is finishing: frames from now on leave the content pane undrawn.
    public void finish() {
        mRenderLock.lock();
        try {
            mFinished = true;
        } finally {
            mRenderLock.unlock();
        }
    }
}
