/*
 * Shows the cloud upload and download task list and keeps it current by polling the cloud service
 * every second while the screen is resumed and the user is logged in. Each poll runs from the UI
 * handler through refreshlistBtn to an asynchronous getTaskList call, whose callback stores
 * mTasks, orders them by state into the adapter, recomputes the menu flags and schedules the next
 * tick. Menu bar selections are routed into onOptionsItemSelected to pause, resume or clear every
 * task, and a long press opens a per-task dialog. mIsResume stops polling after onPause, and
 * mNetEnable, set by the network listener, gates resuming all tasks.
 */
package com.oppo.cloud;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nearme.cs.Callback;
import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.Task;
import com.nearme.cs.UploadTask;
import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.OppoEnvironment;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.statistics.NearMeStatistics;
import com.oppo.widget.OppoListView;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.io.File;
import java.util.ArrayList;

public class CloudTransferManager extends Activity {
    private static final String TAG = "CloudTransferManager";
    public static final String APP_FLAG = "DCIM";
    /**
     * Built once from the external storage root, giving root/DCIM/ and root/DCIM/Camera/.
     * CAMERA_PATH is matched as a substring of local paths in isCameraAutoUploadTask.
     */
    public static final File sdroot = Environment.getExternalStorageDirectory();
    public static final String SD_PATH = sdroot + "/" + APP_FLAG + "/";
    public static final String CAMERA_PATH = SD_PATH + "Camera/";

    /**
     * Bucket indices for partitionByTaskState; their numeric order is the display order: running,
     * pending, paused, done, failed, then anything else. TOTAL_STATES is the bucket count.
     */
    private static final int TRANSACTION = 0;
    private static final int PENDING = 1;
    private static final int PAUSED = 2;
    private static final int DONE = 3;
    private static final int FAILED = 4;
    private static final int OTHERS = 5;
    private static final int TOTAL_STATES = 6;
    
    /** Listview with transaction's state */
    private OppoListView mListView;
    /**
     * The latest list from the service, replaced as a whole on each successful fetch and set to
     * null in onDestroy.
     */
    private ArrayList<Task> mTasks = new ArrayList<Task>();;
    private CloudAdapter mTaskAdpter;
    private Context mContext;

    private View mNoTasksHip;

    private static final int MSG_REFRESH_BTN = 2;
    private static final int MSG_CLEAR_ALL_TASK_ALERT = 3;
    /**
     * True only between onResume and onPause; sendRefreshMsg checks it so that the polling chain
     * ends when the screen is not in front.
     */
    private boolean mIsResume;
    /**
     * Starts false and changes only when mNetStateListener reports a state, so continue-all
     * reports a network error until a connected state arrives.
     */
    private boolean mNetEnable = false;
    private NetHelper mNetHelper;
    private OppoOptionMenuBar mOptionMenuBar;

    // For Bind OppoOptionMenuBar
    private boolean mEnablePauseAllMenu;
    /**
     * Set by partitionByTaskState, cleared by the failure callback and read and cleared by the
     * pause-all and continue-all handlers.
     */
    private boolean mEnableClearAllMenu;
    private boolean mEnableContinueAllMenu;

    /**
     * An Activity is constructed on the main thread, so this handler runs its messages there, and
     * the dialog below may touch views.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_REFRESH_BTN:
                refreshlistBtn();
                break;
            // Posted by the clearAllTask worker when a transfer is running; only pressing OK
            // removes the tasks, on a new thread.
            case MSG_CLEAR_ALL_TASK_ALERT:
                try {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.clear_all_tasks)
                            .setMessage(R.string.netdisk_clear_all_task_query)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            execRemoveAllTask();
                                        }
                                    }).start();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } catch (Exception e) {
                }
            default:
            }
        }
    };

    /**
     * Drops any queued tick first so at most one refresh is pending; for example, a menu action
     * calling sendRefreshMsg(0) replaces a waiting 1000 ms tick with an immediate one. If the
     * screen is paused or the user logged out, nothing is queued and polling stops.
     */
    private void sendRefreshMsg(int delayed) {
        if (mUiHandler != null) {
            mUiHandler.removeMessages(MSG_REFRESH_BTN);
            if (mIsResume && OcloudAccountAgent.isLogin(getApplicationContext())) {
                mUiHandler.sendEmptyMessageDelayed(MSG_REFRESH_BTN, delayed);
            }
        }
    }

