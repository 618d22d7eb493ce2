/*
 * Declares what the pages reach through their activity: the data manager, cloud manager, thread
 * pool and net helper, along with the state manager, GL root, orientation manager, action bars,
 * tab and pager helpers, DLNA, document and network helpers, and the window views. Because it
 * extends GalleryContext, code that needs only the four basic queries can take that narrower type.
 */
package com.oppo.gallery3d.app;

import android.content.Context;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.oppo.DocFb.OppoDocFb;
import com.oppo.cloud.CloudManager;
import com.oppo.cloud.ServiceHelper;
import com.oppo.gallery3d.actionbar.MyActionBar;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.ui.GLRoot;
import com.oppo.gallery3d.util.DlnaHelper;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.widget.OppoOptionMenuBar;

public interface GalleryActivity extends GalleryContext {
    public Context getAndroidContext();

    public DataManager getDataManager();

    public CloudManager getCloudManager();

    public ThreadPool getThreadPool();

    /**
     * PhotoPage.open and Gallery start their pages through the state manager returned here.
     */
    public StateManager getStateManager();

    public GLRoot getGLRoot();

    public OrientationManager getOrientationManager();

    public GalleryActionBar getGalleryActionBar();

    public TransitionStore getTransitionStore();

    public TabViewManager getTabViewManager();

    public ViewPagerHelper getViewPagerHelper();

    public OppoOptionMenuBar getOppoOptionMenuBar();

    public MyActionBar getMyActionBar();

    public ServiceHelper getServiceHelper();

    public DlnaHelper getDlnaHelper();

    public NetHelper getNetHelper();

    public OppoDocFb getOppoDoc();

    /**
     * The button is shared by the pages: PhotoPage sets its click action, shows it for a document
     * photo and hides it when the page pauses.
     */
    public ImageButton getOppoDocImageButton();

    public Window getActivityWindow();

    public RelativeLayout getRelativeLayout();
}
