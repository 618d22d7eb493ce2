/*
 * Runs a photo beautify editor. It loads the image named by the launching intent, passes it to a
 * face-processing engine, and lets the user pick effects, compare, undo, redo, fine-tune face
 * landmarks, save and share. Engine work runs on a private HandlerThread whose handler sends the
 * MSG_DOC_* codes to docCreate, docStart, docSave, docMouth and docEye. UI listeners mostly post
 * messages there or change the displayed bitmap. Loading runs in an AsyncTask, and its success
 * posts MSG_DOC_CREATE so the engine exists for later effect messages. Each successful result goes
 * onto a bounded applied stack that undo and redo move against a second stack, and IsDocMutex
 * drops a processing request that overlaps another.
 */
package com.oppo.gallery3d.docactivity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oppo.DocFb.OppoDocFb;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.Gallery;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.docactivity.actionbar.ActionBar;
import com.oppo.gallery3d.docactivity.actions.EffectAction;
import com.oppo.gallery3d.docactivity.beautify.SfbFace;
import com.oppo.gallery3d.docactivity.data.DocBitmapUtils;
import com.oppo.gallery3d.docactivity.data.ImageLoader2;
import com.oppo.gallery3d.docactivity.image.PointI;
import com.oppo.gallery3d.docactivity.ui.ImageShow2;
import com.oppo.gallery3d.docactivity.ui.LandMarks;
import com.oppo.gallery3d.docactivity.ui.YesCancelDialogBuilder;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.statistics.NearMeStatistics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

public class DocActivity extends Activity {

    /**
     * SimpleDateFormat pattern for saved file names. The quoted IMG is literal text, so each name
     * is IMG_ followed by the date digits, an underscore and the time digits.
     */
    private final static String TIME_STAMP_NAME = "'IMG'_yyyyMMdd_HHmmss";
    private final static String TAG = "DocActivity";

    private Context mContext = null;
    private ImageLoader2 mImageLoader = null;
    private ImageShow2 mImageShow = null;
    public OppoDocFb mOppoDoc = null;
    /**
     * Started in onCreate. mDocHandler is bound to its looper, so every MSG_DOC_* handler and
     * every Runnable posted to mDocHandler runs on this thread, one at a time, in arrival order.
     */
    private HandlerThread mDocThread = new HandlerThread("DocImage");
    private Handler mDocHandler = null;
    private String mSaveFileName;
    private String mDocDirName;
    /**
     * Minimum gap in milliseconds that isShowToast requires between two accepted toasts.
     */
    private static final int TIME_INTERVAL = 2000;
    private View mGuideView = null;
    /**
     * Moment the guide overlay was last shown. dismissDocGuide ignores taps until 2500 ms have
     * passed since it.
     */
    private long mGuideTimeStart = 0;
    /**
     * Preference key for the first-run guide. It reads as true until dismissDocGuide stores false.
     */
    private static final String DOC_GUIDE_PREF = "need_guide";
    /**
     * Latest processed bitmap, the one the compare button swaps with the original. It is null when
     * nothing has been applied, or after undo has emptied the applied stack.
     */
    public Bitmap mBitmapForCompare;
    /**
     * Holds the bitmap the next compare press will show. The compare listener shows whichever
     * bitmap this does not match and then stores the other one.
     */
    AtomicReference<Bitmap> threadRef = new AtomicReference<Bitmap>();
    /**
     * Engine index of the last effect that docStart applied successfully, which is the list
     * position minus one. docMouth, docEye and applyNewLandMarks reuse it.
     */
    private int mEffectIndex;


    /**
     * Stays hidden until the first effect is requested on a loaded image.
     */
    private LinearLayout mButtonLayout;

    public View mDocEffect;
    /**
     * Set on any configuration change and never cleared in this class.
     */
    private boolean isRotate = false;

    // Doc Mutex flag to avoid processing the image twice at the same time
    private boolean IsDocMutex = false;

    // Private data members for fine tune feature
    private Button mDocCompare;
    private RelativeLayout mFinetuneLayout;
    private Button mDocFuneTune;
    private Button mDocMouth;
    private Button mDocLeye;
    private Button mDocReye;
    /**
     * Set by docCreate when the engine finds a face and clear otherwise. It gates entry into
     * fine-tune mode.
     */
    private boolean LANDMARKS_ENABLE = false;

    private SfbFace mFace;
    private LandMarks mLandMarks;

    private ActionBar mActionBar;

    /**
     * Results of successful engine runs, newest on top. docStart, docMouth and docEye trim it so
     * that no more than five entries remain, dropping the oldest from the bottom.
     */
    private Stack<StateEntry> mAppliedStack = new Stack<DocActivity.StateEntry>();
    /**
     * Entries popped by undo, waiting for redo. docStart clears it whenever a new effect succeeds.
     */
    private Stack<StateEntry> mUndoStack = new Stack<DocActivity.StateEntry>();

    // add for finetune and action bar
    public static final String DOC_ACTION = "action_doc_edit";
    public static final String KEY_DATA_PATH = "bitmap-data";
    public static final String KEY_FACE_WIDTH = "face-width";
    public static final String KEY_FACE_HEIGHT = "face-height";
    public static final String KEY_FACE_LEFT = "face-left";
    public static final String KEY_FACE_TOP = "face-top";
    public static final int MAXFACES_SUPPORT = 3;

    public int mMaxFaces;
    public int mFaceCnt;




    /**
     * Created with the activity on the main thread, so runnables that showToast posts here reach
     * the UI thread even when showToast is called from the worker.
     */
    private Handler mHandler = new Handler();

    private static final int MSG_DOC_CREATE = 1;
    private static final int MSG_DOC_START = 2;
    private static final int MSG_DOC_SAVE = 3;
    private static final int MSG_DOC_ANALYZE = 4;
    private static final int MSG_DOC_MOUTH = 5;
    private static final int MSG_DOC_EYE = 6;

    /**
     * List position of the effect that has the focus frame, or -1 before any focus is set.
     */
    private int mCurEffectFocus = -1;

