package com.oppo.gallery3d.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.OppoMenuHelper;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

// One page of a gallery activity. The StateManager keeps the pages on a stack and passes the
// activity's lifecycle, keys, menu items and results to the page on top.
public abstract class ActivityState {
    protected AbstractGalleryActivity mActivity;
    protected Bundle mData;
    private boolean mIsResumed = false;

    protected ActivityState() {
    }

    void initialize(AbstractGalleryActivity activity, Bundle data) {
        mActivity = activity;
        mData = data;
    }

    public Bundle getData() {
        return mData;
    }

    // Shows the view as the page's content inside the activity's GL pager; null shows nothing.
    protected void setContentPane(GLView content) {
        mActivity.getViewPagerHelper().setContentPane(content);
    }

    protected void onCreate(Bundle data, Bundle storedState) {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onBackPressed() {
        mActivity.getStateManager().finishState(this);
    }

    protected boolean onItemSelected(MenuItem item) {
        return false;
    }

    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }

    // The menus are shared by every page; only the resumed page on top may change them.
    protected boolean isUpdateMenuEnable() {
        return mIsResumed && mActivity.getStateManager().getTopState() == this;
    }

    protected void onUpdateMenu() {
        mActivity.getOppoOptionMenuBar().invalidateOptionMenuBar();
        mActivity.invalidateOptionsMenu();
    }

    // Fills the option menu bar with the menu resource and enables the items of the operations; a
    // pressed item goes to the page on top as a menu item.
    protected void setOptionMenu(int menuRes, int supportOperation) {
        OppoOptionMenuBar bar = mActivity.getOppoOptionMenuBar();
        bar.setMajorOperationVisibility(View.VISIBLE);
        bar.setMenuItems(menuRes);
        bar.setOnOptionsItemSelectedListener(new OppoOptionMenuBar.OnOptionsItemSelectedListener() {
            @Override
            public boolean onOptionsItemSelected(OppoMenuItem item) {
                return mActivity.onOptionsItemSelected(item);
            }
        });
        OppoMenuHelper.updateMenuOperation(bar, supportOperation);
    }

    protected void onStateResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onConfigurationChanged(Configuration config) {
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
    }

    void resume() {
        mIsResumed = true;
        onResume();
        if (isUpdateMenuEnable()) {
            onUpdateMenu();
        }
    }

    void pause() {
        mIsResumed = false;
        onPause();
    }

    boolean isResumed() {
        return mIsResumed;
    }
}
