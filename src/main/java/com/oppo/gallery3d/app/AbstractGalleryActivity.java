/*
 * Hosts the gallery's GL-rendered screens and routes lifecycle, input and menu events to a shared
 * StateManager, mostly while the render thread is locked. A subclass must call setContentView with
 * a layout holding the GL root view, option menu bar and progress layout, because onResume,
 * onPause, onSaveInstanceState and the other lifecycle methods use that view. onCreate decides,
 * from static flags in GalleryUtils, whether to start the cloud service at once or first show a
 * network-use prompt. The data manager, cloud manager, thread pool and net helper come from the
 * application object; the state manager and several helpers are created lazily on first request.
 */
package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.cabc.CabcManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.oppo.DocFb.OppoDocFb;
import com.oppo.cloud.CloudManager;
import com.oppo.cloud.CloudUserActionStatistics;
import com.oppo.cloud.ServiceHelper;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.actionbar.MyActionBar;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.ui.GLRoot;
import com.oppo.gallery3d.ui.GLRootView;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.DlnaHelper;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.widget.OppoOptionMenuBar;

import dalvik.system.VMRuntime;

public class AbstractGalleryActivity extends FragmentActivity implements
        GalleryActivity {
    private static final String TAG = "AbstractGalleryActivity";

    private GLRootView mGLRootView;
    private StateManager mStateManager;
    private GalleryActionBar mActionBar;
    protected MyActionBar mMyActionBar;
    protected OppoOptionMenuBar mOptionMenuBar;
    private RelativeLayout mRelativeLayout;
    private OrientationManager mOrientationManager;
    private TransitionStore mTransitionStore = new TransitionStore();
    /**
     * Checked by toggleStatusBarByOrientation; once true, the window's fullscreen flag is never
     * changed by this class.
     */
    private boolean mDisableToggleStatusBar;
    private TabViewManager mTabViewManager;
    private ViewPagerHelper mViewPagerHelper;
    private ServiceHelper mServiceHelper;
    private DlnaHelper mDlnaHelper;
    private ImageButton mDocButton;
    /**
     * Stays null unless GalleryUtils.isOpenCABC() is false and getCabcManagerInstance succeeded;
     * onResume and onPause skip it when null.
     */
    private CabcManager mCabcManager = null;
    /**
     * Set when onCreate launches the network-use prompt, so code in subclasses can tell that the
     * prompt is showing.
     */
    protected boolean mIsNetRemindShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debugger.debugThreadPool(TAG, "onCreate: ");
        mOrientationManager = new OrientationManager(this);
        // True for every subclass except Gallery; only the Gallery entry point runs the cloud and
        // network-prompt logic below.
        boolean fromOtherPath = entryFromOtherPath();
        // Runs before toggleStatusBarByOrientation, so that call returns early and leaves the
        // window flags alone.
        disableToggleStatusBar();
        try {
            VMRuntime.getRuntime().clearGrowthLimit();
        } catch (Exception e) {
            Log.w(TAG,
                    "onCreate\t Exception when call dalvik.system.VMRuntime.getRuntime().clearGrowthLimit()");
        }
        toggleStatusBarByOrientation();
        getWindow().setBackgroundDrawable(null);
        // In a CN build the cloud service starts only once the network is already enabled;
        // otherwise the user may first be asked. Outside CN it starts at once and both static
        // flags are set.
        if (!fromOtherPath && (GalleryUtils.SWITCHER_MAP_GALLERY || GalleryUtils.isSupportClound())) {
            if (GalleryUtils.isCN()) {
                if (GalleryUtils.mNetworkEnable) {
                    initCloudService();
                    GalleryUtils.mNetworkEnable = true;
                } else if ((!GalleryUtils.getBooleanPref(this, "use_network_remind", false) && !GalleryUtils.mHadStarted)
                        || (!GalleryUtils.getBooleanPref(this, "disable_network_remind", false) && !GalleryUtils.mHadStarted)) {
                    try {
                        Intent intent2 = getIntent();
                        String action = intent2.getAction();
                        // The addtag action never gets the prompt, and the review action marks it
                        // as coming from the camera.
                        if (!"com.oppo.gallery3d.addtag".equalsIgnoreCase(action)) {
                            Intent intent = new Intent();
                            if ("com.oppo.gallery3d.action.review".equalsIgnoreCase(action)) {
                                intent.putExtra("IsFromCamera", true);
                            }
                            // SINGLE_TOP keeps a second copy of the prompt from stacking if one is
                            // already on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setClass(this, UseNetChangeActivity.class);
                            startActivity(intent);
                            mIsNetRemindShow = true;
                        }
                    } catch (Exception e) {
                    }
                    // Set even if starting the prompt threw, so the prompt is tried at most once
                    // until onDestroy.
                    GalleryUtils.mHadStarted = true;
                }
            } else {
                initCloudService();
                GalleryUtils.mNetworkEnable = true;
                GalleryUtils.mHadStarted = true;
            }
        }
        // Only when isOpenCABC() is false is a manager fetched; onResume then closes CABC and
        // onPause opens it again.
        if (GalleryUtils.isOpenCABC() == false) {
            try {
                mCabcManager = CabcManager.getCabcManagerInstance();
            } catch (Exception e) {
            }
        }
    }

    // Initializes the cloud service
    private void initCloudService() {
        // Runs on every call, including each onResume while the network is enabled; the
        // ServiceHelper, by contrast, is made only once and only when cloud support is on.
        CloudUserActionStatistics.launchClickAgent(getApplicationContext());
        if (GalleryUtils.isSupportClound()) {
            if (mServiceHelper == null) {
                mServiceHelper = new ServiceHelper(this);
            }
        }
    }
    
    private boolean entryFromOtherPath() {
        return !(this instanceof Gallery);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Locking the render thread keeps GL rendering from reading screen state while
        // StateManager writes it into the bundle.
        mGLRootView.lockRenderThread();
        try {
            super.onSaveInstanceState(outState);
            getStateManager().saveState(outState);
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    	// mStateManager is read directly rather than through getStateManager, so it relies on a
    	// state manager having been created before the first configuration change.
    	mStateManager.onConfigurationChange(config);
    	toggleStatusBarByOrientation();
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    @Override
    public DataManager getDataManager() {
        return ((GalleryApp) getApplication()).getDataManager();
    }
    
    @Override
    public CloudManager getCloudManager(){
        return ((GalleryApp) getApplication()).getCloudManager();
    }

    @Override
    public ThreadPool getThreadPool() {
        return ((GalleryApp) getApplication()).getThreadPool();
    }

    @Override
    public synchronized StateManager getStateManager() {
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }

    @Override
    public GLRoot getGLRoot() {
        return mGLRootView;
    }

    @Override
    public OrientationManager getOrientationManager() {
        return mOrientationManager;
    }

    @Override
    public void setContentView(int resId) {
        // The layout must contain gl_root_view, progress_layout and oppo_option_menu_bar;
        // findViewById gives null for a missing id and the calls below would then fail.
        super.setContentView(resId);
        mViewPagerHelper = new ViewPagerHelper(this);
        mGLRootView = (GLRootView) findViewById(R.id.gl_root_view);
        // The GL root shows the ViewPagerHelper's GL pager as its content pane, so the helper has
        // to exist before this line.
        mGLRootView.setContentPane(mViewPagerHelper.getGlViewPager());
        mRelativeLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.oppo_option_menu_bar);
        Resources rs = getResources();
        mOptionMenuBar
                .setBackgroundDrawable(rs.getDrawable(R.drawable.option_menu_background));
        // Item backgrounds and the divider are cleared so only the bar-wide background set just
        // above is drawn.
        mOptionMenuBar.setMajorMenuItemBackground(null, null, null, null);
        mOptionMenuBar.setMajorMenuItemDivider(null);
        mOptionMenuBar
                .setMajorOperationMenuBarHeight(rs
                        .getDimensionPixelSize(R.dimen.major_operation_height));
    }

    /**
     * Not called from this class; a subclass calls it, and getTabViewManager returns null until it
     * has.
     */
    protected void initTab() {
        if (mTabViewManager == null) {
            mTabViewManager = new TabViewManager(this);
        }
    }

    @Override
    protected void onStart() {
        Debugger.debugThreadPool(TAG, "onStart: ");
        super.onStart();

    }

   

    @Override
    protected void onStop() {
        Debugger.debugThreadPool(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the cloud setup on resume so a network enabled while the activity was paused
        // takes effect.
        if (GalleryUtils.mNetworkEnable) {
            initCloudService();
        }
        if (mCabcManager != null) {
            mCabcManager.closeCabc();
        }
        // StateManager and DataManager resume under the render lock; the GL view and orientation
        // manager resume only afterwards, so the first frames see resumed state.
        mGLRootView.lockRenderThread();
        try {
            getStateManager().resume();
            getDataManager().resume();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        mGLRootView.onResume();
        mOrientationManager.resume();
    }

    @Override
    protected void onPause() {
        Debugger.debugThreadPool(TAG, "onPause: ");
        super.onPause();
        // Pause runs in the reverse order of onResume: orientation tracking and GL rendering stop
        // before state and data pause under the lock.
        mOrientationManager.pause();
        mGLRootView.onPause();
        mGLRootView.lockRenderThread();
        try {
            getStateManager().pause();
            getDataManager().pause();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        // The shared thumbnail and byte-buffer pools are emptied on every pause to free memory
        // while the activity is in the background.
        MediaItem.getMicroThumbPool().clear();
        MediaItem.getThumbPool().clear();
        MediaItem.getBytesBufferPool().clear();
        if (mCabcManager != null) {
            mCabcManager.openCabc();
        }
    }

    @Override
    public void finish() {
        // The GL root is finished before super.finish so rendering ends before the activity is
        // torn down.
        mGLRootView.finish();
        super.finish();
        Intent intent = getIntent();
        // The special exit animation applies only when the launching intent set open_from_dialog
        // to true.
        if (intent != null
                && intent.getBooleanExtra("open_from_dialog",
                        false)) {
            overridePendingTransition(201981963, 201981962);
        }
    }

    @Override
    protected void onDestroy() {
        Debugger.debugThreadPool(TAG, "onDestroy: ");
        super.onDestroy();
        // Resetting this lets the next Gallery launch in the same process show the network prompt
        // again.
        GalleryUtils.mHadStarted = false;
        mGLRootView.lockRenderThread();
        try {
            getStateManager().destroy();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        if (mServiceHelper != null) {
            mServiceHelper.destroy();
        }

        if (mDlnaHelper != null) {
            mDlnaHelper.onDestroy();
            mDlnaHelper = null;
        }
        // The byte-buffer pool is left alone here; onPause, which runs before onDestroy, has
        // already cleared all three pools.
        MediaItem.getMicroThumbPool().clear();
        MediaItem.getThumbPool().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            android.content.Intent data) {
        mGLRootView.lockRenderThread();
        try {
            // Results go to the StateManager, which passes them to the screen that asked for them,
            // under the render lock.
            getStateManager().notifyActivityResult(requestCode, resultCode,
                    data);
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled only by the StateManager; super.onBackPressed is never called, so the
        // activity finishes only if a state finishes it.
        GLRoot root = getGLRoot();
        root.lockRenderThread();
        try {
            getStateManager().onBackPressed();
        } finally {
            root.unlockRenderThread();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The StateManager gets the key first; the framework's default handling runs only when it
        // returns false.
        if (getStateManager().onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getStateManager().onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The StateManager hears of the focus change before the framework does.
        getStateManager().onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public GalleryActionBar getGalleryActionBar() {
        if (mActionBar == null) {
            mActionBar = new GalleryActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GLRoot root = getGLRoot();
        root.lockRenderThread();
        try {
            // The result is returned from inside the try, so the lock is still released by the
            // finally block.
            return getStateManager().itemSelected(item);
        } finally {
            root.unlockRenderThread();
        }
    }

    protected void disableToggleStatusBar() {
        mDisableToggleStatusBar = true;
    }

    /**
     * Fullscreen in landscape, status bar shown in portrait; onConfigurationChanged calls this
     * again after each rotation.
     */
    private void toggleStatusBarByOrientation() {
        if (mDisableToggleStatusBar) {
            return;
        }
        Window win = getWindow();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public TransitionStore getTransitionStore() {
        return mTransitionStore;
    }

    @Override
    public TabViewManager getTabViewManager() {
        return mTabViewManager;
    }

    @Override
    public ViewPagerHelper getViewPagerHelper() {
        return mViewPagerHelper;
    }

    @Override
    public OppoOptionMenuBar getOppoOptionMenuBar() {
        return mOptionMenuBar;
    }

    @Override
    public MyActionBar getMyActionBar() {
        if (mMyActionBar == null) {
            mMyActionBar = new MyActionBar(this);
        }
        return mMyActionBar;
    }

    @Override
    public ServiceHelper getServiceHelper() {
        // Null unless initCloudService has run with cloud support on.
        return mServiceHelper;
    }

    @Override
    public DlnaHelper getDlnaHelper() {
        // Created on first request; onDestroy calls its onDestroy and clears the field.
        if (mDlnaHelper == null) {
            mDlnaHelper = new DlnaHelper(this);
        }
        return mDlnaHelper;
    }

    @Override
    public NetHelper getNetHelper() {
        return ((GalleryApp) getApplication()).getNetHelper();
    }

    @Override
    public OppoDocFb getOppoDoc() {
        // Always null here; callers must check the result.
        return null;
    }

    @Override
    public ImageButton getOppoDocImageButton() {
        // The beautify entry over the top right of the GL view, hidden until a page shows it.
        if (mDocButton == null) {
            mDocButton = new ImageButton(this);
            mDocButton.setImageResource(R.drawable.doc_button);
            mDocButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((ViewGroup) mGLRootView.getParent()).addView(mDocButton, params);
        }
        return mDocButton;
    }

    @Override
    public Window getActivityWindow() {
        return getWindow();
    }

    @Override
    public RelativeLayout getRelativeLayout() {
        // Null until setContentView has found progress_layout.
        return mRelativeLayout;
    }
}