    /** Requests the current task list from the cloud service */
    private void refreshlistBtn() {
        if (mUiHandler != null) {
            // The result arrives later in mGetTaskListCallBack; if the call itself throws, a retry
            // is queued after one second so polling does not stop.
            try {
                CloudServiceHelper.getTaskList(mGetTaskListCallBack);
            } catch (Exception e) {
                Debugger.w(TAG, "getTaskList Exception");
                sendRefreshMsg(1000);
            }
        }
    }

    /**
     * Returns mTasks in its original order minus the camera auto-upload tasks.
     */
    private ArrayList<Task> setFilterOnTask() {
        ArrayList<Task> showTaskList = new ArrayList<Task>();
        Task mTask;
        for (int i = 0; i < mTasks.size(); i++) {
            mTask = mTasks.get(i);
            String mLocalPath = mTask.getLocalPath();
            String mRemotePath = mTask.getRemotePath();
            Debugger.v(TAG, "mLocalPath= " + mLocalPath);
            if (!isCameraAutoUploadTask(mTask, mLocalPath, mRemotePath)) {
                showTaskList.add(mTask);
            }
        }
        return showTaskList;
    }

    /**
     * A task is hidden only when it is an UploadTask whose local path contains CAMERA_PATH and
     * whose remote path contains CloudManager.UPLOAD_FOLDER. For example, root/DCIM/Camera/x.jpg
     * going to a path containing UPLOAD_FOLDER matches, while the same file going elsewhere does
     * not. The substring test also matches files in subfolders of Camera.
     */
    private boolean isCameraAutoUploadTask(Task t, String mLocalPath, String mRemotePath) {
        if (t instanceof UploadTask && mLocalPath.contains(CAMERA_PATH)
                && mRemotePath.contains(CloudManager.UPLOAD_FOLDER)) {
            return true;
        }
        return false;
    }
    
    /** Partition the transaction by its state */
    private ArrayList<Task> partitionByTaskState()
    {
        // Java cannot create an array of a generic type, so a raw ArrayList array is cast, which
        // needs the unchecked suppression.
        @SuppressWarnings("unchecked")
        ArrayList<Task>[] tmp = new ArrayList[TOTAL_STATES];
        int i;
        int j;
        
        for (i = 0; i < TOTAL_STATES; i++) 
        {
            tmp[i] = new ArrayList<Task>();
        }
        
        // Each bucket keeps the relative order of mTasks. For example, [done A, running B, paused
        // C, running D] becomes [B, D, C, A].
        for (i = 0; i < mTasks.size(); i++) 
        {
            Task task = mTasks.get(i);
            // Partition the task by its state.
            switch (task.getCurrentState()) 
            {
                case Task.STATE_TASK_PENDING:
                    tmp[PENDING].add(task);
                    break;
                case Task.STATE_TASK_TRANSACTION:
                    tmp[TRANSACTION].add(task);  //UPLOADING DOWNLOADING
                    break;
                case Task.STATE_TASK_TRANSACTION_PAUSE:
                    tmp[PAUSED].add(task);
                    break;
                case Task.STATE_TASK_TRANSACTION_FAILED:
                    tmp[FAILED].add(task);
                    break;
                case Task.STATE_TASK_DONE:
                    tmp[DONE].add(task);
                    break;
                default:
                    // States not named above, and any added later, go to OTHERS and appear last.
                    tmp[OTHERS].add(task);
                    break;
            }
        }
        
        // Pause-all is offered when anything is running or waiting, and continue-all when
        // something is paused. Clear-all is offered for any non-empty list, even one holding only
        // done or failed tasks.
        if(tmp[TRANSACTION].size() > 0|| tmp[PENDING].size() > 0)
        {
            mEnablePauseAllMenu = true;
        } 
        else
        {
            mEnablePauseAllMenu = false;
        }
        
        if (tmp[PAUSED].size() > 0 )
        {
            mEnableContinueAllMenu = true;
        }
        else
        {
            mEnableContinueAllMenu = false;
        }
        
        if (mTasks.size() > 0)
        {
            mEnableClearAllMenu = true;
        }
        else
        {
            mEnableClearAllMenu = false;
        }
        
        // Concatenates the buckets in index order to give the adapter's list.
        ArrayList<Task> partitionDoneList = new ArrayList<Task>();
        for (i = 0; i < TOTAL_STATES; i++) 
        {
            for (j = 0; j < tmp[i].size(); j++) 
            {
                partitionDoneList.add(tmp[i].get(j));
            }
        }
        return partitionDoneList;
    }

