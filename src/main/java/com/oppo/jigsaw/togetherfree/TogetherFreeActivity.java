/*
 * Builds a free-form collage from the images named in the launching Intent. The user picks a
 * layout template from a grid or one of eight background papers from a horizontal strip, then
 * saves the composed picture as a JPEG and shares it. onCreate sets up the views and the first
 * paper on the UI thread, then starts a HandlerThread whose init() loads the bitmaps, lays them
 * out with template 0 and signals mMainHandler, which dismisses the loading dialog and hands the
 * photo list to OperateView. Saving and sharing are also queued on that thread, so a share posted
 * after a save reads the path that save wrote. mIsTemplate selects the active panel, and mSwitcher
 * flips between the save and share buttons.
 */
package com.oppo.jigsaw.togetherfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.oppo.gallery3d.R;
import android.util.Log;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.jigsaw.defAdapter.GalleryAdapter;
import com.oppo.jigsaw.defAdapter.GalleryAdapterBg;
import com.oppo.jigsaw.togetherTemplate.TemplateUnits;
import com.oppo.jigsaw.togetherfree.OperateView.OnChangedListener;
import com.oppo.jigsaw.togetherjoin.JoinUnit;
import com.oppo.jigsaw.utils.BitmapUtil;
import com.oppo.jigsaw.utils.SaveFile;
import com.oppo.jigsaw.utils.ToastUtil;
import com.oppo.statistics.NearMeStatistics;

import java.io.File;
import java.util.ArrayList;

public class TogetherFreeActivity extends Activity {
    
    private OperateView mOperateView;
    private ImageButton mPreButton;
    private ImageView mSaveButton;
    private ImageView mShareButton;
    private Context mContext;
    private ViewSwitcher mSwitcher; 
    private Button mTemplateButton;
    private Button mBgButton;
    private TextView mTogether_title;
    
    private GridView mGridView;
    
    private HorizontalScrollView mHorizontalScrollView;
    private RelativeLayout mRelativeLayout;
    
    private LinearLayout mRootLinearLayout;
    private LinearLayout mSubLinearLayout1;
    private LinearLayout mSubLinearLayout2;
    private LinearLayout mSubLinearLayout3;
    private LinearLayout mSubLinearLayout4;
    private LinearLayout mSubLinearLayout5;
    private LinearLayout mSubLinearLayout6;
    private LinearLayout mSubLinearLayout7;
    private LinearLayout mSubLinearLayout8;
    
    private ImageView mSubImageButton1;
    private ImageView mSubImageButton2;
    private ImageView mSubImageButton3;
    private ImageView mSubImageButton4;
    private ImageView mSubImageButton5;
    private ImageView mSubImageButton6;
    private ImageView mSubImageButton7;
    private ImageView mSubImageButton8;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Read from the Intent extra "imageIdList"; its length selects the template set
     * (JoinUnit.hasTemplate[length - 2], TemplateUnits.getXmlResIds(length)) and each id becomes
     * one SinglePhoto.
     */
    private int[] mImageIdList;
    private String[] mPathList;
    
    private BitmapProvider mBitmapProvider;
    /**
     * One SinglePhoto per input id, in input order, built once by init and recycled in onDestroy;
     * setPhotoLayout re-lays these same objects instead of creating new ones.
     */
    private ArrayList<SinglePhoto> mOriginal;
    /**
     * The objects from mOriginal after the current template is applied and SinglePhoto.sort has
     * reordered them; this is the list passed to OperateView.setPhoto.
     */
    private ArrayList<SinglePhoto> mPhotoList;
    
    private GalleryAdapter mTemplateAdapter;
    private GalleryAdapterBg mBgAdapter;
    
    private static final String TAG = "TogetherFreeActivity";
    private static final boolean DEBUG_VIEW = false;
    
    private static final int MSG_OK = 1001;
    private static final int MSG_ERR = 1002;
    private static final int MSG_INIT_COMPLETE = 1003;
    
    /**
     * True while the template grid panel is active; findView sets it true at startup, the tab
     * listeners use it to ignore taps on the tab already shown, and grid clicks use it to pick
     * template or background handling.
     */
    private boolean mIsTemplate = false;
    
    /**
     * Paper files under SaveFile.BasePaper_PATH; strip item k decodes entry k, and background
     * clicks on the grid decode the entry at the grid position.
     */
    private File mBgFileList[];
    
    /**
     * Written on the sub thread by mSaveRunnable and read there by mShareRunnable; it stays null
     * until a save returns a path.
     */
    private String path_saveFile = null;

