/*
 * Alert-style activity that asks whether the app may use the network and stores the answer in
 * GalleryUtils static fields and boolean preferences. onCreate inflates a view with a checkbox,
 * fills mAlertParams in initDialog, shows it with setupAlert, and increments
 * GalleryUtils.mEnterNetDialogCount. When it is started with the IsFromCamera extra while the
 * keyguard is locked, onResume sets window flags and registers a screen-off receiver that closes
 * the dialog. onPause unregisters that receiver.
 */
package com.oppo.gallery3d.app;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;

public class UseNetChangeActivity extends AlertActivity {
    private static final String TAG = "UseNetChangeActivity";
    private CheckBox mCheckBox;
    private boolean mIsDisPlayOnLock = false;
    private boolean mIsFromCamera;
    /**
     * Records whether onResume registered the receiver, so onPause unregisters only what was
     * registered.
     */
    private boolean mIsRegister = false;
    private String mMessage;
    protected BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                Debugger.v(TAG, "mScreenOffReceiver(), mIsFromCamera: " + UseNetChangeActivity.this.mIsFromCamera + ",mIsDisPlayOnLock:" + UseNetChangeActivity.this.mIsDisPlayOnLock);
                // Acts only when the activity came from the camera and the keyguard was locked at
                // the last onResume; it clears the window flag set there and then finishes.
                if (mIsFromCamera && mIsDisPlayOnLock) {
                    getWindow().setFlags(0, 524288);
                    finish();
                }
            }
        }
    };
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setupAlert, because window features must be set
        // before content is added.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        this.mView = LayoutInflater.from(this).inflate(R.layout.use_network_dialog, null);
        this.mIsFromCamera = getIntent().getBooleanExtra("IsFromCamera", false);
        this.mCheckBox = (CheckBox) this.mView.findViewById(R.id.cb_isShow);
        // Starts checked. Its listener does nothing, and the state is only read when a dialog
        // button is clicked.
        this.mCheckBox.setChecked(true);
        this.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // Must come before setupAlert, which builds the dialog from mAlertParams.
        initDialog();
        setupAlert();
        // Counted after initDialog, so the first dialog in the process sees a count of 0 when it
        // chooses its text.
        GalleryUtils.mEnterNetDialogCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mIsFromCamera) {
            updateLockMode();
            if (this.mIsDisPlayOnLock) {
                getWindow().setFlags(524288, 524288);
                IntentFilter mScreenOffFilter = new IntentFilter();
                mScreenOffFilter.addAction("android.intent.action.SCREEN_OFF");
                registerReceiver(this.mScreenOffReceiver, mScreenOffFilter);
                this.mIsRegister = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Debugger.d(TAG, "onPause");
        if (this.mIsRegister) {
            unregisterReceiver(this.mScreenOffReceiver);
            this.mIsRegister = false;
        }
    }

    private void initDialog() {
        Debugger.v(TAG, "UseNetChangeActivity initDialog");
        // Detaches the reused view from any earlier parent so it can be placed into the alert
        // again.
        if (this.mView != null && this.mView.getParent() != null) {
            ((ViewGroup) this.mView.getParent()).removeAllViews();
        }
        int resId;
        // For example, on the first show with mNetworkDisable true the count is 0, so the reminder
        // text is used; on a later show the count is 1 and the permit text is used. With the
        // network not disabled, the permit text is used only if disable_network_remind is stored
        // as true.
        if ((GalleryUtils.mEnterNetDialogCount > 0 && GalleryUtils.mNetworkDisable) || (!GalleryUtils.mNetworkDisable && GalleryUtils.getBooleanPref(this, "disable_network_remind", false))) {
            resId = R.string.permit_app_use_network;
        } else {
            resId = R.string.user_network_remind_info;
        }
        AlertController.AlertParams p = this.mAlertParams;
        this.mMessage = getResources().getString(resId);
        p.mTitle = getString(resId);
        this.mAlertParams.mMessage = getResources().getString(resId);
        this.mAlertParams.mPositiveButtonText = getString(R.string.sure_use_network);
        this.mAlertParams.mPositiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting enables the network and stores the checkbox state under
                // use_network_remind.
                GalleryUtils.mNetworkEnable = true;
                if (UseNetChangeActivity.this.mCheckBox.isChecked()) {
                    GalleryUtils.setBooleanPref(UseNetChangeActivity.this, "use_network_remind", true);
                } else {
                    GalleryUtils.setBooleanPref(UseNetChangeActivity.this, "use_network_remind", false);
                }
            }
        };
        this.mAlertParams.mNegativeButtonText = getString(R.string.refuse_network);
        this.mAlertParams.mNegativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusing disables the network and stores the checkbox state under
                // disable_network_remind, the preference that initDialog reads.
                GalleryUtils.mNetworkEnable = false;
                if (UseNetChangeActivity.this.mCheckBox.isChecked()) {
                    GalleryUtils.setBooleanPref(UseNetChangeActivity.this, "disable_network_remind", true);
                } else {
                    GalleryUtils.setBooleanPref(UseNetChangeActivity.this, "disable_network_remind", false);
                }
            }
        };
        this.mAlertParams.mOnCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Cancelling counts as a refusal but writes no preference.
                GalleryUtils.mNetworkEnable = false;
                UseNetChangeActivity.this.dismiss();
            }
        };
        this.mAlertParams.mOnDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                UseNetChangeActivity.this.dismiss();
            }
        };
        this.mAlertParams.mView = this.mView;
        if ((GalleryUtils.mEnterNetDialogCount > 0 && GalleryUtils.mNetworkDisable) || (!GalleryUtils.mNetworkDisable && GalleryUtils.getBooleanPref(this, "disable_network_remind", false))) {
            this.mAlertParams.mTitle = getResources().getString(R.string.disable_network_remind_info, new Object[]{getResources().getString(R.string.app_name)});
            this.mCheckBox.setVisibility(8);
            return;
        }
        this.mAlertParams.mTitle = getResources().getString(R.string.user_network_title);
        this.mCheckBox.setVisibility(0);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the activity with no transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Records whether the keyguard is locked right now; onResume calls this only for camera
     * launches.
     */
    private void updateLockMode() {
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService("keyguard");
        if (mKeyguardManager.isKeyguardLocked()) {
            this.mIsDisPlayOnLock = true;
        } else {
            this.mIsDisPlayOnLock = false;
        }
        Debugger.d(TAG, "updateLockMode, mIsDisPlayOnLock : " + this.mIsDisPlayOnLock);
    }
}
