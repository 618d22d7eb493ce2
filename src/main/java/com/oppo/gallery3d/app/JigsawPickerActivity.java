/*
 * Hosts a picker for choosing images for a jigsaw. On create it opens AlbumSetPage in get-content
 * mode with the jigsaw-picker flag set, and a JigsawPicker bound to the layout collects the chosen
 * images. The picker calls back into the listener for two things: to decode a bitmap through the
 * data manager and thread pool, and to close an open AlbumPage on submit. Selected ids and paths
 * are saved when the activity is recreated and re-added in onCreate. The picker's pause, resume
 * and destroy follow the activity lifecycle.
 */
package com.oppo.gallery3d.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.util.Future;
import com.oppo.jigsaw.activity.ImageObject;
import com.oppo.jigsaw.activity.JigsawPicker;
import com.oppo.statistics.NearMeStatistics;

import java.util.ArrayList;

public class JigsawPickerActivity
        extends AbstractGalleryActivity
        implements View.OnClickListener {

    private static final String TAG = "JigsawPickerActivity";
    /**
     * Bundle key set to true in the data given to AlbumSetPage, marking that the page runs inside
     * this picker.
     */
    public static final String KEY_JIGSAW_PICKER = "jigsaw-picker";

    private JigsawPicker mPicker;
    /**
     * Background thread and handler are created lazily on the first submit that finds an AlbumPage
     * on top, and reused after that; onDestroy quits the thread.
     */
    private Handler mSubHandler;
    private HandlerThread mSubThread;
    /**
     * OnGetBitmapListener 用于JigsawPicker 获取单个Item中图片的bitmap对象
     */
    private JigsawPicker.onGetBitmapListener mGetBitmapListener =
            new JigsawPicker.onGetBitmapListener() {

                @Override
                public Bitmap onGetBitmap(int imageId) {
                    // Builds the item path from the id under LocalImage.ITEM_PATH and casts the
                    // result to LocalImage, so the id must name a local image or the cast throws.
                    LocalImage item = (LocalImage) getDataManager().getMediaObject(LocalImage.ITEM_PATH.getChild(imageId));
                    Future<Bitmap> task = getThreadPool().submit(item.requestImage(2));
                    // get() blocks the calling thread until the decode task finishes, so the
                    // picker receives the bitmap synchronously.
                    return task.get();
                }

                @Override
                public void onSubmit() {
                    //退出AlbumPage
                    if (getStateManager().getTopState() instanceof AlbumPage) {
                        finishAlbumPage();
                    }
                }

                private void finishAlbumPage() {
                    // Created only once; later submits post to the same handler.
                    if (null == mSubHandler) {
                        mSubThread = new HandlerThread("finishAlbumPage_thread");
                        mSubThread.start();
                        mSubHandler = new Handler(mSubThread.getLooper());
                    }
                    mSubHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The 100 ms wait happens on the background thread, so the UI
                                // thread is not held while waiting.
                                Thread.currentThread().sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread and pops whatever state is on top at
                                    // that moment, which after the delay may differ from the
                                    // AlbumPage checked in onSubmit.
                                    getStateManager().onBackPressed();
                                }
                            });
                        }
                    });
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a zero value, setFlags clears every window flag in the given mask.
        getWindow().setFlags(0, 66560);
        // requestWindowFeature must be called before setContentView, which is why both features
        // are requested before the layout is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.jigsaw_picker);
        setTitle(R.string.select_image);
        // The picker needs the inflated root view, so it is built only after setContentView.
        mPicker = new JigsawPicker(this, findViewById(R.id.jigsaw_picker_root), mGetBitmapListener);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Copies the extras so the flags added below do not change the intent's own bundle;
        // missing extras become an empty bundle.
        data = data == null ? new Bundle() : new Bundle(data);
        data.putBoolean("get-content", true);

        //进入AlbumSetPage
        data.putBoolean(KEY_JIGSAW_PICKER, true);
        // The top-level set path becomes AlbumSetPage's starting media path.
        data.putString("media-path", getDataManager().getTopSetPath(5));
        getStateManager().startState(AlbumSetPage.class, data);

        //初始化已选择图片列表
        if (null != savedInstanceState) {
            int[] idlist = savedInstanceState.getIntArray("id_list");
            ArrayList<String> pathlist = savedInstanceState.getStringArrayList("path_list");
            // The loop length comes from the path list, and each id is read at the same index. For
            // example, two saved paths restore idlist[0] and idlist[1] and ignore the zero slots
            // after them.
            for(int i=0; i < pathlist.size(); i++) {
                // The placeholder values are overwritten right away with the saved id and path.
                ImageObject iobj = new ImageObject(0,"");
                iobj.id = idlist[i];
                iobj.filePath = pathlist.get(i);
                mPicker.addToList(iobj);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Interaction START
    //////////////////////////////////////////////////////////////////////////

    public JigsawPicker getJigsawPicker() {
        return mPicker;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The active state gets the key first; the activity's own handler runs only if the state
        // returns false.
        return getStateManager().onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The active state decides the menu contents and the returned show flag.
        return getStateManager().createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        // Cancel closes the whole picker activity, not just the current state.
        if (item.getItemId() == R.id.action_cancel) {
            finish();
            handle = true;
        } else {
            handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel view finishes the activity; clicks from other views are ignored.
        if(v.getId() == R.id.cancel) {
            finish();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Interaction END
    //////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle START
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPause() {
        mPicker.pause();
        super.onPause();
        NearMeStatistics.onPause(JigsawPickerActivity.this);
    }

    @Override
    protected void onResume() {
        mPicker.resume();
        super.onResume();
        NearMeStatistics.onResume(JigsawPickerActivity.this);
    }

    @Override
    protected void onDestroy() {
        // quit() stops the looper, so a delayed back press posted but not yet run is dropped when
        // the activity goes away.
        mPicker.destroy();
        mPicker = null;
        if(null != mSubThread) {
            mSubThread.quit();
            mSubThread = null;
        }
        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Six slots are allocated; slots past the selected count stay 0, and onCreate reads only
        // as many ids as there are saved paths.
        int[] idlist = new int[6];
        ArrayList<String> pathlist = new ArrayList<String>();
        // Each selected image puts its id and file path at the same index, keeping the two lists
        // aligned for restoring in onCreate.
        for (int i = 0; i < mPicker.getSelectedImageList().size(); i++) {
            idlist[i] = mPicker.getSelectedImageList().get(i).getId();
            pathlist.add(mPicker.getSelectedImageList().get(i).getFilePath());
        }
        outState.putIntArray("id_list", idlist);
        outState.putStringArrayList("path_list", pathlist);
    }
    //////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle END
    //////////////////////////////////////////////////////////////////////////
}