    private HandlerThread mSubThread;
    /**
     * Bound to sub_thread's looper, so init, saves and shares run one at a time in the order they
     * were posted.
     */
    private Handler mSubHandler;

    private long mLastClickTime;

    private boolean isChanged = false;

    /**
     * Last template tapped in the grid; re-highlighted when the user returns to the template tab.
     */
    private int template_position = 0;
    private int templatebg_position = 0;

    /**
     * Number of strip items inflated by init; it matches the eight numbered view fields, listeners
     * and switch cases.
     */
    private final int BG_NUM = 8;
    
    /**
     * Runnables posted here run on the UI thread after the current step has finished.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    
    View mView = null;
    
        /**
         * Inflates one strip item and inserts it at index num; for num 0 to 7 it stores the item's
         * image and frame views in the matching numbered fields and attaches the matching
         * listener, while any other num adds the view without wiring it.
         */
        private void addViewToHorizontalScrollView(int num) {

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            
            mView = layoutInflater.inflate(R.layout.sub_item_layout_bg, null);
            
            // init calls this with num ascending from 0, so each index equals the current child
            // count and items appear in file order.
            mRootLinearLayout.addView(mView,num);
            mRootLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            
            switch (num) {
            case 0:
                mSubImageButton1 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout1 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                
                mSubImageButton1.setOnClickListener(viewClickListener1);
                break;
            case 1:
                mSubImageButton2 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout2 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton2.setOnClickListener(viewClickListener2);
                break;
            case 2:
                mSubImageButton3 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout3 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton3.setOnClickListener(viewClickListener3);
                break;
            case 3:
                mSubImageButton4 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout4 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton4.setOnClickListener(viewClickListener4);
                break;
            case 4:
                mSubImageButton5 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout5 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton5.setOnClickListener(viewClickListener5);
                break;
            case 5:
                mSubImageButton6 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout6 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton6.setOnClickListener(viewClickListener6);
                break;
            case 6:
                mSubImageButton7 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout7 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton7.setOnClickListener(viewClickListener7);
                break;
            case 7:
                mSubImageButton8 = (ImageView) mView.findViewById(R.id.sub_item_image);
                mSubLinearLayout8 = (LinearLayout) mView.findViewById(R.id.sub_item_bg);
                mSubImageButton8.setOnClickListener(viewClickListener8);
                break;

            default:
                break;
            }
        }
        
        /**
         * Each of the eight strip listeners does the same for its own index k: it brings back the
         * save button, decodes mBgFileList[k] into a new bitmap on the UI thread, sets it as
         * OperateView's paper and moves the highlight frame to item k.
         */
        private OnClickListener viewClickListener1 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[0].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                // Clearing all eight frames first keeps exactly one item highlighted; this needs
                // every numbered frame field, which are set only after init's UI runnable has
                // added the strip.
                clearAllLinearLayoutBg();
                mSubLinearLayout1.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener2 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[1].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout2.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener3 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[2].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout3.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener4 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[3].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout4.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener5 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[4].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout5.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener6 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[5].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout6.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener7 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[6].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout7.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
        