    private Uri mSourceUri;
    /**
     * Set by docSave after a successful MediaStore insert. Share does nothing while it is null.
     */
    private Uri destUri;

    /**
     * Column order must match INDEX_DATE_TAKEN, INDEX_LATITUDE and INDEX_LONGITUDE below.
     */
    private static final String[] IMAGE_PROJECTION = new String[] { Images.Media.DATE_TAKEN, Images.Media.LATITUDE,
            Images.Media.LONGITUDE };

    private static final int INDEX_DATE_TAKEN = 0;

    private static final int INDEX_LATITUDE = 1;

    private static final int INDEX_LONGITUDE = 2;

    private LoadBitmapTask mLoadBitmapTask;

    byte[] mDocBitmapBuff;

    /**
     * Static, so every instance shares it. showToast cancels it before showing a new toast, and
     * onPause cancels and clears it.
     */
    private static Toast mToast = null;
    
    private static int count_getLandmarks = 0;
	private static final boolean DEBUG_OPPO = true;

    /**
     * Maps the three fine-tune button ids to landmark highlight types: left eye 0, right eye 1,
     * mouth 2. Any other id is ignored. The touch listeners in findViewFinetuneBar use the same
     * mapping.
     */
    private final View.OnClickListener mOnClickFinetuneItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectType;
            switch (v.getId()) {
            case R.id.doc_finetune_left_eye:
                selectType = 0;
                break;
            case R.id.doc_finetune_right_eye:
                selectType = 1;
                break;
            case R.id.doc_finetune_mouth:
                selectType = 2;
                break;
            default:
                return;
            }
            mLandMarks.setHighlightType(selectType);
        }
    };
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        mContext = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.doc_activity);
        mImageShow = (ImageShow2) findViewById(R.id.doc_display);
        // Loader and view refer to each other. The loader gets the view to display into, and the
        // view gets the loader back.
        mImageLoader = new ImageLoader2(this, getApplicationContext(), mImageShow);
        mImageShow.setImageLoader(mImageLoader);

        Log.d(TAG, "DocActivity onCreate:");

        mButtonLayout = (LinearLayout) findViewById(R.id.doc_button_layout);
        mButtonLayout.setVisibility(View.GONE);

        findView();

        // Output folder under external storage, named by a string resource. It is created now so
        // that docSave can write into it later.
        mDocDirName = Environment.getExternalStorageDirectory().toString() + "/"
                + this.getResources().getString(R.string.doc_dir);
        createPath(mDocDirName);


        // add for scroll view
        initScrollBar();

        initActionBar();

        // The thread must be running before getLooper is called. On a HandlerThread that has not
        // started, getLooper returns null and the handler below could not be built.
        mDocThread.start();
        mDocHandler = new Handler(mDocThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_DOC_CREATE:
                    Log.i(TAG, "DocActivity : docCreate");
                    docCreate();
                    break;
                case MSG_DOC_START:
                    Log.i(TAG, "DocActivity : docStart:" + msg.arg1);
                    docStart(msg.arg1);

                    break;
                case MSG_DOC_SAVE:
                    Log.i(TAG, "DocActivity : docSave");
                    docSave();
                    break;
                    
                case MSG_DOC_MOUTH:
                    Log.i(TAG, "DocActivity : docMouth");
                    docMouth();
                    break;
                    
                case MSG_DOC_EYE:
                    Log.i(TAG, "DocActivity : docEye");
                    docEye();
                    break;
                    
                default:
                    break;

                }
            }
        };

        Intent intent = getIntent();
        // Without intent data no load starts, so MSG_DOC_CREATE is never sent and the engine is
        // never built.
        if (intent.getData() != null) {
            mSourceUri = intent.getData();
           	Log.i(TAG, "DocActivity onCreate sourceUri():" + mSourceUri);
           	// Resets the busy flag, the rotation flag and the effect index before the new image
           	// loads.
           	IsDocMutex = false;
            isRotate = false;
            mEffectIndex = 0;
            startLoadBitmap(mSourceUri);
        }

        // add for guide screen
        if (isGuideNeeded()) {
            Log.i(TAG, "DocActivity onCreate, we have to show guide screen");
            showGuideScreen();
        }
        // Puts the focus frame on the first list child. Position 0 maps to engine index -1 in
        // docStart, which re-shows the untouched original.
        changeEffectFocus(0);
    }



    private void initFinetuneBar() {
        mFinetuneLayout = (RelativeLayout) findViewById(R.id.doc_finetune_bar);
        mFinetuneLayout.setVisibility(View.GONE);
    }

    private void findView() {
        // Find view for fine tune feature
        initFinetuneBar();
        findViewFinetuneBar();
        // add for finetune and compare button
        mDocFuneTune = (Button) findViewById(R.id.doc_finetune);
        mDocFuneTune.setEnabled(true);
        mDocFuneTune.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Any touch event while no landmarks exist shows the tip and disables the button.
                // Nothing in this class enables it again.
                if (!LANDMARKS_ENABLE) {
                    Toast.makeText(mContext,
                            DocActivity.this.getResources().getString(R.string.cannot_finetune_tip), 1000)
                            .show();
                    mDocFuneTune.setEnabled(false);
                } else {
                    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                        mDocFuneTune.setTextColor(getResources().getColor(R.color.oppo_actionbar_tab_text_color_selected));
                    }
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                        mDocFuneTune.setTextColor(Color.WHITE);
                        startFbAdjust();
                        Toast.makeText(mContext, getResources().getString(R.string.doc_finetune_tip), 1000)
                                .show();
                    }

                }
                // Returning true consumes every event, so no separate click handling fires for
                // this button.
                return true;
            }
        });
        mDocCompare = (Button) findViewById(R.id.doc_compare);
        // Compare button. Each release switches the display between the original backup and
        // mBitmapForCompare.
        mDocCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    mDocCompare.setTextColor(getResources().getColor(R.color.oppo_actionbar_tab_text_color_selected));
                    
                }
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    mDocCompare.setTextColor(Color.WHITE);
                    if (mBitmapForCompare != null) {
                        // Trace: threadRef starts null, so the first release fails the swap, shows
                        // the backup and then stores the processed bitmap. The second release
                        // succeeds, shows the processed bitmap and stores the backup again, so the
                        // presses alternate.
                        boolean result = threadRef.compareAndSet(mBitmapForCompare, mImageLoader.getBackupBitmap());
                    	if(result == false) {
                    		mImageLoader.setOriginalBitmap(mImageLoader.getBackupBitmap());
                    		threadRef.set(mBitmapForCompare);
                    	} else {
                    		mImageLoader.setOriginalBitmap(mBitmapForCompare);
                    		threadRef.set(mImageLoader.getBackupBitmap());
                    	}
                    }
                }
                return true;
            }
        });
    }

    private void findViewFinetuneBar() {
        mDocLeye = (Button) findViewById(R.id.doc_finetune_left_eye);
        mDocReye = (Button) findViewById(R.id.doc_finetune_right_eye);
        mDocMouth = (Button) findViewById(R.id.doc_finetune_mouth);
        // Each fine-tune button shows its pressed drawable on down and its normal drawable on up.
        // On release it selects the landmark group: left eye 0, right eye 1, mouth 2.
        mDocLeye.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDocLeye.setBackgroundResource(R.drawable.doc_left_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mDocLeye.setBackgroundResource(R.drawable.doc_left_normal);
                    int selectType = 0;
                    setHighLightType(selectType);
                }
                return true;
            }
        });
        mDocReye.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDocReye.setBackgroundResource(R.drawable.doc_mid_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mDocReye.setBackgroundResource(R.drawable.doc_mid_normal);
                    int selectType = 1;
                    setHighLightType(selectType);
                }
                return true;
            }
        });
        mDocMouth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDocMouth.setBackgroundResource(R.drawable.doc_right_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mDocMouth.setBackgroundResource(R.drawable.doc_right_normal);
                    int selectType = 2;
                    setHighLightType(selectType);
                }
                return true;
            }
        });
    }

    private void setHighLightType(int type) {
        mLandMarks.setHighlightType(type);
    }

    /**
     * check if guide screen is needed
     * 
     * @return if need call guide screen
     */
    private boolean isGuideNeeded() {
        // Defaults to true, so the guide appears until dismissDocGuide has written false.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DOC_GUIDE_PREF, true);
    }

    /**
     * add guide screen
     */
    private void showGuideScreen() {

        Log.i(TAG, "first coming, showGuideScreen");
        RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
        // Inflated with no parent, so the full-size layout params are supplied when the view is
        // added to mainView.
        mGuideView = LayoutInflater.from(this).inflate(R.layout.doc_guide, null);
        if (mGuideView != null) {
            mainView.addView(mGuideView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mGuideTimeStart = System.currentTimeMillis();
        }
    }

    public void dismissDocGuide(View v) {
        Log.i(TAG, "receive onClick, dismissDocGuide");
        // Taps within 2500 ms of the overlay appearing are ignored, so a quick tap cannot skip the
        // guide.
        if (System.currentTimeMillis() - mGuideTimeStart > 2500) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes the flag before the fade starts, so the guide stays dismissed even if
            // the activity closes during the 700 ms animation.
            prefs.edit().putBoolean(DOC_GUIDE_PREF, false).commit();

            AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
            hideAnim.setDuration(700);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The overlay is removed only when the fade ends. The null check covers a
                    // guide view that was already removed.
                    RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
                    if (mGuideView != null) {
                        mainView.removeView(mGuideView);
                        mGuideView = null;
                    }
                }

            });
            mGuideView.startAnimation(hideAnim);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        isRotate = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && isGuideNeeded()) {
            RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
            if (mGuideView != null) {
                mainView.removeView(mGuideView);
                mGuideView = null;
            }
            mGuideView = LayoutInflater.from(this).inflate(R.layout.doc_guide, null);
            mainView.addView(mGuideView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mGuideTimeStart = System.currentTimeMillis();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && isGuideNeeded()) {
            RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainView);
            if (mGuideView != null) {
                mainView.removeView(mGuideView);
                mGuideView = null;
            }
            mGuideView = LayoutInflater.from(this).inflate(R.layout.doc_guide, null);
            mainView.addView(mGuideView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mGuideTimeStart = System.currentTimeMillis();
        }

    }

    public boolean isConfiggurationChanged() {
        return isRotate;
    }

    private void initScrollBar() {
        // Effect strip. Each EffectAction child gets its list position as its effect id.
        mDocEffect = findViewById(R.id.doc_scroll_view);
        mDocEffect.setVisibility(View.VISIBLE);
        LinearLayout listFilters = (LinearLayout) findViewById(R.id.listFilters);
        Log.i(TAG, "initScrollBar listFilters:" + listFilters.getChildCount());
        for (int i = 0; i < listFilters.getChildCount(); i++) {
            View child = listFilters.getChildAt(i);
            // Children of other types get no listener, but they still count toward the positions
            // of the children after them.
            if (child instanceof EffectAction) {
                this.setupEffectListener((EffectAction) child, i);
            }
        }
    }

    private void changeEffectFocus(int index) {
        // Moves the focus frame from the previously focused child to the child at index.
        LinearLayout listFilters = (LinearLayout) findViewById(R.id.listFilters);
        // mCurEffectFocus starts at -1, where getChildAt finds no child, so the first call only
        // sets the new frame.
        View child = listFilters.getChildAt(mCurEffectFocus);
        if (child != null && child instanceof EffectAction) {
            ((EffectAction) child).setForeground(null);
        }
        child = listFilters.getChildAt(index);
        if (child != null && child instanceof EffectAction) {
            ((EffectAction) child).setForeground(getResources().getDrawable(R.drawable.doc_effect_focused));
            // Focus is recorded only when the target child is an EffectAction. Otherwise the old
            // position stays stored even though its frame was cleared.
            mCurEffectFocus = index;
        }
    }

    private void setupEffectListener(EffectAction effect, final int i) {
        effect.setListener(new EffectAction.Listener() {
            @Override
            public void onClick() {
                Log.i(TAG, "setUpEffectListener onClick effect:" + i);
                // Tapping the effect that already has focus is ignored, so it does not run again.
                if (i != mCurEffectFocus) {
                    changeEffectFocus(i);
                    // Without a loaded backup bitmap only the focus frame moves, and no processing
                    // is requested.
                    if (mImageLoader.getBackupBitmap() != null) {
                        // Dropping queued MSG_DOC_START messages keeps only the latest choice when
                        // the user taps several effects while the worker is busy. A run already in
                        // progress still finishes.
                        mDocHandler.removeMessages(MSG_DOC_START);
                        Message msg = mDocHandler.obtainMessage(MSG_DOC_START);
                        msg.arg1 = i;
                        mDocHandler.sendMessage(msg);
                        if (!mAppliedStack.isEmpty()) {
                            // Both branches pass the same flags, so the buttons are set this way
                            // whatever the stack holds.
                            mActionBar.updateButtons(true, false);
                        } else {
                            mActionBar.updateButtons(true, false);
                        }
                        if (mButtonLayout.getVisibility() == View.GONE) {
                            mButtonLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    private void initActionBar() {
        mActionBar = (ActionBar) findViewById(R.id.action_bar);

        Log.i(TAG, "initActionBar: mActionBar:" + mActionBar);
        // Binds each action bar button id to its handler. Fine-tune ok and cancel share one
        // factory and differ only by their flag.
        mActionBar.setClickRunnable(R.id.finetune_cancel, createFinetuneRunnable(false));
        mActionBar.setClickRunnable(R.id.finetune_ok, createFinetuneRunnable(true));
        mActionBar.setClickRunnable(R.id.undo_button, createUndoRedoRunnable(true));
        mActionBar.setClickRunnable(R.id.redo_button, createUndoRedoRunnable(false));
        mActionBar.setClickRunnable(R.id.save_button, createSaveRunnable());
        mActionBar.setClickRunnable(R.id.share_button, createShareRunnable());
        mActionBar.setClickRunnable(R.id.action_bar_back, createBackRunnable());

        mActionBar.setVisibility(View.VISIBLE);
        // Starts with both undo and redo flags off, since no effect has been applied yet.
        mActionBar.updateButtons(false, false);
    }

    /**
     * Handler for the fine-tune ok and cancel buttons. ok decides whether the landmark edits are
     * kept and sent to the engine.
     */
    private Runnable createFinetuneRunnable(final boolean ok) {
        return new Runnable() {
            @Override
            public void run() {

                if (mLandMarks != null) {
                    mLandMarks.apply(ok);
                    leaveFinetuneMode();
                    // Posted to the worker so that the landmark copy and the re-run queue behind
                    // any engine call in progress, on the same thread that docStart uses mFace
                    // from.
                    mDocHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (ok) {
                                applyNewLandMarks();
                            }
                        }
                    });
                }

            }
        };
    }

    /**
     * Undo moves the top applied entry onto mUndoStack, and redo moves it back. Within this
     * handler, the first updateButtons flag follows whether mAppliedStack still holds entries, and
     * the second follows whether mUndoStack does.
     */
    private Runnable createUndoRedoRunnable(final boolean undo) {
        return new Runnable() {
            @Override
            public void run() {
                if (undo) {
                    if (!mAppliedStack.isEmpty()) {
                        mUndoStack.push(mAppliedStack.pop());
                        if (mAppliedStack.isEmpty()) {
                            mActionBar.updateButtons(false, true);
                        } else {
                            mActionBar.updateButtons(true, true);
                        }
                    } else {
                        // With nothing applied, undo only re-shows the original backup. The lines
                        // after the branch show it again.
                        mImageLoader.setOriginalBitmap(mImageLoader.getBackupBitmap());
                        mActionBar.updateButtons(false, true);
                    }
                } else {
                    if (!mUndoStack.isEmpty()) {
                        mAppliedStack.push(mUndoStack.pop());
                        if (mUndoStack.isEmpty()) {
                            mActionBar.updateButtons(true, false);
                        } else {
                            mActionBar.updateButtons(true, true);
                            Log.i(TAG, "redo stack not empty");
                        }
                    } else {
                        mActionBar.updateButtons(true, false);
                    }

                }
                // Whichever branch ran, the display ends on the top of the applied stack, or on
                // the original when it is empty. Example: applied [A, B]; undo moves B over and
                // shows A; a second undo shows the original and sets flags (false, true).
                if (!mAppliedStack.isEmpty()) {
                    mImageLoader.setOriginalBitmap(mAppliedStack.peek().bitmap);
                } else {
                    mImageLoader.setOriginalBitmap(mImageLoader.getBackupBitmap());
                }
                // Compare swaps the original with the picture now shown
                mBitmapForCompare = mAppliedStack.isEmpty() ? null : mAppliedStack.peek().bitmap;

            }
        };
    }

    private Runnable createSaveRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Removing a pending save first means repeated taps queue only one save. The save
                // state is cleared at once, before the worker has written anything.
                mDocHandler.removeMessages(MSG_DOC_SAVE);
                mDocHandler.sendEmptyMessage(MSG_DOC_SAVE);
                mActionBar.updateSave(false);
            }
        };
    }

    private Runnable createShareRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Share works only after a save has produced a MediaStore uri.
                if (destUri != null) {
                    Log.v(TAG, "Share.run() destUri=" + String.valueOf(destUri));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, destUri);
                    intent.setType("image/*");
                    startActivity(intent);
                }
            }
        };
    }

    private Runnable createBackRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // While an engine call holds IsDocMutex, back presses are ignored entirely.
        if (!IsDocMutex) {
            // In fine-tune mode, back discards the landmark edits and returns to the effect strip
            // instead of leaving.
            if (mIsFinetuneMode) {
                mLandMarks.apply(false);
                leaveFinetuneMode();
            } else {
                // When the action bar reports its save state as set, a confirmation dialog appears
                // before the activity can close.
                if (getSaveButtonState()) {
                    showDialogYesOrNo();
                } else {
                    Log.i(TAG, "onBackPressed");
                    finish();
                    super.onBackPressed();
                }
            }
        }
    }

    private void showDialogYesOrNo() {
        new YesCancelDialogBuilder(this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, R.string.discard_unsaved_photo_title).setMessage(R.string.discard_unsaved_photo).show();
    }

    // Get the flag of save button state
    public boolean getSaveButtonState() {
        return mActionBar.getSaveButtonState();
    }

    public void docCreate() {

        Log.i(TAG, "docCreate");
        Bitmap bitmap = mImageLoader.getBackupBitmap();
        Utils.assertTrue(bitmap != null);
        mDocBitmapBuff = Gallery.bitmapToBytes(bitmap);
        int size = mDocBitmapBuff.length;
        ByteBuffer outBuf = ByteBuffer.allocateDirect(size);
        Utils.assertTrue(outBuf != null);
        outBuf.put(mDocBitmapBuff, 0, mDocBitmapBuff.length);

        // The engine is built from the encoded bytes. The 240 and 320 passed here match the
        // minimum size checked below.
        mOppoDoc = OppoDocFb.init(outBuf, 240, 320, size, 0);
        Log.i(TAG, String.format("docCreate: bitmapwidth:%s,bitmapheight:%s,size:%s", bitmap.getWidth(),
                bitmap.getHeight(), size));

        // Images smaller than 240 wide or 320 high get a toast and the activity closes. For
        // example, a 200x400 image fails the width test.
        if (mOppoDoc != null && bitmap.getWidth() >= 240 && bitmap.getHeight() >= 320) {
        	if(bitmap.getWidth() >= 240 && bitmap.getHeight() >= 320) {
               int res;
               // This first run passes 100 where docStart passes an effect index. Only the face it
               // finds is used below; no bitmap is read back.
               res = mOppoDoc.performThumbnailDoc(Integer.valueOf(0), 0, 0, 100, 0);
             
               // Any result other than -255 counts as failure, and fine-tune then stays disabled.
               if (res != -255) {
                   showToast(getString(R.string.doc_failed), Toast.LENGTH_SHORT);
                   mImageLoader.notifyDismissDialog();
                   LANDMARKS_ENABLE = false;
               } else {
                   Log.i(TAG, "docCreate Get Face Index");
                   // Only the face at index 0 is used, for landmarks and for later SetFaceByIndex
                   // calls.
                   mFace = mOppoDoc.getFaceByIndex(0);
                   Debugger.d(TAG, "mFace=" + mFace);
                   if (mFace != null) {
                       // Landmarks are built from the face's points and handed to the image view,
                       // so the view can draw them and let the user edit them.
                       mLandMarks = new LandMarks(mFace.getLandmarks());
                       mImageShow.setLandMarks(mLandMarks);
                       LANDMARKS_ENABLE = true;
                   } else {
                       Log.d(TAG, "docCreate mFaceCnt is not detect when getByIndex:");
                       LANDMARKS_ENABLE = false;
                   }
               }

        	} else {
        		Log.d(TAG, "docCreate mFaceCnt is not detect:");
        		finish();
            }
   
        } else {
            // Show "No Thumbnail" and close when the image is smaller than 240*320
            showToast(getString(R.string.no_thumbnail), Toast.LENGTH_SHORT);
        	Log.d(TAG, "docCreate mFaceCnt no_thumbnail:");
            finish();
        }
    }

    public void docStart(int pos) {

        Log.i(TAG, "docStart");
        int index = pos - 1;
        if (index == -1) {
        	mImageLoader.setOriginalBitmap(mImageLoader.getBackupBitmap());
        	// Storing mBitmapForCompare makes the next compare press show the last processed
        	// bitmap, since the original is already on screen.
        	threadRef.set(mBitmapForCompare);
        } else {
	        Bitmap bitmap = mImageLoader.getBackupBitmap();
	        Utils.assertTrue(bitmap != null);
	
	        // Skip when the image is being processed, to reduce OOM
	        if (IsDocMutex) {
	            Log.e(TAG, "docStart is processing return....");
	        } else {
	            // The flag is set before the progress dialog appears and cleared after the result
	            // is handled, on both the success and the failure path.
	            IsDocMutex = true;
	            mImageLoader.notifyShowDialog();
	
	            // Set the face by index so repeated docStart calls keep the landmark result
	            if (mOppoDoc != null && mFace != null) {
	                mOppoDoc.SetFaceByIndex(0, mFace);
	            }
	
	            int res = mOppoDoc.performThumbnailDoc(Integer.valueOf(0), 0, 0, index, 0);
	            if (res != -255) {
	                showToast(getString(R.string.doc_failed), Toast.LENGTH_SHORT);
	                mImageLoader.notifyDismissDialog();
	            } else {
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	                Bitmap destbitmap = null;
	
	                Log.i(TAG, "docStart bytearray.length:" + (bitmap.getWidth() * bitmap.getHeight()) * 2);
	                // The engine writes its result into mDocBitmapBuff, over the bytes copied in
	                // earlier. Decoding below reads from that same array.
	                mOppoDoc.performWriteToJavaArray(mDocBitmapBuff, mDocBitmapBuff.length, 0);
	
	                // Avoid OOM: retry with a smaller sample size
	                try {
	                    ByteArrayInputStream buf = new ByteArrayInputStream(mDocBitmapBuff);
	
	                    // The first attempt decodes at full size. On OutOfMemoryError, a second
	                    // attempt uses inSampleSize 2, so a 3000x4000 result becomes 1500x2000. If
	                    // that also fails, destbitmap stays null.
	                    options.inSampleSize = 1;
	                    options.inDither = false;
	                    options.inJustDecodeBounds = false;
	                    destbitmap = BitmapFactory.decodeStream(buf, null, options);
	                    buf.close();
	                } catch (OutOfMemoryError e) {
	                    Log.e(TAG, "docStart bitmap create fail, OutOfMemoryError:" + e);
	                    try {
	                        ByteArrayInputStream buf1 = new ByteArrayInputStream(mDocBitmapBuff);
	                        options.inSampleSize = 2;
	                        options.inDither = false;
	                        options.inJustDecodeBounds = false;
	                        destbitmap = BitmapFactory.decodeStream(buf1, null, options);
	                        buf1.close();
	                    } catch (OutOfMemoryError e1) {
	                        Log.e(TAG, "docStart bitmap create fail samplesize is equal 2, OutOfMemoryError:" + e1);
	                        destbitmap = null;
	                    } catch (IOException e1) {
	                        Log.e(TAG, "Unable to read buff 1:" + e1);
	                    }
	                } catch (IOException e) {
	                    Log.e(TAG, "Unable to read buff:" + e);
	                    destbitmap = null;
	                }
	
	                if (destbitmap != null) {
	                    Log.i(TAG, String.format("docStart:mbitmap.width:%s,mbitmap.height:%s", destbitmap.getWidth(),
	                            destbitmap.getHeight()));
	                    mImageLoader.setOriginalBitmap(destbitmap);
	                    // The size check runs before the push. With five entries stored, the
	                    // bottom one is removed and the new entry makes five again.
	                    if (mAppliedStack.size() > 4) {
	                        mAppliedStack.remove(0);
	                        Log.i(TAG, "docStart:size is 4 and remove:");
	                    }
	                    mAppliedStack.push(new StateEntry(destbitmap));
	                    // A new effect result discards any redo history.
	                    mUndoStack.clear();
	                    mBitmapForCompare = destbitmap;
	                    showDocSuccess(index);
	                    mImageLoader.notifyDismissDialog();
	                    // The index is updated only after a successful decode, so a failed run
	                    // leaves the previous effect as the one to reuse.
	                    mEffectIndex = index;
	                } else {
	                    Log.i(TAG, String.format("docStart destbitmap is created failed"));
	                    mImageLoader.notifyDismissDialog();
	                }
	            }
	            IsDocMutex = false;
	        }
        }
    }
    
 public void docMouth() {

        Log.i(TAG, "docMouth");
        Bitmap bitmap = mImageLoader.getBackupBitmap();
        Utils.assertTrue(bitmap != null);

        // Skip when the image is being processed, to reduce OOM
        if (IsDocMutex) {
            Log.e(TAG, "docCancel is processing return....");
        } else {
            IsDocMutex = true;
            mImageLoader.notifyShowDialog();

            int res = mOppoDoc.cancelLipEffect(mEffectIndex);
            Log.i(TAG, "docCancel res:" + res);
            if (res != -255) {
                showToast(getString(R.string.doc_failed), Toast.LENGTH_SHORT);
                mImageLoader.notifyDismissDialog();
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap destbitmap = null;

                Log.i(TAG, "docCancel bytearray.length:" + (bitmap.getWidth() * bitmap.getHeight()) * 2);
                mOppoDoc.performWriteToJavaArray(mDocBitmapBuff, mDocBitmapBuff.length, 0);
                destbitmap = BitmapFactory.decodeByteArray(mDocBitmapBuff, 0, mDocBitmapBuff.length, options);
                if (destbitmap != null) {
                    Log.i(TAG, String.format("docCancel:mbitmap.width:%s,mbitmap.height:%s", destbitmap.getWidth(),
                            destbitmap.getHeight()));
                    mImageLoader.setOriginalBitmap(destbitmap);
                    if (mAppliedStack.size() > 4) {
                        mAppliedStack.remove(0);
                        Log.i(TAG, "docCancel:size is 4 and remove:");
                    }
                    // Unlike docStart, this pushes without clearing mUndoStack.
                    mAppliedStack.push(new StateEntry(destbitmap));
                    mBitmapForCompare = destbitmap;
                    mImageLoader.notifyDismissDialog();
                    showDocSuccess(10);
                } else {
                    Log.i(TAG, String.format("docCancel destbitmap is created failed"));
                }
            }
            IsDocMutex = false;
        }
    }


 public void docEye() {

 	Log.i(TAG, "docEye");
 	Bitmap bitmap = mImageLoader.getBackupBitmap();
     Utils.assertTrue(bitmap != null);

     // Skip when the image is being processed, to reduce OOM
     if (IsDocMutex) {
         Log.e(TAG, "docCancel is processing return....");
     } else {
         IsDocMutex = true;
         mImageLoader.notifyShowDialog();

         int res = mOppoDoc.cancelEyeEffect(mEffectIndex);
         Log.i(TAG, "docCancel res:" + res);
         if (res != -255) {
             showToast(getString(R.string.doc_failed), Toast.LENGTH_SHORT);
             mImageLoader.notifyDismissDialog();
         } else {
             BitmapFactory.Options options = new BitmapFactory.Options();
             options.inPreferredConfig = Bitmap.Config.ARGB_8888;
             Bitmap destbitmap = null;

             Log.i(TAG, "docCancel bytearray.length:" + (bitmap.getWidth() * bitmap.getHeight()) * 2);
             mOppoDoc.performWriteToJavaArray(mDocBitmapBuff, mDocBitmapBuff.length, 0);
             destbitmap = BitmapFactory.decodeByteArray(mDocBitmapBuff, 0, mDocBitmapBuff.length, options);
             if (destbitmap != null) {
                 Log.i(TAG, String.format("docCancel:mbitmap.width:%s,mbitmap.height:%s", destbitmap.getWidth(),
                         destbitmap.getHeight()));
                 mImageLoader.setOriginalBitmap(destbitmap);
                 if (mAppliedStack.size() > 4) {
                     mAppliedStack.remove(0);
                     Log.i(TAG, "docCancel:size is 4 and remove:");
                 }
                 mAppliedStack.push(new StateEntry(destbitmap));
                 mBitmapForCompare = destbitmap;
                 mImageLoader.notifyDismissDialog();
                 showDocSuccess(10);
             } else {
                 Log.i(TAG, String.format("docCancel destbitmap is created failed"));
             }
         }
         IsDocMutex = false;
     }
 }
 
    public void docSave() {

        Log.i(TAG, "docSave");
        SimpleDateFormat dateFmt = new SimpleDateFormat(TIME_STAMP_NAME);
        mSaveFileName = dateFmt.format(new Date(System.currentTimeMillis()));
        String dest = mDocDirName + "/" + mSaveFileName + ".jpg";
        new DocBitmapUtils(this).saveBitmap(mImageLoader.getSourceBitmap(), mDocDirName, mSaveFileName,
                Bitmap.CompressFormat.JPEG);
        File srcfile = new File(dest);
        // Registration happens only when a file exists at dir/name.jpg. If it is missing, destUri
        // keeps its previous value.
        if (srcfile.exists()) {
            destUri = insertContent(srcfile);
            if (destUri != null) {
                Log.i(TAG, "docSave uri:" + destUri);
                showToast(getString(R.string.doc_saved), Toast.LENGTH_SHORT);
            } else {
                showToast(getString(R.string.doc_failed), Toast.LENGTH_SHORT);
            }
        } else {
            showToast(getString(R.string.doc_failed), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Builds a MediaStore row for the saved file. Date taken and location are copied from the
     * source image's row when the query finds one; any query error is swallowed and the defaults
     * stand.
     */
    private Uri insertContent(File file) {
        // Defaults: dateTaken and now are the current time in seconds, and the location is 0.
        long dateTaken = System.currentTimeMillis() / 1000;
        long now = dateTaken;
        double latitude = 0;
        double longitude = 0;
        ContentResolver resolver = this.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(mImageLoader.getUri(), IMAGE_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                dateTaken = cursor.getLong(INDEX_DATE_TAKEN);
                latitude = cursor.getDouble(INDEX_LATITUDE);
                longitude = cursor.getDouble(INDEX_LONGITUDE);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, mSaveFileName);
        values.put(Images.Media.DISPLAY_NAME, file.getName());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.DATE_MODIFIED, now);
        values.put(Images.Media.DATE_ADDED, now);
        values.put(Images.Media.ORIENTATION, 0);
        values.put(Images.Media.DATA, file.getAbsolutePath());
        // A location of exactly 0,0 is treated as none, and those columns are left out.
        if (latitude != 0 || longitude != 0) {
            values.put(Images.Media.LATITUDE, latitude);
            values.put(Images.Media.LONGITUDE, longitude);
        }

        Uri uri = null;
        try {
            // Returns null on UnsupportedOperationException, which docSave reports as failure.
            uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "insert is failed");
            uri = null;
        }
        return uri;
    }

    /**
     * Returns true when the path already is a directory or mkdirs creates it. Returns false when
     * mkdirs fails, for example when a plain file already occupies the path.
     */
    public boolean createPath(String sPath) {
        boolean iRet = true;

        File file = new File(sPath);
        if (file.isDirectory()) {

        } else {
            iRet = file.mkdirs();
            if (iRet == false) {
            	Log.e(TAG, "DocActivity createPath is failed");
                iRet = false;
            }
        }
        return iRet;
    }

    private void startLoadBitmap(Uri uri) {
        // The task is kept in a field so that onDestroy can cancel it while it is still loading.
        mLoadBitmapTask = new LoadBitmapTask();
        mLoadBitmapTask.execute(uri);
    }

    /**
     * Returns the default display's size in pixels from Display.getSize. The metrics are read only
     * for the log line.
     */
    public Point getScreenImageSize() {

        DisplayMetrics metrics = new DisplayMetrics();
        Display desDpy;
        desDpy = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        desDpy.getSize(size);
        desDpy.getMetrics(metrics);
        Log.i(TAG, String.format("getScreenImageSize:size.x:%d,size.y:%d,desDpy:%d", size.x, size.y, metrics.densityDpi));
        return size;
    }

    /**
     * Called when loading fails. It shows the same no_thumbnail toast as an undersized image and
     * closes the activity.
     */
    public void cannotLoadImage() {
        Log.e(TAG, String.format("cannotLoadImage"));

        showToast(getString(R.string.no_thumbnail), Toast.LENGTH_SHORT);

        finish();
    }

    /**
     * Loads the intent image off the main thread. Back on the main thread, it either starts engine
     * setup with MSG_DOC_CREATE or closes the activity on failure.
     */
    private class LoadBitmapTask extends AsyncTask<Uri, Void, Boolean> {
        boolean mLoadResult;
        /**
         * Nothing in this class assigns this field, so it reaches loadBitmap as 0.
         */
        int mBitmapSize;

        public LoadBitmapTask() {

        }

        @Override
        protected Boolean doInBackground(Uri... params) {

            Log.i(TAG, "doInBackground load bitmap:");
            mLoadResult = mImageLoader.loadBitmap(params[0], mBitmapSize);
            boolean rslt = true;
            if (!mLoadResult) {
                rslt = false;
                Log.e(TAG, String.format("doInBackground load bitmap failed"));
            } else {
                publishProgress();
            }
            return rslt;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
            if (isCancelled()) {
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // mLoadResult holds the same value that doInBackground returned as result.
            if (!mLoadResult) {
                cannotLoadImage();
            } else {
                if (!isCancelled()) {
                    Log.i(TAG, "onPostExecute");
                    DocActivity.this.mDocHandler.sendEmptyMessage(MSG_DOC_CREATE);
                    // The reference is cleared so that onDestroy does not cancel a task that has
                    // already finished.
                    mLoadBitmapTask = null;
                    super.onPostExecute(result);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(false);
        }
        mAppliedStack.clear();
        mUndoStack.clear();
        Log.i(TAG, "DocActivity onDestroy cancelPerformDoc");
        if (mOppoDoc != null) {
            mOppoDoc.cancelPerformDoc();
        }
        IsDocMutex = false;
        mDocHandler.removeCallbacksAndMessages(null);
		mDocThread.quit();
		// Static counter, so it is reset here for the next instance.
		count_getLandmarks = 0;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to the statistics library; onPause reports the matching pause.
        NearMeStatistics.onResume(this);
    }

    @Override
    public void onPause() {
        IsDocMutex = false;
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mDocHandler.removeCallbacksAndMessages(null);
        super.onPause();
        NearMeStatistics.onPause(this);
    }

    private long mLastToastTime;

    /**
     * Returns true and records the time when at least 2000 ms have passed since the last accepted
     * toast. Example: last 1000, now 2500 gives 1500 and false; now 3000 gives 2000 and true.
     * Math.abs also accepts a clock that moved back by 2000 ms or more.
     */
    public boolean isShowToast(long currentTime) {
        long timeDif = currentTime - mLastToastTime;
        Log.d(TAG, "Time elipsed since last toast : " + timeDif + " ms");
        if (Math.abs(timeDif) >= TIME_INTERVAL) {
            mLastToastTime = currentTime;
            return true;
        }
        return false;
    }

    // Fine tune feature
    private boolean mIsFinetuneMode;

    /**
     * Enters fine-tune mode only when docCreate built landmarks from a detected face.
     */
    private void startFbAdjust() {
        Log.e(TAG, "startFbAdjust");
        if (mLandMarks != null) {
            enterFinetuneMode();
        }
    }

    /**
     * Swaps the effect strip and the undo/save bar for the fine-tune bar and the ok/cancel layout,
     * then tells the landmarks to start editing.
     */
    private void enterFinetuneMode() {
    	if(DEBUG_OPPO)Debugger.d(TAG, "enterFinetuneMode");
        mIsFinetuneMode = true;
        mActionBar.setMode(mIsFinetuneMode);
        mDocEffect.setVisibility(View.GONE);
        mButtonLayout.setVisibility(View.GONE);
        mFinetuneLayout.setVisibility(View.VISIBLE);
        mActionBar.findViewById(R.id.menu_finetune_layout).setVisibility(View.VISIBLE);
        mActionBar.findViewById(R.id.menu_non_finetune_layout).setVisibility(View.GONE);
        mLandMarks.startFbAdjust();
    }

    /**
     * Reverses enterFinetuneMode and ends landmark editing. Callers call apply on the landmarks
     * before this, so the keep-or-discard choice is made first.
     */
    private void leaveFinetuneMode() {
    	if(DEBUG_OPPO)Debugger.d(TAG, "leaveFinetuneMode");
        mDocEffect.setVisibility(View.VISIBLE);
        mButtonLayout.setVisibility(View.VISIBLE);
        mFinetuneLayout.setVisibility(View.GONE);
        mActionBar.findViewById(R.id.menu_finetune_layout).setVisibility(View.GONE);
        mActionBar.findViewById(R.id.menu_non_finetune_layout).setVisibility(View.VISIBLE);
        mLandMarks.endFbAdjust();
        mIsFinetuneMode = false;
        mActionBar.setMode(mIsFinetuneMode);
        mImageShow.resetToFullView();
    }

    /**
     * Runs on the worker, posted by the fine-tune ok handler. Unchanged landmarks cause no engine
     * work.
     */
    private void applyNewLandMarks() {

        if (mLandMarks != null) {
            if (mLandMarks.isChange()) {
            	if(DEBUG_OPPO)Debugger.d(TAG, "applyNewLandMarks: LandMarks has change, so update to DOC");
                PointI[] ps = mLandMarks.getPointIs();
                // Copies the first 250 edited points into mFace in place, then sets that face back
                // into the engine at index 0.
                for (int i = 0; i < 250; i++) {
                    mFace.landmarks[i].x = ps[i].x;
                    mFace.landmarks[i].y = ps[i].y;
                    if(DEBUG_OPPO)Debugger.d(TAG, "mFace.landmarks[i].x="+mFace.landmarks[i].x);
                    if(DEBUG_OPPO)Debugger.d(TAG, "mFace.landmarks[i].y="+mFace.landmarks[i].y);
                    if(DEBUG_OPPO)Debugger.d(TAG, "mFace.length="+mFace.landmarks.length);
                    if(DEBUG_OPPO)Debugger.d(TAG, "mFace="+mFace);
                }
                if(DEBUG_OPPO)Debugger.d(TAG, "mFace="+mFace);
                mOppoDoc.SetFaceByIndex(0, mFace);

                // user finetune is done, re-run the current effect
                Message msg = mDocHandler.obtainMessage(MSG_DOC_START);
                // Adds one because docStart subtracts one. Example: mEffectIndex 2 sends arg1 3,
                // and docStart runs index 2 again with the new landmarks. Unlike the effect
                // listener, this send does not remove messages already queued.
                msg.arg1 = mEffectIndex + 1;
                mDocHandler.sendMessage(msg);
            }
        }
    }

    /**
     * One history entry for mAppliedStack or mUndoStack, holding the bitmap shown when the entry
     * is on top.
     */
    private static class StateEntry {
    	public StateEntry(Bitmap b) {
            this.bitmap = b;
        }

        public Bitmap bitmap;
    }

    /**
     * Can be called from the worker, because the toast work is posted to mHandler on the main
     * thread. Any toast still showing is cancelled first, so only the newest message stays on
     * screen.
     */
    public void showToast(final String string, final int duration) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                    mToast = Toast.makeText(DocActivity.this, string, duration);
                    mToast.show();
                    Log.i(TAG, "show toast again");

                } else {
                    mToast = Toast.makeText(DocActivity.this, string, duration);
                    mToast.show();
                    Log.i(TAG, "show toast first");
                }

            }
        });
    }

    private void showDocSuccess(int pos) {
        // Effect-name toasts are disabled: every call falls through without a toast
        pos = 10;
        // Positions 0 to 6 map to effect-name strings, and any other value shows nothing.
        switch (pos) {
        case 0:
            showToast(getString(R.string.image_effect_natural), Toast.LENGTH_SHORT);
            break;
        case 1:
            showToast(getString(R.string.image_effect_japanese), Toast.LENGTH_SHORT);
            break;
        case 2:
        	showToast(getString(R.string.image_effect_spring_fairy), Toast.LENGTH_SHORT);
            break;
        case 3:
        	showToast(getString(R.string.image_effect_pink_lady), Toast.LENGTH_SHORT);
            break;
        case 4:
        	showToast(getString(R.string.image_effect_korean), Toast.LENGTH_SHORT);
            break;
        case 5:
        	showToast(getString(R.string.image_effect_candy), Toast.LENGTH_SHORT);
            break;
        case 6:
        	showToast(getString(R.string.image_effect_sexy_elegant), Toast.LENGTH_SHORT);
            break;
        default:
            break;
        }
    }
}
