package com.oppo.gallery3d.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oppo.cloud.CloudMediaItem;
import com.oppo.cloud.CloudTransferManager;
import com.oppo.cloud.CreateAlbumHelper;
import com.oppo.cloud.ServiceHelper;
import com.oppo.cloud.Settings;
import com.oppo.cloud.UploadMenuSlicer;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.OppoMenuHelper;
import com.oppo.gallery3d.ui.SelectionManager;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.util.ArrayList;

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

    // The selection items of the option menu: select starts selecting, then selects all, then
    // none; cancel leaves selecting as Back does. Then the cloud items.
    protected boolean onSelectionItemSelected(int id, SelectionManager selection) {
        switch (id) {
            case R.id.action_select:
                if (!selection.inSelectionMode()) {
                    selection.enterSelectionMode();
                } else if (selection.inSelectAllMode()) {
                    selection.deSelectAll();
                } else {
                    selection.selectAll();
                }
                return true;
            case R.id.action_cancel:
                onBackPressed();
                return true;
            default:
                return onCloudItemSelected(id, selection);
        }
    }

    // The cloud items of the option menu: upload or download what the selection holds, create a
    // cloud album, open the transfer manager or the cloud settings.
    protected boolean onCloudItemSelected(int id, SelectionManager selection) {
        switch (id) {
            case R.id.action_upload:
                UploadMenuSlicer.extracted(mActivity, selection);
                return true;
            case R.id.action_download: {
                ArrayList<String> paths = new ArrayList<String>();
                for (Path path : selection.getSelected(false)) {
                    paths.add(selection.isAlbumSet() ? path.toString() : ((CloudMediaItem)
                            mActivity.getDataManager().getMediaObject(path)).filePath);
                }
                mActivity.getServiceHelper().downloadFile(selection.isAlbumSet()
                        ? ServiceHelper.KIND_DOWNLOAD_ALBUM : ServiceHelper.KIND_DOWNLOAD, paths);
                return true;
            }
            case R.id.action_create_cloud_album:
                new CreateAlbumHelper(mActivity).show();
                return true;
            case R.id.action_transfer_manager:
                mActivity.startActivity(new Intent(mActivity, CloudTransferManager.class));
                return true;
            case R.id.action_cloud_settings:
                mActivity.startActivity(new Intent(mActivity, Settings.class));
                return true;
            default:
                return false;
        }
    }

    // The cloud album chosen for the upload that waits, or none.
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        ServiceHelper helper = mActivity.getServiceHelper();
        if (requestCode != ServiceHelper.REQUEST_UPLOAD || helper == null) return;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                helper.setUploadTargetAlbum(data.getStringExtra("upload-target-album"));
            }
            helper.executeWaitConfirmJob();
        } else {
            helper.cancelWaitConfirmJob();
        }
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
