/*
 * Keeps the latest rounded device angle in mOrientation. resume and pause switch the sensor
 * listener on and off, and each known reading replaces the stored value.
 */
package com.oppo.gallery3d.app;

import android.app.Activity;
import android.view.OrientationEventListener;

// Follows the device's orientation, rounded to a multiple of 90 degrees, while the activity is resumed.
public class OrientationManager {
    private static final String TAG = "OrientationManager";

    private final Activity mActivity;
    private final MyOrientationEventListener mOrientationListener;
    /**
     * Degrees, one of 0, 90, 180 or 270; 0 until the first known reading.
     */
    private int mOrientation = 0;

    public OrientationManager(Activity activity) {
        mActivity = activity;
        mOrientationListener = new MyOrientationEventListener(activity);
    }

    public void resume() {
        mOrientationListener.enable();
    }

    public void pause() {
        mOrientationListener.disable();
    }

    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings taken while the device lies flat come as ORIENTATION_UNKNOWN and leave the
            // last value in place.
            if (orientation == ORIENTATION_UNKNOWN) return;
            // Adding 45 before the integer division rounds to the nearest quarter turn, and % 360
            // folds 360 back to 0. For example, 44 gives 0, 46 gives 90, and 340 gives 385/90*90 =
            // 360, then 0.
            mOrientation = ((orientation + 45) / 90 * 90) % 360;
        }
    }
}
