/*
 * Trampoline activity that starts the Gallery activity with fixed intent flags and then finishes
 * at once, logging an error if Gallery cannot be found. onResume and onPause report to
 * NearMeStatistics.
 */
package com.oppo.gallery3d.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.oppo.statistics.NearMeStatistics;

public final class UsbDeviceActivity extends Activity {
    static final String TAG = "UsbDeviceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Gallery.class);
        intent.addFlags(335544320);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "unable to start Gallery activity", e);
        }
        // Runs whether or not the launch succeeded, so this activity never stays on screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NearMeStatistics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NearMeStatistics.onPause(this);
    }
}