        private OnClickListener viewClickListener8 = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSwitcherNext();
                Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[7].getPath());
                mOperateView.setBasePaper(basepaperBitmap);
                
                clearAllLinearLayoutBg();
                mSubLinearLayout8.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        };
    
    /**
     * Switches to the template panel: it shows the grid container, hides the strip, swaps the tab
     * styling and reattaches the template adapter that the background tab removed.
     */
    private OnClickListener mTemplateBtnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(mIsTemplate)
                return;
            
            mHorizontalScrollView.setVisibility(View.INVISIBLE);
            mRelativeLayout.setVisibility(View.VISIBLE);
            
            mTemplateButton.setBackgroundResource(R.drawable.template_button_press);
            mTemplateButton.setTextColor(Color.WHITE);
            mBgButton.setBackgroundResource(R.drawable.background_button);
            mBgButton.setTextColor(Color.BLACK);
            
            mGridView.setAdapter(mTemplateAdapter);
           
            // setHighLightSelected does nothing if no child view exists at template_position, so
            // the highlight is posted to run after this click instead of immediately.
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    setHighLightSelected(mGridView, template_position);
                }
            });
            mIsTemplate = true;
        }
    };
    
    /**
     * Switches to the background panel: it fills the strip thumbnails, shows the strip, hides the
     * grid container and detaches the grid adapter; paper choices then come from the strip
     * listeners.
     */
    private OnClickListener mBgBtnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(!mIsTemplate)
                return;
            
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    initAllBg();
                }
            });
            
            mHorizontalScrollView.setVisibility(View.VISIBLE);
            mRelativeLayout.setVisibility(View.INVISIBLE);
            
            mTemplateButton.setBackgroundResource(R.drawable.template_button);
            mTemplateButton.setTextColor(Color.BLACK);
            mBgButton.setBackgroundResource(R.drawable.background_button_press);
            mBgButton.setTextColor(Color.WHITE);
            
            mGridView.setAdapter(null);
            
            mIsTemplate = false;
        }
    };
    
    /**
     * Sharing is queued on the sub thread behind any pending save, so mShareRunnable sees that
     * save's result.
     */
    private OnClickListener mShareButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mSubHandler.post(mShareRunnable);
        }
    };
    
    private OnClickListener mPreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Lets the title act as a back button: the activity finishes on ACTION_UP, and returning true
     * consumes the whole gesture so the UP event arrives.
     */
    private OnTouchListener mPreClickListener2 = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                Log.v(TAG, "MotionEvent.ACTION_DOWN");
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                Log.v(TAG, "MotionEvent.ACTION_UP");
                finish();
            }
            return true;
        }
    };
    
    private Runnable mShareRunnable = new Runnable() {

        @Override
        public void run() {
            final String path = path_saveFile;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (path == null) {
                        ToastUtil.showShortTime(mContext, R.string.create_bitmap_fail);
                    } else {
                        Uri uri2 = Uri.fromFile(new File(path));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri2);
                        startActivity(Intent.createChooser(shareIntent,
                                getResources().getString(R.string.send_to)));

                    }
                }
            });

        }
    };
    
    /**
     * Renders and writes the collage through saveFile, registers the result with
     * BitmapUtil.addFileInDB, then on the UI thread dismisses the progress dialog and toasts
     * either the failure text or the completion text followed by the path.
     */
    private Runnable mSaveRunnable = new Runnable() {
        
        @Override
        public void run() {
            
            
            path_saveFile = saveFile();
            BitmapUtil.addFileInDB(mContext, path_saveFile);
            
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    String save_tip = "";
                    if(path_saveFile == null){
                        save_tip = getString(R.string.create_bitmap_fail);
                    } else {
                        save_tip = getString(R.string.save_jigsaw_complete) + path_saveFile;
                    }
                    ToastUtil.showShortTime(mContext, save_tip);
                }
            });
        }
    };
    
    /**
     * Shows the saving dialog, queues the save and flips the switcher to the share button; later
     * changes in OperateView, the grid or the strip flip it back to save.
     */
    private OnClickListener mSubmitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mProgressDialog.setMessage(getString(R.string.saving_image));
            mProgressDialog.show();
            mSubHandler.post(mSaveRunnable);
            mSwitcher.showNext();
        }
    };
    
    /**
     * Any new choice brings back the save button if share is showing, records the position for the
     * active panel and routes the click to template or background handling.
     */
    private OnItemClickListener mGridViewClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if(mSwitcher.getNextView().getId() == R.id.together_btn_save) {
                mSwitcher.showNext();
            }
            
            if (mIsTemplate) {
                template_position = position;
                selectOrClickForTemplate(parent, v, position, id);
            } else {
                templatebg_position = position;
                selectOrClickForBackGround(parent, v, position, id);
            }
        }
    };
    
    /**
     * Created in a field initializer with the no-argument Handler constructor, so it runs on the
     * looper of the thread constructing the activity, where these messages also touch views.
     * MSG_OK follows a template change, MSG_INIT_COMPLETE also slides the grid in, and MSG_ERR
     * closes the activity. The photos are passed to OperateView only when its drawPhotoState is 1.
     */
    Handler mMainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_OK:
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    if (mOperateView.drawPhotoState == 1) {
                        mOperateView.setPhoto(mPhotoList);
                    }
                    break;
                    
                case MSG_ERR:
                    TogetherFreeActivity.this.finish();
                    break;
                    
                case MSG_INIT_COMPLETE:

                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();

                    if (mOperateView.drawPhotoState == 1) {
                        mOperateView.setPhoto(mPhotoList);
                    }
                    
                    runGridviewAnim();

                    break;
                    
            }
        }
    };
    
    /**
     * The order matters: initParams supplies the Intent data that the later steps use, and
     * findView must set the view fields before listeners, paper and change callback use them. The
     * sub thread starts last, so init runs only after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_together_free);
        
        initParams();
        
        initDialog();
        
        findView();
        
        viewListener();
        
        initBasePaper();
        
        setChangedListener();
        
        mSubThread = new HandlerThread("sub_thread");
        mSubThread.start();
        mSubHandler = new Handler(mSubThread.getLooper());
        mSubHandler.post(new Runnable() {
            
            @Override
            public void run() {
                init();
            }
        });
    }
    
    /**
     * Applies the first paper file at startup, matching the highlight that init puts on strip item
     * 1 (index 0).
     */
    private void initBasePaper(){
        // init basepaper
        mBgFileList = BitmapUtil.getImgPath(SaveFile.BasePaper_PATH,false);
        Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[0].getPath());
        mOperateView.setBasePaper(basepaperBitmap);
    }
    
    /**
     * Any edit reported by OperateView brings the save button back, because the canvas no longer
     * matches the last saved file.
     */
    private void setChangedListener(){
        mOperateView.setChangedListener(new OnChangedListener() {
            @Override
            public void OnViewChanged() {
                if (mSwitcher.getNextView().getId() == R.id.together_btn_save)
                    mSwitcher.showNext();
            }
        });
    }
    /**
     * Runs on the sub thread. runOnUiThread and mHandler both post to the main looper, so the
     * strip and template adapter are set up before the item-0 highlight runs. If any bitmap cannot
     * be loaded, the method shows a toast and sends MSG_ERR delayed by 1000 ms, so the toast is
     * visible before the activity finishes. Otherwise it lays out template 0 and sends
     * MSG_INIT_COMPLETE.
     */
    private void init(){
        
        initAdapter();
 
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mGridView.setAdapter(mTemplateAdapter); 
                for(int i=0;i<BG_NUM;i++){
                    addViewToHorizontalScrollView(i);
                }
                mSubLinearLayout1.setBackgroundResource(R.drawable.item_gallery_bg_down);
            }
        });
        
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                setHighLightSelected(mGridView, 0);
            }
        });
        
        
        mBitmapProvider = new BitmapProvider(this, mImageIdList, mPathList);
        try {
            mOriginal = new ArrayList<SinglePhoto>();
            for (int i = 0; i < mImageIdList.length; i++) {
                if(mBitmapProvider.getBitmap(mImageIdList[i]) == null){
                    if (mProgressDialog != null){
                        mProgressDialog.dismiss();
                    }
                    
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            ToastUtil.showShortTime(mContext, R.string.create_bitmap_fail);
                        }
                    });
                    Message msg = mMainHandler.obtainMessage(MSG_ERR);
                    mMainHandler.sendMessageDelayed(msg, 1000);
                    return;
                }
                SinglePhoto photo = new SinglePhoto(mBitmapProvider, mImageIdList[i]);
                mOriginal.add(photo);
            }
            
            // The photos must have a layout before MSG_INIT_COMPLETE hands mPhotoList to
            // OperateView.
            setPhotoLayout(0);
            mMainHandler.sendEmptyMessage(MSG_INIT_COMPLETE);
        } catch (Exception e) {
            e.printStackTrace();
            mMainHandler.sendEmptyMessage(MSG_ERR);
        }
    }
    
    /**
     * Resolves the template XML at position for the current photo count, gives the i-th original
     * photo the template's frame size and its i-th photo slot, rebuilds mPhotoList and sorts it.
     * Example: with 3 images and position 2, getXmlResIds(3)[2] is loaded and photos 0, 1 and 2
     * take slots 0, 1 and 2. The template must define at least as many slots as there are images.
     * This runs on the sub thread from init and on the UI thread from applyClick.
     */
    private void setPhotoLayout(int position) {
        FreeTemplate template = new TemplateResolver(mContext,getXmlId()[position]).getTemplate();
        mPhotoList.clear();
        for (int i = 0; i < mImageIdList.length; i++) {
            SinglePhoto photo = mOriginal.get(i);
            photo.setLayout(template.frameWidth, template.frameHeight, template.mPhotos.get(i));
            mPhotoList.add(photo);
        }

        SinglePhoto.sort(mPhotoList);
    }
    
    /**
     * mPhotoList is created here because setPhotoLayout clears it rather than allocating it.
     */
    private void initParams(){
        mContext = this;
        mPhotoList = new ArrayList<SinglePhoto>();
        
        mImageIdList = getIntent().getIntArrayExtra("imageIdList");
        mPathList = getIntent().getStringArrayExtra("pathList");
    }
    
    //Init dialog
    private void initDialog(){
        
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loadPhoto));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
    
    /**
     * The screen starts in template mode with the template tab styled as pressed; both the strip
     * and the grid stay hidden until init finishes and runGridviewAnim reveals the grid.
     */
    private void findView(){
        mIsTemplate = true;
        
        mPreButton = (ImageButton)findViewById(R.id.together_btn_pre);
        mTogether_title = (TextView)findViewById(R.id.together_title);
        mSwitcher = (ViewSwitcher)findViewById(R.id.save_share_buttons);
        mSaveButton = (ImageView) findViewById(R.id.together_btn_save);
        mShareButton = (ImageView) findViewById(R.id.together_btn_share);
        
        mOperateView = (OperateView)findViewById(R.id.operateview);
        
        mTemplateButton = (Button)findViewById(R.id.template_button);
        mBgButton = (Button)findViewById(R.id.bg_button);
        mGridView = (GridView)findViewById(R.id.border_gallery);
        mGridView.setVisibility(View.INVISIBLE);
        
        mTemplateButton.setBackgroundResource(R.drawable.template_button_press);
        mTemplateButton.setTextColor(Color.WHITE);
        mBgButton.setBackgroundResource(R.drawable.background_button);
        mBgButton.setTextColor(Color.BLACK);
        
        mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.free_bg_hscroll);
        mHorizontalScrollView.setVisibility(View.INVISIBLE);
        mRelativeLayout = (RelativeLayout)findViewById(R.id.free_bg_gridview);
        
        mRootLinearLayout = (LinearLayout)findViewById(R.id.free_bg);
        
    }
    
    //view listener
    private void viewListener(){
        mTogether_title.setOnTouchListener(mPreClickListener2);
        mPreButton.setOnClickListener(mPreClickListener);
        
        mSaveButton.setOnClickListener(mSubmitClickListener);
        mShareButton.setOnClickListener(mShareButtonListener);
        
        mGridView.setOnItemClickListener(mGridViewClickListener);
        mTemplateButton.setOnClickListener(mTemplateBtnClickListener);
        mBgButton.setOnClickListener(mBgBtnClickListener);
    }
    
    private void clearAllLinearLayoutBg(){
        mSubLinearLayout1.setBackground(null);
        mSubLinearLayout2.setBackground(null);
        mSubLinearLayout3.setBackground(null);
        mSubLinearLayout4.setBackground(null);
        mSubLinearLayout5.setBackground(null);
        mSubLinearLayout6.setBackground(null);
        mSubLinearLayout7.setBackground(null);
        mSubLinearLayout8.setBackground(null);
    }
    
    /**
     * The switcher alternates the save and share buttons; when the next view is the save button,
     * share is currently shown and showNext brings save back. If save is already shown, nothing
     * changes.
     */
    private void showSwitcherNext() {
        if(mSwitcher.getNextView().getId() == R.id.together_btn_save) {
            mSwitcher.showNext();
        }
    }
    
    /**
     * Templates are chosen by photo count minus two, so two photos use hasTemplate[0]; the
     * background adapter reads the same paper directory as mBgFileList.
     */
    private void initAdapter() {
        mTemplateAdapter = new GalleryAdapter(mContext,JoinUnit.hasTemplate[mImageIdList.length - 2],false);
        mBgAdapter = new GalleryAdapterBg(mContext, SaveFile.BasePaper_PATH);
    }
    
    /**
     * Reads thumbnails from the background adapter's map by integer keys 0, 1, 2 and so on,
     * stopping at the first missing key. Example: keys 0 to 7 fill all eight strip images and the
     * loop returns at i = 8; keys past 7 hit the default case and only move on to the next key.
     */
    private void initAllBg(){
        Debugger.v(TAG, "initAllBg");
        Bitmap bmp ;
        for(int i = 0;;i++){
            bmp = (Bitmap) mBgAdapter.getbmpMap().get(i);
            Debugger.v(TAG, "bmp="+bmp);
            if(bmp==null)
                return;
            switch (i) {
            case 0:
                mSubImageButton1.setImageBitmap(bmp);
                break;
            case 1:
                mSubImageButton2.setImageBitmap(bmp);
                break;
            case 2:
                mSubImageButton3.setImageBitmap(bmp);
                break;
            case 3:
                mSubImageButton4.setImageBitmap(bmp);
                break;
            case 4:
                mSubImageButton5.setImageBitmap(bmp);
                break;
            case 5:
                mSubImageButton6.setImageBitmap(bmp);
                break;
            case 6:
                mSubImageButton7.setImageBitmap(bmp);
                break;
            case 7:
                mSubImageButton8.setImageBitmap(bmp);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Runs on the sub thread: it takes the composited bitmap from OperateView, writes it as JPEG,
     * recycles it and returns the saved path, which the callers treat as a failure when it is
     * null.
     */
    private String saveFile() {
        Bitmap bmpOut = mOperateView.getOutBitmap();
        String path = SaveFile.saveBmpToFile(bmpOut, CompressFormat.JPEG, false);
        BitmapUtil.recycleBitmap(bmpOut);
        return path;
    }
    
    /**
     * Reports a click as fast when it comes within 500 ms of the last accepted click; only
     * accepted clicks update mLastClickTime. Example: clicks at 1000, 1300 and 1600 ms give false,
     * true and false, since 1600 is measured against 1000. A zero or negative gap also counts as
     * accepted.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - mLastClickTime;
        boolean isFast = false;
        if ( 0 < timeD && timeD < 500) {
            isFast = true;
        } else {
            mLastClickTime = time;
            isFast = false;
        }
        return isFast;
    }
    
    /**
     * Despite its name this only moves the selection frame: it clears the frame on every visible
     * child except the one at index position, then sets the pressed frame on the tapped view v.
     */
    private void playAnimation(AdapterView<?> parent, View v, int position, long id){
        int num = parent.getChildCount();
        for(int i = 0; i < num; i++){
            if(i >= 0 && i < parent.getCount() && i != position){
                parent.getChildAt(i).findViewById(R.id.sub_item_bg).
                    setBackgroundDrawable(null);
            }
        }
        v.findViewById(R.id.sub_item_bg).setBackgroundResource(R.drawable.item_gallery_bg_down);
    }
    

    /**
     * The parameter shadows the field of the same name; the call does nothing when the grid is
     * null or has no child view at that index yet.
     */
    private void setHighLightSelected(GridView mGridView, int position) {
        if (mGridView != null && mGridView.getChildAt(position) != null)
            mGridView.getChildAt(position).findViewById(R.id.sub_item_bg)
                    .setBackgroundResource(R.drawable.item_gallery_bg_down);

    }
    
    /**
     * Selecting a paper through the grid decodes the file at the same position in mBgFileList.
     */
    private void selectOrClickForBackGround(AdapterView<?> parent, View v, int position, long id) {
        playAnimation(parent, v, position, id);

        Bitmap basepaperBitmap = BitmapFactory.decodeFile(mBgFileList[position].getPath());
        mOperateView.setBasePaper(basepaperBitmap);
    }
    
    private void selectOrClickForTemplate(AdapterView<?> parent, View v, int position, long id) {
        playAnimation(parent, v, position, id);

        applyClick(position);
    }
    
    /**
     * Re-lays the photos on the calling thread, then MSG_OK passes the new list to OperateView and
     * dismisses the progress dialog if it is showing.
     */
    private void applyClick(int pos) {
        setPhotoLayout(pos);
        mMainHandler.sendEmptyMessage(MSG_OK);
    }
    
    private int[] getXmlId() {
        return TemplateUnits.getXmlResIds(mImageIdList.length);
    }
    
    /**
     * Slides the grid in from the right: it starts offset by the full display width and
     * decelerates to its place over 500 ms.
     */
    private void runGridviewAnim(){
        mGridView.setVisibility(View.VISIBLE);
        Animation translateAnimation = new TranslateAnimation(getWindowManager().getDefaultDisplay()
                .getWidth(), 0, 0, 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setDuration(500);
        mGridView.startAnimation(translateAnimation);
    }
    
    /**
     * Dismisses the dialog so its window is not left attached, recycles the photo bitmaps, and
     * stops the sub thread; Looper.quit drops any tasks still queued. It then releases the bitmaps
     * held by the view, the provider and the background adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mOriginal != null) {
            for(SinglePhoto photo:mOriginal){
                photo.recycle();
            }
        }

        if (mSubThread != null) {
            mSubThread.quit();
            mSubThread = null;
        }
        
        mOperateView.recycle();
        
        if(mBitmapProvider != null){
            mBitmapProvider.recycle();
            mBitmapProvider = null;
        }
        
        if (mBgAdapter != null) {
            mBgAdapter.recycle();
        }
    }
    
    /**
     * Reports resume and pause to NearMeStatistics so it can track when this screen is in the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NearMeStatistics.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        NearMeStatistics.onPause(this);
    }

}
