/*
 * Runs a background Android service that queues cloud upload and download jobs for the gallery and
 * reacts to how those jobs progress. Start intents and binder calls turn path lists into
 * CloudUploadActionHandler or CloudDownloadActionHandler jobs, which one ActionHandler thread runs
 * in order, while CloudServiceHelper calls are posted to a HandlerThread through mHandler. Task
 * status callbacks schedule a task-list refresh that drives the notification counts; they also
 * rescan downloaded files, record uploaded files and copy local thumbnails into the cloud
 * thumbnail cache. Connectivity broadcasts pause or resume all tasks, and a logout broadcast
 * resets the cloud preferences. onCreate must run before any handler message is sent, since it
 * starts the thread behind mHandler.
 */
package com.oppo.cloud;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.pcs.common.tools.CloudDebugger;
import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.nearme.cs.Task;
import com.nearme.cs.TaskListener;
import com.nearme.cs.UploadTask;
import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.cloud.cloudthumbnail.ThumbnailHelper;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.app.GalleryAppImpl;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.BytesBufferPool;
import com.oppo.gallery3d.data.ImageCacheService;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class CloudService extends Service {
    private static final String TAG = "CloudService";
    /**
     * Message codes handled by mMsgCallback on the background handler thread.
     */
    private static final int MSG_CONNECTIVITY_CHANGE = 1;
    private static final int MSG_GET_TASKS = 2;
    private static final int MSG_INIT_TASK_LISTENER = 3;

    /**
     * Codes 4 and 5 remove every task, or only the task whose id is carried in arg1.
     */
    private static final int MSG_REMOVE_ALL_TASK = 4;
    private static final int MSG_REMOVE_SINGLE_TASK = 5;
    /**
     * Receiving this action makes mBroadcastReceiver call cancelGlobalNotification and
     * clearSettings.
     */
    public static final String BROADCAST_ACTION_LOGOUT = "com.oppo.usercenter.intent.logout";

    /**
     * Extras that onStartCommand reads: the action code, and a serializable ArrayList<String> of
     * file paths.
     */
    public static final String KEY_ACTION_EXTRA = "action";
    public static final String KEY_PATH_EXTRA = "path";
    public static final String KEY_TASK_ID = "task-id";
    public static final String KEY_UPLOAD_DELAY = "upload-delay";

    /**
     * Action codes carried in the action extra. onStartCommand lets pause-all and upload through
     * only when the auto upload setting agrees, while remove-all passes in every case.
     */
    public static final int ACTION_DOWNLOAD = 1;
    public static final int ACTION_UPLOAD = 2;
    public static final int ACTION_PAUSEALLTASK = 3;
    public static final int ACTION_REMOVE_ALL_TASK = 4;

    /**
     * Posts work such as failure toasts to the UI thread, because a Toast needs a Looper thread
     * and the task callbacks are not tied to the main thread here.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mPathList, which handleAction replaces, setFilterOnPathList prunes from a task-list
     * callback, and the job runnables read on mHandler's thread.
     */
    private final ReentrantLock mListLock = new ReentrantLock();
    /**
     * Reuses a single Toast, so repeated messages replace the visible text instead of stacking;
     * mToastMsg must be set before this is posted.
     */
    private Runnable mToastRunnable = new Runnable() {

        @Override
        public void run() {
            // The toast is created lazily on the first run, with the application context so it
            // does not depend on any activity.
            if (null == mToast) {
                mToast = Toast.makeText(getApplicationContext(), mToastMsg, Toast.LENGTH_SHORT);
            }
            mToast.setText(mToastMsg);
            mToast.show();
        }

    };

    /**
     * Backing thread for mHandler; onCreate starts it and onDestroy quits its looper.
     */
    private HandlerThread mHandlerThread = new HandlerThread("cloudServiceThread",
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Runs mMsgCallback and posted runnables on mHandlerThread; it stays null until onCreate.
     */
    private Handler mHandler;
    private ActionHandler mActionHandler;
    private NotifHelper mNotifHelper;
    /**
     * Path list from the latest start intent, shared with the filter callback and job runnables
     * under mListLock.
     */
    private ArrayList<String> mPathList;
    /**
     * Listener passed to CloudServiceHelper and to each action handler. It maps status codes to
     * toasts or task removal, and hands tasks in state 110 to the completion handlers.
     */
    private TaskListener mTaskListener = new TaskListener() {
        @Override
        protected void onStatus(Task task, int errorCode, String msg) {
            // Error codes are matched as raw numbers. 31061 records the file as uploaded and
            // removes its task, 31112 shows a toast and also pauses every task, and the other two
            // cases only show a toast.
            switch (errorCode) {
                case 31061:
                    writeAlreadyUploadPicToDB(task);
                    // The task id travels in arg1 as an int and is widened back to long in
                    // mMsgCallback.
                    Message message = new Message();
                    message.arg1 = (int) task.getTaskId();
                    message.what = MSG_REMOVE_SINGLE_TASK;
                    mHandler.sendMessageDelayed(message, 0);
                    break;
                case 36009:
                    toastFail(R.string.notification_disk_full);
                    break;
                case 31112:
                    toastFail(R.string.netdisk_full);
                    CloudServiceHelper.pauseAllTask();
                    break;
                case 39006:
                    toastFail(R.string.task_busy);
                    break;
            }
            // Each status callback replaces any pending refresh with a new one 100 ms later, so a
            // burst of callbacks results in one task-list query and one notification update.
            mHandler.removeMessages(MSG_GET_TASKS);
            mHandler.sendEmptyMessageDelayed(MSG_GET_TASKS, 100);

            Debugger.d(TAG, "onStatus : task=[" + task.getTaskId() + "," + task.getType() + ","
                    + task.getCurrentState() + "], errorCode=" + errorCode + " , msg=" + msg);
            // Only state 110 leads to completion handling. Type 1 takes the download path; any
            // other type takes the upload path, which also writes the file into the
            // uploaded-photos table.
            switch (task.getCurrentState()) {
                case 110:
                    if (task.getType() == 1) {
                        handleDownloadComplete(task);
                    } else {
                        handleUploadComplete(task);
                        writeAlreadyUploadPicToDB(task);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onProgress(Task task, long currentSize, long totalSize) {
            Debugger.d(TAG, "onProgress: task=[" + task.getTaskId() + "," + task.getType() + ","
                    + task.getCurrentState() + "," + task.getLocalPath() + ","
                    + task.getRemotePath() + "], " + currentSize + "/" + totalSize);
        }

        @Override
        protected long progressInterval() {
            return 500;
        }
    };

    /**
     * Runs on mHandlerThread. Returning false lets the Handler's own handleMessage see the message
     * as well, which does nothing for a plain Handler.
     */
    private Handler.Callback mMsgCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTIVITY_CHANGE:
                    handleMsgConnectivityChange(msg);
                    break;
                // When an account is logged in, this refreshes the notification from the current
                // task list; otherwise it clears the notification.
                case MSG_GET_TASKS:
                    if (OcloudAccountAgent.isLogin(getApplicationContext())) {
                        CloudServiceHelper.getTaskList(mGetTaskListCallBack);
                    } else {
                        mNotifHelper.cancelNotification();
                    }
                    break;
                // Sent 400 ms after onCreate; registers mTaskListener through setInitTaskListener
                // only when an account is logged in.
                case MSG_INIT_TASK_LISTENER:
                    if (OcloudAccountAgent.isLogin(getApplicationContext())) {
                        CloudServiceHelper.setInitTaskListener(mTaskListener);
                    }
                    break;
                case MSG_REMOVE_ALL_TASK:
                    CloudServiceHelper.removeAllTask();
                    break;
                // The id was stored in arg1 by mTaskListener. The removal call is serialized on
                // the callback object's monitor.
                case MSG_REMOVE_SINGLE_TASK:
                    long taskid = (long) msg.arg1;
                    synchronized (this) {
                        CloudServiceHelper.removeTask(taskid);
                    }
                default:
                    break;
            }

            return false;
        }

    };

    /**
     * Acts only when an account is logged in. On mobile data it pauses all tasks if the processor
     * reports that any task exists. On Wi-Fi it closes the network warning dialog and resumes all
     * tasks. With no usable network it pauses all tasks. Other connection types do nothing.
     */
    private void handleMsgConnectivityChange(Message msg) {
        if (!OcloudAccountAgent.isLogin(getApplicationContext())) {
            return;
        }

        switch (getConnectedType()) {
            case ConnectivityManager.TYPE_MOBILE:
                // The pause waits for the asynchronous existence check, so it runs only after the
                // processor reports at least one task.
                CloudServiceHelper.isTaskExistInProcessor(new com.nearme.cs.Callback<Boolean>() {

                    @Override
                    protected void onSuccess(Boolean isExist) {
                        if (isExist) {
                            CloudServiceHelper.pauseAllTask();
                        }
                    }
                });
                break;
            case ConnectivityManager.TYPE_WIFI:
                if (null != mNetWarnDialog && mNetWarnDialog.isShowing()) {
                    mNetWarnDialog.dismiss();
                }
                CloudServiceHelper.resumeAllTask();
                break;
            case -1: // no net
                CloudServiceHelper.pauseAllTask();
                break;
        }

    };

    /**
     * Rebuilds the downloaded file's path from the directory of the task's local path plus the
     * task's file name, then asks the media scanner to index the file if it exists. For example,
     * local path /sdcard/Pictures/tmp.dat with file name a.jpg gives /sdcard/Pictures/a.jpg. A
     * null path, a path with no slash, or a null name skips the scan.
     */
    private void handleDownloadComplete(Task downloadTask) {
        String fileLocalPath = null;
        String localPath = downloadTask.getLocalPath();
        String fileName = downloadTask.getFileName();
        CloudDebugger.i(TAG, "localPath = " + localPath + ", fileName = " + fileName);
        if (null != localPath) {
            int index = localPath.lastIndexOf('/');
            if (index >= 0) {
                localPath = localPath.substring(0, index + 1);
                if (null != localPath && null != fileName) {
                    fileLocalPath = (localPath + fileName);
                    CloudDebugger.i(TAG, "fileLocalPath = " + fileLocalPath);
                }
            }
        }

        if (null != fileLocalPath) {
            if (new File(fileLocalPath).exists()) {
                Uri uri = Uri.parse("file://" + fileLocalPath);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(uri);
                getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Notifies observers of the cloud albums URI, then searches the upload folder for the uploaded
     * file by name. Only a result of exactly one entry supplies the remote modification time used
     * by copyCache. The name is the text after the last slash of the remote path, so /folder/a.jpg
     * searches for a.jpg, and a path without a slash searches its whole text.
     */
    private void handleUploadComplete(Task uploadTask) {
        getApplicationContext().getContentResolver().notifyChange(AlbumsProvider.CLOUD_URI, null);
        String remotePath = uploadTask.getRemotePath();
        String path = CloudManager.UPLOAD_FOLDER;
        String key = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        CloudServiceHelper.search(path, key, true, new com.nearme.cs.Callback<CloudServiceResponse>() {
            @Override
            protected void onSuccess(CloudServiceResponse response) {
                if ((response.list != null) && (response.list.size() == 1)) {
                    CloudServiceResponse.CSFileInfo file = response.list.get(0);
                    long remoteTime = file.mTime;
                    copyCache(uploadTask, remoteTime);
                }
            }
        });
    }

    /**
     * Shared with mToastRunnable; toastFail does not use them and creates a new toast each time.
     */
    private Toast mToast;
    private String mToastMsg;

    /**
     * Resolves the string on the calling thread, then shows a new short toast on the main thread
     * through mMainHandler.
     */
    private void toastFail(int msgStringId) {
        final String msgFinal = getApplicationContext().getString(msgStringId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msgFinal, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Callback for the MSG_GET_TASKS refresh: on success it counts tasks for the notification, and
     * on failure it clears the notification.
     */
    private com.nearme.cs.Callback<ArrayList<Task>> mGetTaskListCallBack =
            new com.nearme.cs.Callback<ArrayList<Task>>() {
                @Override
                protected void onSuccess(ArrayList<Task> taskList) {
                    splitTasks(taskList);
                }

                // Counts tasks by type and state, treating type 0 as upload and any other type as
                // download. State 100 sets the running flag without counting as displayed, state
                // 104 counts as displayed and sets the flag, and every other state only counts as
                // displayed. Upload tasks in states 100, 104 and 110 give uploadTasks 3,
                // uploadTasksDisplayed 2 and uploadingAll true. An empty list gives all zeros and
                // both flags false.
                private void splitTasks(ArrayList<Task> taskList) {
                    int uploadTasksDisplayed = 0;
                    int uploadTasks = 0;
                    int downloadTasksDisplayed = 0;
                    int downloadTasks = 0;
                    boolean uploadingAll = false;
                    boolean downloadingAll = false;
                    for (int i = 0; i < taskList.size(); i++) {
                        Task task = taskList.get(i);
                        if (task.getType() == 0) {
                            uploadTasks++;
                            switch (task.getCurrentState()) {
                                case 100:
                                    uploadingAll = true;
                                    break;
                                case 104:
                                    uploadTasksDisplayed++;
                                    uploadingAll = true;
                                    break;
                                default:
                                    uploadTasksDisplayed++;
                                    break;
                            }
                        } else {
                            downloadTasks++;
                            switch (task.getCurrentState()) {
                                case 100:
                                    downloadingAll = true;
                                    break;
                                case 104:
                                    downloadTasksDisplayed++;
                                    downloadingAll = true;
                                    break;
                                default:
                                    downloadTasksDisplayed++;
                                    break;
                            }
                        }
                    }

                    // The notification is rebuilt from these six values on every refresh.
                    mNotifHelper.updateNotifcation(uploadTasksDisplayed, uploadTasks,
                            downloadTasksDisplayed, downloadTasks, uploadingAll, downloadingAll);
                }

                @Override
                protected void onFailure(String errMsg) {
                    Debugger.v(TAG, "ImageCallback onFailure arg0: " + errMsg);
                    mNotifHelper.cancelNotification();
                }
            };

    /**
     * Network warning dialog; showNetWarnDialog creates it on first use, and the connectivity
     * handler dismisses it when Wi-Fi returns.
     */
    private AlertDialog mNetWarnDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy. Connectivity changes are handled 2000
     * ms later on mHandler rather than on the receiver's thread, and each broadcast queues its own
     * delayed message.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mHandler.sendEmptyMessageDelayed(MSG_CONNECTIVITY_CHANGE, 2000);
            } else if (BROADCAST_ACTION_LOGOUT.equalsIgnoreCase(action)) {
                cancelGlobalNotification();
                clearSettings();
            }
        }
    };

    private void cancelGlobalNotification() {

    }

    private void updateGlobalNotification() {

    }

    /**
     * Turns off both cloud preferences on logout, writing each key only when it is currently true.
     * Switching auto upload off also writes 2 to the autoupload column, which is the value
     * onStartCommand treats as off.
     */
    private void clearSettings() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getBoolean("pref_net_key", false)) {
            prefs.edit().putBoolean("pref_net_key", false).commit();
        }
        if (prefs.getBoolean("pref_auto_upload_key", false)) {
            prefs.edit().putBoolean("pref_auto_upload_key", false).commit();
            ContentValues value = new ContentValues();
            value.put("autoupload", 2);
            getContentResolver().update(AlbumsProvider.AUTO_UPLOAD_URI, value, null, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Debugger.d(TAG, "OppoCloudService create ");
        mActionHandler = new ActionHandler();
        if (null == mNotifHelper) {
            mNotifHelper = new NotifHelper(getApplicationContext());
        }

        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mMsgCallback);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BROADCAST_ACTION_LOGOUT);
        registerReceiver(mBroadcastReceiver, intentFilter);

        mHandler.sendEmptyMessageDelayed(MSG_INIT_TASK_LISTENER, 400);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECTIVITY_CHANGE, 2000);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            int action = intent.getIntExtra(KEY_ACTION_EXTRA, -1);
            int autoUploadOpen = getAutoUploadValueFromDB();
            // 1 = auto upload on, 2 = auto upload off
            if (action != -1
                    && ((autoUploadOpen == 2 && action == ACTION_PAUSEALLTASK)
                    || (autoUploadOpen == 1 && action == ACTION_UPLOAD)
                    || action == ACTION_REMOVE_ALL_TASK)) {
                handleAction(action, intent);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * After 100 ms on mHandler, fetches the task list and starts every upload task whose state is
     * not 110, leaving download tasks alone.
     */
    public void resumeAllUploadTask() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                CloudServiceHelper.getTaskList(new com.nearme.cs.Callback<ArrayList<Task>>() {
                    @Override
                    protected void onSuccess(ArrayList<Task> taskList) {
                        for (int i = 0; i < taskList.size(); i++) {
                            Task t = taskList.get(i);
                            if (t instanceof UploadTask) {
                                if (t.getCurrentState() != 110) {
                                    CloudServiceHelper.startTask(t.getTaskId());
                                }
                            }
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Queues MSG_REMOVE_ALL_TASK so the removal runs on mHandler's thread rather than on the
     * caller's thread.
     */
    public void removeAllTask() {
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_ALL_TASK, 0);
    }

    /**
     * Works like resumeAllUploadTask, with the same 100 ms delay, but pauses every upload task not
     * in state 110.
     */
    public void pauseAllUploadTask() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                CloudServiceHelper.getTaskList(new com.nearme.cs.Callback<ArrayList<Task>>() {
                    @Override
                    protected void onSuccess(ArrayList<Task> taskList) {
                        for (int i = 0; i < taskList.size(); i++) {
                            Task t = taskList.get(i);
                            if (t instanceof UploadTask) {
                                if (t.getCurrentState() != 110) {
                                    CloudServiceHelper.pauseTask(t.getTaskId());
                                }
                            }
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Reads the first column of the first row returned for the auto upload URI. It returns 0 when
     * the cursor is null or empty, a value onStartCommand treats as neither on nor off.
     */
    public int getAutoUploadValueFromDB() {
        int autoUploadValue = 0;
        final Uri url = AlbumsProvider.AUTO_UPLOAD_URI;
        Cursor cursor = getContentResolver().query(url, Settings.PROJECTION, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                autoUploadValue = cursor.getInt(0);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return autoUploadValue;
    }

    /**
     * Removes from mPathList every local path that already has an upload task. The lock is taken
     * for each task because handleAction may replace mPathList from another thread while the
     * callback is running.
     */
    private void setFilterOnPathList() {
        CloudServiceHelper.getTaskList(new com.nearme.cs.Callback<ArrayList<Task>>() {
            @Override
            protected void onSuccess(ArrayList<Task> taskList) {
                for (int i = 0; i < taskList.size(); i++) {
                    Task t = taskList.get(i);
                    mListLock.lock();
                    try {
                        // skip files that already have an upload task
                        if (t instanceof UploadTask && mPathList.contains(t.getLocalPath())) {
                            mPathList.remove(t.getLocalPath());
                        }
                    } finally {
                        mListLock.unlock();
                    }
                }
            }
        });
    }

    /**
     * Posts job creation to mHandler. Holding mListLock keeps setFilterOnPathList from editing the
     * list while the handler is built from it, since in the upload case pathList is the same
     * object as mPathList.
     */
    private void addUploadJob(final ArrayList<String> pathList) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListLock.lock();
                try {
                    CloudActionHandler uploaderHandler =
                            new CloudUploadActionHandler(getApplicationContext(), mTaskListener,
                                    pathList, CloudManager.UPLOAD_FOLDER);
                    mActionHandler.addJob(uploaderHandler);
                } finally {
                    mListLock.unlock();
                }
            }
        }, 0);
    }

    /**
     * Works like addUploadJob, but builds a CloudDownloadActionHandler with a null album name.
     */
    private void addDownloadJob(final ArrayList<String> pathList) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mListLock.lock();
                try {
                    CloudActionHandler downloaderHandler =
                            new CloudDownloadActionHandler(getApplicationContext(), mTaskListener,
                                    pathList, null);
                    mActionHandler.addJob(downloaderHandler);
                } finally {
                    mListLock.unlock();
                }
            }
        }, 0);
    }

    /**
     * Dispatches a start-intent action. Download stores the intent's path list in mPathList and
     * queues a download job for it. Upload stores the list, requests pruning of paths that already
     * have upload tasks, queues an upload job when the list is not empty, then resumes unfinished
     * upload tasks. Pause-all and remove-all forward to their helpers.
     */
    @SuppressWarnings("unchecked")
    private void handleAction(int action, Intent intent) {
        switch (action) {
            case ACTION_DOWNLOAD:
                mListLock.lock();
                try {
                    mPathList = (ArrayList<String>) intent.getSerializableExtra(KEY_PATH_EXTRA);
                } finally {
                    mListLock.unlock();
                }
                addDownloadJob(mPathList);
                break;

            case ACTION_UPLOAD:
                ArrayList<String> pathList =
                        (ArrayList<String>) intent.getSerializableExtra(KEY_PATH_EXTRA);
                mListLock.lock();
                try {
                    mPathList = pathList;
                } finally {
                    mListLock.unlock();
                }
                setFilterOnPathList();
                if (mPathList.size() > 0) {
                    addUploadJob(pathList);
                }
                resumeAllUploadTask();
                break;

            case ACTION_PAUSEALLTASK:
                pauseAllUploadTask();
                break;

            case ACTION_REMOVE_ALL_TASK:
                removeAllTask();
                break;

            default:
                throw new UnsupportedOperationException("not unsupport action=" + action);
        }
    }

    /**
     * Returns the ConnectivityManager type of the active network, or -1 when there is no active
     * network or it is not available; handleMsgConnectivityChange switches on this result.
     */
    public int getConnectedType() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            return mNetworkInfo.getType();
        }
        return -1;
    }

    /**
     * Builds the dialog once and reuses it afterwards. The system alert window type lets a
     * service, which has no activity window, show it. The positive button resumes all tasks, and
     * cancel only closes the dialog.
     */
    private void showNetWarnDialog() {
        if (null == mNetWarnDialog) {
            AlertDialog.Builder netWarnBuilder = new AlertDialog.Builder(getApplicationContext(),
                    201523207);
            netWarnBuilder.setTitle(R.string.tab_cloud);
            netWarnBuilder.setMessage(R.string.wifi_disconnected_content);
            netWarnBuilder.setPositiveButton(R.string.wifi_not_connected_continue,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CloudServiceHelper.resumeAllTask();
                        }
                    });
            netWarnBuilder.setNegativeButton(R.string.cancel, null);
            mNetWarnDialog = netWarnBuilder.create();
            mNetWarnDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        mNetWarnDialog.show();
    }

    /**
     * Binder entry point with no login or auto upload check. Codes 1 and 5 build download jobs and
     * codes 2 and 4 build upload jobs, each with the caller's album name. Any other code is
     * ignored, and queued jobs run in order on ActionHandler.
     */
    private final ICloudService.Stub mBinder = new ICloudService.Stub() {
        @Override
        public void addJob(int action, List<String> pathList, String albumName)
                throws RemoteException {
            switch (action) {
                case 1:
                    CloudActionHandler downloaderHandler =
                            new CloudDownloadActionHandler(getApplicationContext(), mTaskListener,
                                    pathList, albumName);

                    mActionHandler.addJob(downloaderHandler);
                    break;

                case 2:
                    CloudActionHandler uploaderHandler =
                            new CloudUploadActionHandler(getApplicationContext(), mTaskListener,
                                    pathList, albumName);
                    mActionHandler.addJob(uploaderHandler);
                    break;

                case 5:
                    CloudActionHandler deletedImageDowanloaderHandle =
                            new CloudDownloadActionHandler(getApplicationContext(), mTaskListener,
                                    pathList, albumName);
                    mActionHandler.addJob(deletedImageDowanloaderHandle);
                    break;

                case 4:
                    CloudActionHandler photoBackupHandler =
                            new CloudUploadActionHandler(getApplicationContext(), mTaskListener,
                                    pathList, albumName);
                    mActionHandler.addJob(photoBackupHandler);
                    break;
            }
        }
    };

    /**
     * Tells ActionHandler to stop once its queue drains, clears the notification, quits the
     * handler thread's looper and unregisters the receiver. Messages still queued on mHandler are
     * discarded when the looper quits.
     */
    @Override
    public void onDestroy() {
        mActionHandler.finish();
        mNotifHelper.cancelNotification();
        mHandlerThread.getLooper().quit();
        Debugger.d(TAG, "service dead");
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Single worker thread that runs queued jobs one at a time in arrival order. The constructor
     * starts the thread itself, so the queue is created before start is called.
     */
    private class ActionHandler extends Thread {
        /**
         * Guarded by this object's monitor; the running job stays at index 0 until it finishes.
         */
        private ArrayList<CloudActionHandler> mQueue;
        /**
         * Set by finish and read only under the monitor, when the queue is empty.
         */
        boolean mStop = false;

        public ActionHandler() {
            super.setName("ActionHandler");
            mQueue = new ArrayList<CloudActionHandler>();
            start();
        }

        /**
         * Appends the job and wakes the worker if it is waiting.
         */
        public void addJob(CloudActionHandler job) {
            synchronized (this) {
                mQueue.add(job);
                notifyAll();
            }
        }

        /**
         * Takes the head job under the lock but runs it outside the lock, so addJob is not blocked
         * during a long job. The job is removed only after execute returns, so an empty queue
         * means all work is done. When the queue is empty, the thread notifies waiters, exits if
         * stopped, or otherwise waits and checks again.
         */
        @Override
        public void run() {
            while (true) {
                CloudActionHandler job = null;
                synchronized (this) {
                    if (mQueue.isEmpty()) {
                        notifyAll();
                        if (mStop) {
                            return;
                        }
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            // ignore the exception
                        }
                        continue;
                    }
                    job = mQueue.get(0);
                }
                job.execute();
                synchronized (this) {
                    mQueue.remove(0);
                    notifyAll();
                }
            }
        }

        /**
         * Marks the thread to stop. Pending jobs still run first, because run checks mStop only
         * when the queue is empty.
         */
        public void finish() {
            Debugger.v(TAG, "burstimagesaver :finish");
            synchronized (this) {
                mStop = true;
                notifyAll();
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, producing the bytes written into the cloud cache.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Returns null for an empty array without decoding; BitmapFactory.decodeByteArray also returns
     * null for data it cannot decode.
     */
    public Bitmap Bytes2Bitmap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * Reads the rotation recorded for the file at path and returns a rotated copy when it is
     * non-zero, otherwise the same bitmap.
     */
    private Bitmap rotateBitmap(Bitmap srcBitmap, String path) {
        // getDegree
        Bitmap result = null;
        int degree = ThumbnailHelper.readPictureDegree(path);
        if (degree != 0) {
            result = ThumbnailHelper.rotatePicture(srcBitmap, degree);
        } else {
            result = srcBitmap;
        }

        return result;
    }

    /**
     * Copies the local micro thumbnail and thumbnail of an uploaded image into the cloud cache,
     * keyed by the remote path and stamped with the remote modification time. It finds the image's
     * media store row by file path, takes each size from the local cache or generates it, rotates
     * it by the file's orientation and stores the result. Nothing happens when the task or its
     * local path is null.
     */
    private void copyCache(final Task task, final long time_modified) {
        String _data;
        Bitmap bmp;
        Path localPath;

        if ((task != null) && (task.getLocalPath() != null)) {
            String[] mProjection =
                    {
                            MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATE_MODIFIED
                    };
            // Selects by the _data column, so the task's local path must match the stored file
            // path exactly.
            Cursor cursor =
                    getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection,
                            "_data=?", new String[] {
                                task.getLocalPath()
                            }, null);

            try {
            if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
                // The row id becomes the local item path used as the key into the local image
                // cache.
                localPath = LocalImage.ITEM_PATH.getChild(cursor.getLong(0));

                if (localPath != null) {
                    String remoteFileName = task.getRemotePath();
                    // The bucket id hashes the lower-cased remote directory, using Locale.US so
                    // the result does not depend on the device locale. For /Folder/a.jpg the key
                    // child is the hash of /folder, a slash, then a.jpg.
                    int bucketId =
                            remoteFileName.substring(0, remoteFileName.lastIndexOf('/'))
                                    .toLowerCase(Locale.US).hashCode();
                    String fileName =
                            remoteFileName.substring(remoteFileName.lastIndexOf('/') + 1);
                    Path remotePath =
                            CloudImage.ITEM_PATH.getChild(bucketId + "/" + fileName);
                    ImageCacheService mCacheService =
                            ((GalleryApp) GalleryAppImpl.mContext).getImageCacheService();
                    ImageCacheService mCloudCacheService =
                            ((GalleryApp) GalleryAppImpl.mContext).getCloudImageCacheService();

                    BytesBufferPool.BytesBuffer buffer =
                            MediaItem.getBytesBufferPool().get();
                    // The DATE_MODIFIED value from the cursor is passed along with the local path
                    // for this lookup.
                    boolean exists =
                            mCacheService.getImageData(localPath,
                                    MediaItem.TYPE_MICROTHUMBNAIL, cursor.getLong(1), buffer);
                    _data = task.getLocalPath();

                    // On a cache miss the micro thumbnail is generated synchronously through
                    // LocalImage, and the cache lookup is then retried once.
                    if (!exists) {
                        LocalImage local =
                                (LocalImage) ((GalleryApp) GalleryAppImpl.mContext)
                                        .getDataManager().getMediaObject(localPath);
                        Debugger.v(TAG, "exif fail localPath = " + localPath);
                        ThreadPool.Job<Bitmap> job = local.requestImage(MediaItem.TYPE_MICROTHUMBNAIL);
                        Bitmap mcAnchor = job.run(ThreadPool.JOB_CONTEXT_STUB);
                        if (mcAnchor != null && !exists) {
                            exists =
                                    mCacheService.getImageData(localPath,
                                            MediaItem.TYPE_MICROTHUMBNAIL, cursor.getLong(1),
                                            buffer);
                            Debugger.v(TAG, "micro thumb not found, generating...");
                            mcAnchor.recycle();
                        }
                    }

                    // The pooled buffer is copied out before decoding because its bytes start at
                    // buffer.offset; the buffer is returned to the pool only on this path.
                    if (exists) {
                        byte[] data = new byte[buffer.length];
                        System.arraycopy(buffer.data, buffer.offset, data, 0, buffer.length);
                        bmp = Bytes2Bitmap(data);
                        if (bmp != null) {
                            bmp = rotateBitmap(bmp, _data);
                            data = Bitmap2Bytes(bmp);
                            mCloudCacheService.putImageData(remotePath,
                                    MediaItem.TYPE_MICROTHUMBNAIL,
                                    time_modified, data);
                            Debugger.v(TAG, "writing micro to cache");
                        }
                        MediaItem.getBytesBufferPool().recycle(buffer);
                    }

                    buffer = MediaItem.getBytesBufferPool().get();
                    exists =
                            mCacheService.getImageData(localPath, MediaItem.TYPE_THUMBNAIL,
                                    cursor.getLong(1), buffer);

                    // On a miss the thumbnail is generated, rotated and compressed with
                    // BitmapUtils straight into the cloud cache without reading the local cache
                    // again. On a hit the cached bytes are decoded, rotated and re-encoded as
                    // JPEG.
                    if (!exists) {
                        LocalImage local =
                                (LocalImage) ((GalleryApp) GalleryAppImpl.mContext)
                                        .getDataManager().getMediaObject(localPath);
                        Debugger.v(TAG, "exif fail 2 localPath = " + localPath);

                        ThreadPool.Job<Bitmap> job =
                                local.requestImage(MediaItem.TYPE_THUMBNAIL);
                        Bitmap tnAnchor = job.run(ThreadPool.JOB_CONTEXT_STUB);
                        tnAnchor = rotateBitmap(tnAnchor, _data);

                        if (tnAnchor != null) {
                            if (!exists) {
                                byte[] thumb = BitmapUtils.compressToBytes(tnAnchor);
                                mCloudCacheService.putImageData(remotePath,
                                        MediaItem.TYPE_THUMBNAIL, time_modified, thumb);
                                Debugger.v(TAG, "writing thumb to cache..file");
                                tnAnchor.recycle();
                            }
                        }
                    } else {

                        byte[] data1 = new byte[buffer.length];
                        System.arraycopy(buffer.data, buffer.offset, data1, 0, buffer.length);
                        bmp = Bytes2Bitmap(data1);
                        if (bmp != null) {
                            bmp = rotateBitmap(bmp, _data);
                            data1 = Bitmap2Bytes(bmp);
                            mCloudCacheService.putImageData(remotePath, MediaItem.TYPE_THUMBNAIL, time_modified, data1);
                            Debugger.v(TAG, "writing thumb to cache..cache");
                        }
                        MediaItem.getBytesBufferPool().recycle(buffer);
                    }
                    cursor.close();
                }
            } else {
                Debugger.w(TAG, "cursor unavailable");
                Utils.closeSilently(cursor);
            }
            } finally {
                Utils.closeSilently(cursor);
            }
        }
    }

    /**
     * Returns the file's modification time in milliseconds, or 0 when the file does not exist, as
     * File.lastModified does.
     */
    private long getFileLastModifiedTime(String _data) {
        String fileUri = _data.toString();
        File file = new File(fileUri);
        return file.lastModified();
    }

    /**
     * Reads the local path and file time on the caller's thread, then inserts them as _data and
     * datetaken into the uploaded-photos table on mHandler's thread. It is called for status code
     * 31061 and for upload tasks reaching state 110.
     */
    private void writeAlreadyUploadPicToDB(final Task mTask) {

        final String _data = mTask.getLocalPath();
        final long datetaken = getFileLastModifiedTime(_data);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                ContentValues value = new ContentValues();
                value.put("_data", _data);
                value.put("datetaken", datetaken);
                getContentResolver().insert(AlbumsProvider.PHOTO_ALREADY_UPLOAD_URI, value);
            }
        };
        mHandler.post(runnable);
    }

}
