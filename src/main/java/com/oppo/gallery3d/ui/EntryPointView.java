/*
 * A GL view that draws a banner across its whole area and reports single taps to a listener. The
 * EntryPointTitleMaker is created lazily on the first render, once a GLCanvas and the view width
 * are available. destroyEntryPointTexture drops the maker, and the next render builds a new one.
 * Nothing is drawn until the maker's background load has produced a texture.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.oppo.gallery3d.app.GalleryActivity;

public class EntryPointView extends GLView {
    private final GestureDetector mGestureDetector;
    private EntryPointTitleMaker.Spec mEntryPntSpec;
    private EntryPointTitleMaker mEntryPointMaker;
    /**
     * Four x,y corners that cover the view bounds, in the order bottom-left, bottom-right,
     * top-left, top-right, as passed to TrapeziformTexture.draw.
     */
    private float[] mEntryVertex = new float[8];
    private GalleryActivity mActivity;

    private Handler mHandler;
    private OnClickListener mListener;

    public interface OnClickListener {
        public void onClick();
    }

    public EntryPointView(GalleryActivity activity) {
        mActivity = activity;
        mGestureDetector = new GestureDetector((Context) activity,
                new MyGestureListener());
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    /**
     * Must be set before the first render. The spec object itself is changed later to hold the
     * view width.
     */
    public void setEntryPntSpec(EntryPointTitleMaker.Spec spec) {
        mEntryPntSpec = spec;
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void setVertex() {
        mEntryVertex[0] = 0;
        mEntryVertex[1] = mBounds.height();
        mEntryVertex[2] = mBounds.width();
        mEntryVertex[3] = mEntryVertex[1];
        mEntryVertex[4] = 0;
        mEntryVertex[5] = 0;
        mEntryVertex[6] = mEntryVertex[2];
        mEntryVertex[7] = mEntryVertex[5];
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        if (renderEntryPoint(canvas)) {
            invalidate();
        }
    }

    private void initEntryPointTex(GLCanvas canvas) {
        EntryPointTitleMaker.Spec spec = mEntryPntSpec;
        // Writes the view width into the caller's spec, so the loaded picture is cut to exactly
        // fill the view horizontally.
        spec.mBgWidth = this.getWidth();
        mEntryPointMaker = new EntryPointTitleMaker(mActivity, spec);
        setVertex();
        mEntryPointMaker.setGLCanvas(canvas);
        mEntryPointMaker.registerSharedPrefListener();
        mEntryPointMaker.registerContentObserver(mHandler);
    }

    /**
     * The field is cleared before cleanup, so the next render builds a fresh maker and starts the
     * load again.
     */
    public void destroyEntryPointTexture() {
        if (mEntryPointMaker != null) {
            EntryPointTitleMaker maker = mEntryPointMaker;
            mEntryPointMaker = null;
            maker.unregisterSharedPrefListener();
            maker.unregisterContentObserver();
            maker.recycle();
        }
    }

    private boolean renderEntryPoint(GLCanvas canvas) {
        boolean wantRender = false;
        if (mEntryPointMaker == null) {
            initEntryPointTex(canvas);
        }
        // Null while the picture is still loading, and the method then returns true to ask for
        // another frame.
        TrapeziformTexture bt = mEntryPointMaker.getTexture(false);
        if (bt != null) {
            bt.draw(canvas, mEntryVertex);
        } else {
            wantRender = true;
        }
        return wantRender;
    }

    private class MyGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * A tap counts as handled only when a listener is set.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mListener != null) {
                mListener.onClick();
                return true;
            }
            return false;
        }

    }
}
