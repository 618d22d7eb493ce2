/*
 * Headless activity that uploads the single file path passed in the "file" extra, with no layout
 * of its own. It hands the path to UploadMenuSlicer, which may start another activity with request
 * code 10001; onActivityResult then runs or cancels the queued job on the same ServiceHelper and
 * finishes. Of its GalleryActivity getters, only the data manager, cloud manager, thread pool,
 * context and service helper return objects; the rest return null.
 */
package com.oppo.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.oppo.DocFb.OppoDocFb;
import com.oppo.gallery3d.actionbar.MyActionBar;
import com.oppo.gallery3d.app.GalleryActionBar;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.app.OrientationManager;
import com.oppo.gallery3d.app.StateManager;
import com.oppo.gallery3d.app.TabViewManager;
import com.oppo.gallery3d.app.TransitionStore;
import com.oppo.gallery3d.app.ViewPagerHelper;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.ui.GLRoot;
import com.oppo.gallery3d.util.DlnaHelper;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.widget.OppoOptionMenuBar;

public class UploadActivity extends Activity implements GalleryActivity {
    /**
     * Intent extra key holding the path of the file to upload.
     */
    public static final String KEY_UPLOAD_FILE = "file";

    /**
     * Set only when a file path is present; it stays null otherwise, but then the activity
     * finishes before any request can be started.
     */
    private ServiceHelper mServiceHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        String file = getIntent().getStringExtra(KEY_UPLOAD_FILE);
        if (file != null) {
            mServiceHelper = new ServiceHelper(this);
            UploadMenuSlicer.extracted(this, mServiceHelper, file);
        } else {
            finish();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10001 is the request code UploadMenuSlicer uses; on OK the returned album (when data
        // came back) is set before the waiting job runs, and any other result drops the job.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    getServiceHelper().setUploadTargetAlbum(data.getStringExtra("upload-target-album"));
                }
                getServiceHelper().executeWaitConfirmJob();
            } else {
                getServiceHelper().cancelWaitConfirmJob();
            }
        }
        // Finishes for every request code and result, so the activity ends after one confirmation
        // round.
        finish();
    }
 
    @Override
    public DataManager getDataManager() {
        // Casts the application, so the app must be a GalleryApp; the cloud manager and thread
        // pool getters rely on the same cast.
        return ((GalleryApp) getApplication()).getDataManager();
    }
    @Override
    public CloudManager getCloudManager() {
        return ((GalleryApp) getApplication()).getCloudManager();
    }
   
    @Override
    public Context getAndroidContext() {
        // UploadMenuSlicer casts this context to Activity to call startActivityForResult.
        return  this;
    }
 
    @Override
    public ThreadPool getThreadPool() {
        return ((GalleryApp) getApplication()).getThreadPool();
    }

    @Override
    public StateManager getStateManager() {
        return null;
    }
    @Override
    public GLRoot getGLRoot() {
        return null;
    }

    @Override
    public GalleryActionBar getGalleryActionBar() {
        return null;
    }

    @Override
    public OrientationManager getOrientationManager() {
        return null;
    }

    @Override
    public TransitionStore getTransitionStore() {
        return null;
    }

    @Override
    public TabViewManager getTabViewManager() {
        return null;
    }
    
    @Override
    public ViewPagerHelper getViewPagerHelper() {
        return null;
    }
    
    @Override
    public OppoOptionMenuBar getOppoOptionMenuBar() {
        return null;
    }
 
    @Override
    public MyActionBar getMyActionBar() {
        return null;
    }

    @Override
    public ServiceHelper getServiceHelper() {
        return mServiceHelper;
    }

    @Override
    public DlnaHelper getDlnaHelper() {
        return null;
    }

    @Override
    public NetHelper getNetHelper() {
        return null;
    }

    @Override
    public OppoDocFb getOppoDoc() {
        return null;
    }

    @Override
    public ImageButton getOppoDocImageButton() {
        return null;
    }

    @Override
    public Window getActivityWindow() {
        return null;
    }

    @Override
    public RelativeLayout getRelativeLayout() {
        return null;
    }

}
