/*
 * Checks the auto-upload switch on the Settings screen against the albums provider. The autoUpload
 * helper reads the stored flag through AUTO_UPLOAD_URI. The test flips the switch and expects both
 * the stored value and the latest broadcast to follow it. It then rebuilds the screen to see the
 * switch come back checked from what was stored.
 */
package com.oppo.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.preference.OppoSwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class CloudSettingsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Reads the autoupload column of the first row, or 0 when the cursor has no rows; the finally
     * block closes the cursor even if reading it throws.
     */
    private int autoUpload() {
        Cursor cursor = mContext.getContentResolver().query(AlbumsProvider.AUTO_UPLOAD_URI,
                new String[] {"autoupload"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Calls setup() on the controller to bring the activity up to resumed, then finds the switch
     * by its key; the cast fails if that key holds another preference type.
     */
    private OppoSwitchPreference autoUploadSwitch(ActivityController<Settings> screen) {
        return (OppoSwitchPreference) screen.setup().get().findPreference(Settings.PREF_AUTO_UPLOAD_KEY);
    }

    @Test
    public void theSwitchWritesAutoUploadAndBroadcastsAndSurvivesARestart() {
        autoUpload();
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class);
        OppoSwitchPreference toggle = autoUploadSwitch(screen);
        // Once the screen is set up, the stored flag must read AUTO_UPLOAD_CLOSE before anything
        // is toggled.
        assertEquals(Settings.AUTO_UPLOAD_CLOSE, autoUpload());

        toggle.setChecked(true);
        // Runs everything queued on the main looper, so the write and broadcast caused by the
        // change are done before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.AUTO_UPLOAD_OPEN, autoUpload());
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier broadcasts do not matter; if none was
        // sent, get() throws.
        assertEquals(Settings.AUTO_UPLOAD_ACTION, sent.get(sent.size() - 1).getAction());

        // The first screen is torn down, so the new screen's checked state can only come from
        // storage.
        screen.pause().stop().destroy();
        assertTrue(autoUploadSwitch(Robolectric.buildActivity(Settings.class)).isChecked());
    }
}
