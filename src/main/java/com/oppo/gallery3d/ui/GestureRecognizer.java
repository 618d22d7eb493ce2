/*
 * Feeds every touch event of a view to a GestureDetector and a ScaleGestureDetector, whose
 * callbacks the two inner classes pass on to the Listener with plain coordinates. It also tracks
 * the angle between the first two pointers itself. Down and up go out straight from the event's
 * action, after both detectors have seen the event. Rotation state lives in two fields: a NaN
 * start angle means no two-finger move has been seen, and the running angle goes back to 0 after
 * each onRotateEnd.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

// Turns the touches of a view into taps, double taps, scrolls, flings, pinches and two-finger
// rotations, reported to one listener.
public class GestureRecognizer {
    public interface Listener {
        boolean onSingleTapUp(float x, float y);
        boolean onSingleTapConfirmed(float x, float y);
        boolean onDoubleTap(float x, float y);
        boolean onScroll(MotionEvent e, float dx, float dy, float totalX, float totalY);
        boolean onFling(float velocityX, float velocityY);
        boolean onScaleBegin(float focusX, float focusY);
        boolean onScale(float focusX, float focusY, float scale);
        void onScaleEnd();
        // The angle in degrees the two fingers have turned since they came down.
        void onRotate(double angle);
        void onRotateEnd(double angle);
        void onDown(float x, float y);
        void onUp();
    }

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final Listener mListener;
    /**
     * NaN while no rotation is under way; set to the pointer angle on the first two-finger move.
     */
    private double mStartAngle = Double.NaN;
    /**
     * Degrees turned so far. It stays continuous across the ±180 wrap of atan2, so it can exceed a
     * full turn.
     */
    private double mAngle;

    public GestureRecognizer(Context context, Listener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
    }

    /**
     * Both detectors see each event before onDown or onUp goes out, so their callbacks for that
     * event come first.
     */
    public void onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mListener.onDown(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mListener.onUp();
        }
        trackRotation(event, action);
    }

    private void trackRotation(MotionEvent event, int action) {
        if (event.getPointerCount() >= 2 && action == MotionEvent.ACTION_MOVE) {
            // Direction in degrees, from -180 to 180, of the line from pointer 0 to pointer 1.
            double angle = Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                    event.getX(1) - event.getX(0)));
            if (Double.isNaN(mStartAngle)) {
                // The first two-finger move only records where the fingers started; nothing is
                // reported until the next move.
                mStartAngle = angle;
            } else {
                // Step since the last report, folded into [-180, 180) so that crossing the atan2
                // seam does not look like a near-full turn. Example: start 170, mAngle 0, now -170
                // gives -340; floor((-340 + 180) / 360) is -1, so the step becomes 20.
                double delta = angle - mStartAngle - mAngle;
                delta -= 360 * Math.floor((delta + 180) / 360);
                mAngle += delta;
                mListener.onRotate(mAngle);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Lifting any pointer, or the end or cancel of the gesture, ends a rotation that had
            // started. A later two-finger move starts a new one from its own start angle.
            if (!Double.isNaN(mStartAngle)) {
                mStartAngle = Double.NaN;
                mListener.onRotateEnd(mAngle);
                mAngle = 0;
            }
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mListener.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return mListener.onSingleTapConfirmed(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mListener.onDoubleTap(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // totalX and totalY measure from the down event e1 to the current e2, while dx and dy
            // are the detector's step since its last scroll callback.
            return mListener.onScroll(e2, dx, dy, e2.getX() - e1.getX(), e2.getY() - e1.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mListener.onFling(velocityX, velocityY);
        }
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mListener.onScale(detector.getFocusX(), detector.getFocusY(),
                    detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd();
        }
    }
}