    /**
     * Both outcomes queue the next tick after 1000 ms, so one failed fetch does not end polling.
     * onSuccess does nothing, not even rescheduling, when the adapter has not been created.
     */
    private Callback<ArrayList<Task>> mGetTaskListCallBack = new Callback<ArrayList<Task>>() {
        @Override
        public void onSuccess(ArrayList<Task> list) {
            if(mTaskAdpter != null){
                // Must be assigned before partitioning, because partitionByTaskState reads mTasks
                // rather than its argument.
                mTasks = list;
                mTaskAdpter.setData(partitionByTaskState());
                updateMenu();
                sendRefreshMsg(1000);
            }
        }

        @Override
        protected void onFailure(String error) {
            // On failure the list is shown empty and all three flags are cleared, so updateMenu
            // disables clear-all and shows the no-tasks hint.
            mTaskAdpter.setData(new ArrayList<Task>());
            mEnablePauseAllMenu = false;
            mEnableContinueAllMenu = false;
            mEnableClearAllMenu = false;
            updateMenu();
            sendRefreshMsg(1000);
        }
    };

    // Forwards OppoOptionMenuBar selections to onOptionsItemSelected
    private OppoOptionMenuBar.OnOptionsItemSelectedListener mOppoMenuBarListener = new OppoOptionMenuBar.OnOptionsItemSelectedListener() {

        public boolean onOptionsItemSelected(OppoMenuItem item) {
            return CloudTransferManager.this.onOptionsItemSelected(item);
        }
    };

    /**
     * Returns true to consume the press only when the position maps to a task.
     */
    private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Debugger.d("CloudTransferManager", "onItemLongClick");
            Object obj = mTaskAdpter.getItem(position);
            boolean res = false;
            if (obj != null) {
                Task task = (Task) obj;
                // Failed tasks get the retry-or-delete dialog; every other state gets the
                // delete-only dialog.
                switch (task.getCurrentState()) {
                    case Task.STATE_TASK_TRANSACTION_FAILED:
                        Debugger.d("CloudTransferManager", "createDeleteDialog");
                        createLoadAgainDialog(task);
                        break;

                    default:
                        Debugger.d("CloudTransferManager", "createLoadAgainDialog");
                        createDeleteDialog(task);
                        break;
                }
                res = true;
            }

