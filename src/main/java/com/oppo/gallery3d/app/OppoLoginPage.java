/*
 * A state that shows a login view until the cloud account is signed in, then carries on with the
 * request named in its data. In onResume it shows the login view if the switch flag is set or no
 * account is logged in; otherwise it clears the content and runs continueCommand. A switch request
 * replaces this state with AlbumSetPage on the cloud path. An upload request either does the same
 * to choose a target album or ends the activity with RESULT_OK.
 */
package com.oppo.gallery3d.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.gallery3d.ui.OppoLoginView;

public class OppoLoginPage extends ActivityState {

	private static final String TAG = "OppoLoginPage";
	/**
	 * When true, the login view hides its button and the page switches to AlbumSetPage at the
	 * first menu update that is enabled.
	 */
	public static final String KEY_SWITCH_SET_PAGE = "switch2setpage";
	private boolean mSwitch2setpage = false;
	private boolean mIsChooseUploadTargetAlbum;

	public static final String EXTRA_DATA = "_data";
	public static final String LOGIN_REQUEST = "request";
	public static final int REQUEST_SWITCH_SET_PAGE = 1;
	public static final int REQUEST_UPLOAD = 2;

	private OppoLoginView mLoginView;

	@Override
	protected void onCreate(Bundle data, Bundle storedState) {
		super.onCreate(data, storedState);
		mSwitch2setpage = data.getBoolean(KEY_SWITCH_SET_PAGE,false);
		mLoginView = new OppoLoginView(mActivity);
		mLoginView.setShowButton(!mSwitch2setpage);
		mIsChooseUploadTargetAlbum = data.getBoolean("choose-upload-target-album", false);
		updateOppoActionBar();
	}

	private void updateOppoActionBar() {
		// Hides the bar's major operation only while menu updates are enabled.
		if (isUpdateMenuEnable()){
			mActivity.getOppoOptionMenuBar().setMajorOperationVisibility(View.GONE);
		}
	}

	@Override
	protected boolean onItemSelected(MenuItem item) {

        if (android.R.id.home == item.getItemId()) {
            // Home is treated as a back press handled by the base state.
            super.onBackPressed();
            return true;
        } else {
            return super.onItemSelected(item);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		mLoginView.pause();
	}

	@Override
	protected void onUpdateMenu() {
        // With the switch flag set, an enabled menu update replaces this page instead of
        // refreshing the bar.
        if (mSwitch2setpage && isUpdateMenuEnable()) {
            switch2SetPage();
        } else {
            updateOppoActionBar();
            super.onUpdateMenu();
        }
    }

	@Override
    protected void onResume() {

		if(mSwitch2setpage || !OcloudAccountAgent.isLogin(mActivity.getAndroidContext())){
			setContentPane(mLoginView);
			mLoginView.resume();
			updateOppoActionBar();
			super.onResume();

		}else{
			// No login view is needed here, so the content pane is cleared before continuing.
			setContentPane(null);
			continueCommand();
			super.onResume();
		}
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	private void continueCommand() {

		// A missing request key yields 0, which matches no case and leaves the page in place.
		int requst = getData().getInt(LOGIN_REQUEST);
		switch (requst) {
		case REQUEST_SWITCH_SET_PAGE:
			switch2SetPage();
			break;

		case REQUEST_UPLOAD:
			if(mIsChooseUploadTargetAlbum){
				// go to choose upload target album page
				switch2SetPage();
			}else{
				Activity act = (Activity) mActivity;
				// Reports success to whoever started the activity and closes it.
				act.setResult(act.RESULT_OK);
				act.finish();
			}
			break;

		default:
			break;
		}
	}

	private void switch2SetPage() {

		// Starts from a copy of this page's data, so the request and other extras carry over to
		// AlbumSetPage.
		Bundle bundle = new Bundle(getData());
		if(mIsChooseUploadTargetAlbum){
			bundle.putBoolean("choose-upload-target-album", true);
			bundle.putBoolean("get-album", true);
		}
		bundle.putString("media-path", "/cloud");
		mActivity.getStateManager().switchState(OppoLoginPage.this, AlbumSetPage.class, bundle);
	}

}
