/*
 * Settings screen for the cloud album that keeps the auto-upload switch, a boolean in shared
 * preferences, in step with an "autoupload" column served by the albums content provider. onCreate
 * seeds that column with the closed state when it reads as none, and each onResume copies the
 * column back into the preference and the switch. When a preference changes,
 * onSharedPreferenceChanged writes the new state to the provider and posts a message to mHandler,
 * which sends the open or pause broadcast. The listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.oppo.cloud;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.Window;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.preference.OppoSwitchPreference;
import com.oppo.statistics.NearMeStatistics;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREF_NET_KEY = "pref_net_key";
    public static final String PREF_AUTO_UPLOAD_KEY = "pref_auto_upload_key";
    public static final String AUTO_UPLOAD_ACTION = "com.oppo.cloud.settings.pref_auto_upload_key";
    public static final String AUTO_PAUSE_UPLOAD_ACTION = "com.oppo.cloud.settings.pref_pause_auto_upload_key";
    private final static String ACTION = "com.oppo.gallery.AUTOUPLOAD";
    /**
     * Values stored in the provider's autoupload column; NONE is also what
     * getAutoUploadValueFromDB returns when the query yields no row.
     */
    public static final int AUTO_UPLOAD_NONE = 0;
    public static final int AUTO_UPLOAD_OPEN = 1;
    public static final int AUTO_UPLOAD_CLOSE = 2;
    public static final String[] PROJECTION = new String[] {
        "autoupload"
    };
    private static final String TAG = "Settings";
    
    private OppoSwitchPreference mOppoSwitchPreference;
    private PreferenceScreen mPreferenceScreen;
    private static final int MSG_UPLOAD_CLOSE = 1;
    private static final int MSG_UPLOAD_OPEN  = 2;
    private Context mContext;
    
    private SharedPreferences mPrefs;
    /**
     * Created during field initialization, so it uses the looper of the thread that builds the
     * activity; each known message kind maps to one broadcast action and any other value is
     * ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_UPLOAD_CLOSE:
                    Intent intentPause = new Intent(AUTO_PAUSE_UPLOAD_ACTION);
                    sendBroadcast(intentPause);
                    break;
                case MSG_UPLOAD_OPEN:
                    Intent intentOpen = new Intent(AUTO_UPLOAD_ACTION);
                    sendBroadcast(intentOpen);
                    break;
                default:
                    break;
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView install the
        // content, otherwise the request fails.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oppo_setting_preference);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        getActionBar().setHomeButtonEnabled(true);
        addPreferencesFromResource(R.xml.cloud_album_settings);
        /*
         * Use PreferenceScreen to register the preference events. 
         */
        mPreferenceScreen = getPreferenceScreen();
        mPreferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        findPrefView();
        // A missing row and a stored 0 both read as NONE, so the first visit inserts CLOSE; for
        // example, an empty table gets one row with autoupload set to 2.
        if (getAutoUploadValueFromDB() == AUTO_UPLOAD_NONE) 
            putDefaultValue(AUTO_UPLOAD_CLOSE);
    }
    
    private void findPrefView() {
        mOppoSwitchPreference = (OppoSwitchPreference) findPreference(PREF_AUTO_UPLOAD_KEY);
    }
    
    /**
     * Called from onResume: CLOSE in the provider forces the preference and switch to false, and
     * any other value (OPEN, or NONE when no row could be read) forces them to true. A write
     * happens only when the stored boolean differs, so an unchanged state commits nothing.
     */
    private void initSettingsPrefs() {
        if (getAutoUploadValueFromDB() == AUTO_UPLOAD_CLOSE) {
            if (mPrefs.getBoolean(PREF_AUTO_UPLOAD_KEY, false)) {
                mPrefs.edit().putBoolean(PREF_AUTO_UPLOAD_KEY, false).commit();
                mOppoSwitchPreference.setChecked(false);
            }
        } else {
            if (!mPrefs.getBoolean(PREF_AUTO_UPLOAD_KEY, false)) {
                mPrefs.edit().putBoolean(PREF_AUTO_UPLOAD_KEY, true).commit();
                mOppoSwitchPreference.setChecked(true);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        if (id == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Handles every key: the net key is written back with its own value, and any other key is
     * treated as the auto-upload switch.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
        if (key.equals(PREF_NET_KEY)) {
            if (sharedPreferences.getBoolean(PREF_NET_KEY, false)) {
                sharedPreferences.edit().putBoolean(PREF_NET_KEY, true).commit();
            } else {
                sharedPreferences.edit().putBoolean(PREF_NET_KEY, false).commit();
            }
        } else {
            // Enabling stores OPEN in the provider and replaces any pending open message, so rapid
            // toggles leave at most one queued broadcast of each kind; disabling does the same
            // with CLOSE and the pause action.
            if (sharedPreferences.getBoolean(PREF_AUTO_UPLOAD_KEY, false)) { 
                sharedPreferences.edit().putBoolean(PREF_AUTO_UPLOAD_KEY, true).commit();
                updateAutoUploadPre(AUTO_UPLOAD_OPEN);
                mHandler.removeMessages(MSG_UPLOAD_OPEN);
                mHandler.sendEmptyMessage(MSG_UPLOAD_OPEN);
            } else {
                sharedPreferences.edit().putBoolean(PREF_AUTO_UPLOAD_KEY, false).commit();
                updateAutoUploadPre(AUTO_UPLOAD_CLOSE);
                mHandler.removeMessages(MSG_UPLOAD_CLOSE);
                mHandler.sendEmptyMessage(MSG_UPLOAD_CLOSE);
            }
        }      
    }

    private void updateAutoUploadPre(int status) {
        ContentValues value = new ContentValues();
        value.put("autoupload", status);
        // The null selection makes the update apply to every row the provider matches for this
        // URI.
        getContentResolver().update(AlbumsProvider.AUTO_UPLOAD_URI, value, null, null);
    }

    private void putDefaultValue(int status) {
        ContentValues value = new ContentValues();
        value.put("autoupload", status);
        getContentResolver().insert(AlbumsProvider.AUTO_UPLOAD_URI, value);
    }
    
    /**
     * Returns column 0 of the first row, or 0 (NONE) when the cursor is null or empty; the finally
     * block closes the cursor even if reading throws.
     */
    public int getAutoUploadValueFromDB() {
        int status = 0;
        Cursor cursor = getContentResolver().query(AlbumsProvider.AUTO_UPLOAD_URI, PROJECTION, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(0);
            } 
        } finally {
            Utils.closeSilently(cursor);
        } 
        return status;
    }

    @Override
    public void finish() {
        super.finish();
        int animation = getIntent().getIntExtra("activity-animation", 0);
        if (animation == 2) {
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so provider changes made while this screen was hidden show up on
        // the switch.
        initSettingsPrefs();
        NearMeStatistics.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        NearMeStatistics.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the preferences stop calling back into a
        // destroyed activity.
        mPreferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