            return res;
        }
    };

    protected void onCreate(Bundle state) {
        Debugger.d("CloudTransferManager", "onCreate");
        // Assigned first because the handler builds its confirmation dialog from mContext.
        mContext = this;

        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.updown_load_transfer_manager2);

        mListView = (OppoListView) findViewById(R.id.updown_load_manager_list);
        mTaskAdpter = new CloudAdapter(this);
        // Item operations inside the adapter trigger an immediate refresh, so the list shows the
        // new state without waiting for the next tick.
        mTaskAdpter.setOperationListener(new CloudAdapter.onOperationListener() {

            @Override
            public void onOperation() {
                sendRefreshMsg(0);
            }
        });
        mListView.setAdapter(mTaskAdpter);
        mListView.setOnItemLongClickListener(mLongClickListener);

        CloudUserActionStatistics.addUserAction(getApplicationContext(),
                CloudUserActionStatistics.USER_ACTION_ENTER_TRANSFER_PAGE);

        // Showing home as up delivers android.R.id.home to onOptionsItemSelected, which closes the
        // screen.
        final int displayOptions = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
        getActionBar().setDisplayOptions(displayOptions);
        getActionBar().setHomeButtonEnabled(true);
        mNoTasksHip = findViewById(R.id.no_tasks_hip);
        initOptionMenuBar();
        mNetHelper = new NetHelper(getApplicationContext());
        // The listener is registered once here; the helper itself is resumed and paused with the
        // activity.
        mNetHelper.addNetStateListener(mNetStateListener);
    }

    /**
     * Selections on the menu bar reach onOptionsItemSelected through mOppoMenuBarListener, so
     * these items share one handler with the action bar.
     */
    private void initOptionMenuBar() {
        mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.oppo_option_menu_bar);
        getResources();
        mOptionMenuBar.setMajorOperationVisibility(View.VISIBLE);
        mOptionMenuBar.setMenuItems(R.menu.transfer_manager);
        mOptionMenuBar.setOnOptionsItemSelectedListener(mOppoMenuBarListener);
    }

    /**
     * Pause-all and continue-all are hidden here whatever their flags say; only clear-all follows
     * its flag. The no-tasks hint is visible exactly when clear-all is disabled, that is, when the
     * last list was empty or the fetch failed.
     */
    private void updateMenu() {
        mOptionMenuBar.setMenuItemVisible(R.id.pause_all_tasks_menu, false);
        mOptionMenuBar.setMenuItemVisible(R.id.continue_all_tasks_menu, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.clear_all_tasks_menu, mEnableClearAllMenu);
        mNoTasksHip.setVisibility(mEnableClearAllMenu ? View.GONE : View.VISIBLE);
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    protected void onResume() {
        Debugger.d("CloudTransferManager", "onResume");
        super.onResume();
        mNetHelper.resume();
        NearMeStatistics.onResume(this);

        // Polling starts immediately on resume; a logged-out user is sent out of the screen
        // instead.
        mIsResume = true;
        if (OcloudAccountAgent.isLogin(getApplicationContext())) {
            sendRefreshMsg(0);
        } else {
            finish();
        }
    }

    protected void onPause() {
        // Cleared before anything else so the next sendRefreshMsg queues nothing. A tick already
        // queued still runs once, and its callback then ends the chain.
        mIsResume = false;
        super.onPause();
        mNetHelper.pause();
        mTaskAdpter.getNetHelper().pause();
        NearMeStatistics.onPause(this);
    }

    /**
     * Confirming records the statistic and asks the service to remove the task by id; the list
     * changes on the next poll.
     */
    private void createDeleteDialog(final Task task) {
        String unload = getString(R.string.delete_task_waring_text);
        String done = getString(R.string.delete_ok);
        String cancel = getString(R.string.delete_cancel);

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogAlert)
                .setTitle(task.getFileName())
                .setMessage(unload).setNegativeButton(cancel, null)
                .setPositiveButton(done, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CloudUserActionStatistics.addUserAction(getApplicationContext(),
                                CloudUserActionStatistics.USER_ACTION_REMOVE_TASK);
                        CloudServiceHelper.removeTask(task.getTaskId());
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * The negative button restarts the failed task and records it as an upload or a download
     * according to its type; the positive button removes it.
     */
    private void createLoadAgainDialog(final Task task) {
        String unload = getString(R.string.delete_task_waring_text);
        String done = getString(R.string.delete_ok);
        String reload = getString(R.string.load_again);
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogAlert)
                .setTitle(task.getFileName())
                .setMessage(unload).setNegativeButton(reload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CloudServiceHelper.startTask(task.getTaskId());
                        CloudUserActionStatistics.addUserAction(getApplicationContext(),
                                task instanceof UploadTask ? CloudUserActionStatistics.USER_ACTION_UPLOAD
                                : CloudUserActionStatistics.USER_ACTION_DOWNLOAD);
                    }
                }).setPositiveButton(done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CloudServiceHelper.removeTask(task.getTaskId());
                        CloudUserActionStatistics.addUserAction(getApplicationContext(),
                                CloudUserActionStatistics.USER_ACTION_REMOVE_TASK);
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Returns true without inflating anything, because the items live on the option menu bar.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void clearAllTask() {
        // A copy is taken so the worker iterates a fixed list even when a poll replaces mTasks.
        // The handler is captured locally so the worker uses the reference current at this call.
        final ArrayList<Task> tasks = new ArrayList<Task>(mTasks);
        final Handler uiHandler = mUiHandler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isHasUnderwayTask = false;
                for (Task task : tasks) {
                    if (task.getCurrentState() == Task.STATE_TASK_TRANSACTION) {
                        isHasUnderwayTask = true;
                        break;
                    }
                }

                // A running transfer needs the user's confirmation, which is posted to the UI
                // thread; otherwise the removal runs at once on this worker thread.
                if (isHasUnderwayTask) {
                    uiHandler.sendEmptyMessage(MSG_CLEAR_ALL_TASK_ALERT);
                } else {
                    execRemoveAllTask();
                }
            }
        }).start();
    }

    /**
     * Called only from worker threads, so the service call does not block the UI.
     */
    private void execRemoveAllTask() {
        CloudServiceHelper.removeAllTask();
        CloudUserActionStatistics.addUserAction(getApplicationContext(),
                CloudUserActionStatistics.USER_ACTION_REMOVE_ALL_TASKS);
    }

    /**
     * Returns true for every item, handled or not.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        case R.id.clear_all_tasks_menu:
            // Clear-all is refused with a disk-full toast while internal free space is below
            // MinAvailableSize.
            if (isMinAvailableSize()) {
                mToastMsg = getApplicationContext().getString(R.string.notification_disk_full);
                mMainHandler.removeCallbacks(mToastRunnable);
                mMainHandler.post(mToastRunnable);
            } else {
                try {
                    clearAllTask();
                } catch (Exception e) {
                    Debugger.d(TAG, "clearAllTask error: " + e.getMessage());
                }
            }

            break;

        case R.id.pause_all_tasks_menu:
            if (mEnablePauseAllMenu) {
                // The flag is cleared and the item disabled at once so repeated taps do nothing
                // until the next poll recomputes the flag; then an immediate refresh is requested.
                mEnablePauseAllMenu = false;
                mOptionMenuBar.setMenuItemEnabled(R.id.pause_all_tasks_menu, mEnablePauseAllMenu);
                CloudServiceHelper.pauseAllTask();
                CloudUserActionStatistics.addUserAction(getApplicationContext(),
                        CloudUserActionStatistics.USER_ACTION_PAUSE_ALL_TASKS);
                sendRefreshMsg(0);
            }
            break;
        case R.id.continue_all_tasks_menu:
            if (mEnableContinueAllMenu) {
                mEnableContinueAllMenu = false;
                mOptionMenuBar.setMenuItemEnabled(R.id.continue_all_tasks_menu, mEnableContinueAllMenu);
                // Without a connection the item is re-enabled and a network-error toast is shown
                // instead of resuming.
                if (!mNetEnable) {
                    mEnableContinueAllMenu = true;
                    mOptionMenuBar.setMenuItemEnabled(R.id.continue_all_tasks_menu, mEnableContinueAllMenu);
                    mToastMsg = getApplicationContext().getString(R.string.network_error);
                    mMainHandler.removeCallbacks(mToastRunnable);
                    mMainHandler.post(mToastRunnable);
                } else {
                    CloudServiceHelper.resumeAllTask();
                    CloudUserActionStatistics.addUserAction(getApplicationContext(),
                            CloudUserActionStatistics.USER_ACTION_RESUME_ALL_TASKS);
                    sendRefreshMsg(0);
                }
            }
            break;
        default:
            break;
        }

        return true;
    }

    protected void onDestroy() {
        // With the handler set to null, sendRefreshMsg and refreshlistBtn do nothing for callbacks
        // that arrive after destruction.
        mUiHandler = null;
        mTasks.clear();
        mTasks = null;

        super.onDestroy();
    }

    public void finish() {
        super.finish();
        if (getIntent().getIntExtra("activity-animation", 0) == 2)
            ;
    }

    /**
     * Toasts are posted to the main looper, and removeCallbacks before each post merges repeated
     * requests into one.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Toast mToast;
    private String mToastMsg;
    /**
     * mToastMsg is read when the runnable runs, so the last message set wins. A single Toast is
     * reused and its text replaced, so repeated messages do not stack.
     */
    private Runnable mToastRunnable = new Runnable() {

        @Override
        public void run() {
            if (mToast == null) {
                mToast = Toast.makeText(getApplicationContext(), mToastMsg, Toast.LENGTH_SHORT);
            }
            mToast.setText(mToastMsg);
            mToast.show();
        }
    };

    /**
     * Free bytes on internal storage, or 0 when the device reports none.
     */
    private long getPhoneAvailableSize() {
        long phoneAvailableSize = 0;
        if (OppoEnvironment.getInternalSdcard(getApplicationContext()) != null) {
            phoneAvailableSize += Utils
                    .getStorageAvailableSize(OppoEnvironment.getInternalSdcard(getApplicationContext()));
        }
        return phoneAvailableSize;
    }

    /**
     * The external card counts only on devices with more than one card; isMinAvailableSize reads
     * only the internal figure.
     */
    private long getSdcardAvailableSize() {
        long sdcardAvailableSize = 0;
        if (!OppoEnvironment.isSingleSdcard(getApplicationContext()) && OppoEnvironment.getExternalSdcard(getApplicationContext()) != null) {
            sdcardAvailableSize += Utils
                    .getStorageAvailableSize(OppoEnvironment.getExternalSdcard(getApplicationContext()));
        }
        return sdcardAvailableSize;
    }

    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes.
     */
    final long MinAvailableSize = 1 * 1024 * 1024;

    /**
     * True means free space is under the threshold; for example, 500,000 free bytes gives true and
     * blocks clear-all.
     */
    private boolean isMinAvailableSize() {
        long availableSize = getPhoneAvailableSize();
        Debugger.v(TAG, "availableSize=" + availableSize);
        if (availableSize < MinAvailableSize) {
            return true;
        } else {
            return false;
        }
    }

    private NetHelper.NetStateListener mNetStateListener = new NetHelper.NetStateListener() {

        @Override
        public void onStateChange(int state) {
            // 1 and 2 are the connected states
            switch (state) {
            case 1:
            case 2:
                Debugger.v(TAG, "isConnected");
                mNetEnable = true;
                break;
            default:
                Debugger.v(TAG, "not isConnected");
                // Any other reported state marks the device offline, which only affects
                // continue-all.
                mNetEnable = false;
                break;
            }
        }
    };
}
