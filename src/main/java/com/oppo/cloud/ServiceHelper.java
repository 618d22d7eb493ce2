/*
 * Queues cloud upload and download jobs for CloudService and tracks the upload mode and the target
 * album. addJob calls the bound ICloudService directly once the binder is known. Before that, it
 * starts a worker HandlerThread that binds the service and then blocks on Mutex until
 * onServiceConnected stores the binder and wakes it. addJobImmediately turns each kind into one or
 * more service calls, expanding local or cloud albums into file lists. Jobs that need confirmation
 * wait in mWaitConfirmJob until executeWaitConfirmJob or cancelWaitConfirmJob is called.
 */
package com.oppo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.nearme.cs.CloudServiceResponse;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.util.Debugger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServiceHelper {
    private static final String TAG = "ServiceHelper";

    public static final int REQUEST_UPLOAD = 10001;

    public static final int KIND_DOWNLOAD = 1;

    public static final int KIND_UPLOAD = 2;

    public static final int KIND_UPLOAD_LOCALALBUM = 3;

    public static final int KIND_UPLOAD_TO_ALBUM = 4;

    public static final int KIND_DOWNLOAD_ALBUM = 5;

    private final GalleryActivity mActivity;

    private ICloudService mCloudService;

    private volatile boolean mBound;

    private final static int MSG_CONNECTSERVICE = 0;

    private final static int MSG_ADD_JOB = 1;

    /**
     * Monitor shared by the worker thread and the connection callbacks; every write to
     * mCloudService and the wait for it happen under this lock.
     */
    private Integer Mutex = 1;

    private Handler mMainHandler;

    private String mUploadFolderPrefix;

    /**
     * Worker handler, created by the first addJob that runs before binding and quit in destroy.
     */
    private android.os.Handler mSubHandler;

    private boolean mIsChooseUpload;

    private boolean mIsFixedTargetAlbum;

    private String mUploadTargetAlbum;

    private String mFixedUploadTargetAlbum;

    /**
     * Jobs held until the user confirms; created on the first addWaitConfirmJob.
     */
    private ArrayList<Job> mWaitConfirmJob;

    private class Job {
        public int kind;

        public ArrayList<String> sourcePath;

        public String toAlbum;
    }

    public ServiceHelper(GalleryActivity activity) {
        mActivity = activity;
        mMainHandler = new Handler(mActivity.getAndroidContext().getMainLooper());
        mUploadFolderPrefix = activity.getResources().getString(R.string.cloud_root_folder) + "/";
    }

    public void setUploadMode(boolean isChooseUpload, boolean isFixedTargetAlbum) {
        mIsChooseUpload = isChooseUpload;
        mIsFixedTargetAlbum = isFixedTargetAlbum;
        Debugger.d(TAG, "setUploadMode: isChooseUpload,isFixedTargetAlbum = " + mIsChooseUpload
                + "," + mIsFixedTargetAlbum);
    }

    public boolean isChooseUpload() {
        return mIsChooseUpload;
    }

    public boolean isFixedTargetAlbum() {
        return mIsFixedTargetAlbum;
    }

    public void setFixedUploadTargetAlbum(String uploadTargetAlbum) {
        mFixedUploadTargetAlbum = uploadTargetAlbum;
        Debugger.d(TAG, "setUploadTargetAlbum: mFixedUploadTargetAlbum = "
                + mFixedUploadTargetAlbum);
    }

    public void setUploadTargetAlbum(String uploadTargetAlbum) {
        mUploadTargetAlbum = uploadTargetAlbum;
        Debugger.d(TAG, "setUploadTargetAlbum: mUploadTargetAlbum = " + mUploadTargetAlbum);
    }

    private void executebindService() {
        Context context = mActivity.getAndroidContext();
        // startService keeps the service running on its own; bindService uses flags 0, so it
        // creates nothing and connects to the instance started just before.
        context.startService(new Intent(context, CloudService.class));
        mBound = context.bindService(new Intent(context, CloudService.class),
                mConnection,
                0);
    }

    public void destroy() {
        // Unbinds whenever a bind was made, then quits the worker looper so its thread
        // can end.
        if (mBound) {
            mBound = false;
            Context context = mActivity.getAndroidContext();
            context.unbindService(mConnection);
        }
        if (mSubHandler != null) {
            mSubHandler.getLooper().quit();
            mSubHandler = null;
        }
    }

    public void cancelWaitConfirmJob() {
        Debugger.d(TAG, "cancelWaitConfirmJob: ");
        if (mWaitConfirmJob != null) {
            mWaitConfirmJob.clear();
        }
    }

    public void executeWaitConfirmJob() {
        Debugger.d(TAG, "executeWaitConfirmJob: ");
        if (mWaitConfirmJob != null && mWaitConfirmJob.size() > 0) {
            // Only the oldest waiting job runs per call, and the others stay queued; kinds other
            // than the four listed are removed and dropped.
            Job job = mWaitConfirmJob.remove(0);
            switch (job.kind) {
                case KIND_DOWNLOAD:
                case KIND_DOWNLOAD_ALBUM:
                    downloadFile(job.kind, job.sourcePath);
                    break;

                case KIND_UPLOAD_LOCALALBUM:
                case KIND_UPLOAD:
                    uploadFile(job.kind, job.sourcePath);
                    break;

                default:
                    break;
            }
        }
    }

    public void addWaitConfirmJob(int kind, ArrayList<String> sourcePath) {
        Debugger.d(TAG, "addWaitConfirmJob: kind = " + kind);
        if (mWaitConfirmJob == null) {
            mWaitConfirmJob = new ArrayList<Job>();
        }
        Job job = new Job();
        job.kind = kind;
        // The list is stored by reference, so changes the caller makes later show up when the job
        // runs.
        job.sourcePath = sourcePath;
        mWaitConfirmJob.add(job);
    }

    public void uploadFile(int kind, ArrayList<String> filePath) {
        addJob(kind, filePath);
        toastMsg(R.string.notification_up_start);
    }

    public void uploadFile(ArrayList<String> filePath) {
        addJob(KIND_UPLOAD, filePath);
        toastMsg(R.string.notification_up_start);
    }

    public void downloadFile(int kind, ArrayList<String> filePath) {
        addJob(kind, filePath);
        toastMsg(R.string.notification_down_start);
    }

    public void downloadFile(ArrayList<String> filePath) {
        addJob(KIND_DOWNLOAD, filePath);
        toastMsg(R.string.notification_down_start);
    }

    /**
     * Requires a non-null mCloudService. Plain downloads and uploads go straight to the service,
     * album kinds become one call per album, and a RemoteException is only printed.
     */
    private void addJobImmediately(int kind, ArrayList<String> sourcePath) {
        try {
            switch (kind) {
                case KIND_DOWNLOAD:
                    mCloudService.addJob(kind, sourcePath, null);
                    break;

                case KIND_UPLOAD_LOCALALBUM:
                    expandUploadSet(sourcePath);
                    break;

                case KIND_UPLOAD:
                    String uploadTargetAlbum = null;
                    // A fixed target takes precedence over a chosen one; with neither set,
                    // extraInfo is null.
                    if (mIsFixedTargetAlbum) {
                        uploadTargetAlbum = CloudManager.cutHeader(mFixedUploadTargetAlbum) + "/";
                    } else if (mUploadTargetAlbum != null) {
                        uploadTargetAlbum = CloudManager.cutHeader(mUploadTargetAlbum) + "/";
                    }
                    mCloudService.addJob(KIND_UPLOAD, sourcePath, uploadTargetAlbum);
                    break;

                case KIND_DOWNLOAD_ALBUM:
                    expandDownloadSet(sourcePath);
                    break;
                default:
                    // Any other kind, including KIND_UPLOAD_TO_ALBUM, throws; the catch below
                    // handles only RemoteException, so this propagates to the caller or the worker
                    // thread.
                    throw new UnsupportedOperationException("kind = " + kind);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void addJobAfterBind(int kind, ArrayList<String> sourcePath) {
        initSubHandler();
        // The worker handles messages in order: binding first, then the add-job message, which
        // waits for the binder.
        sendMsg(MSG_CONNECTSERVICE, -1, -1, null);
        sendMsg(MSG_ADD_JOB, kind, -1, sourcePath);
    }

    private void initSubHandler() {
        // Only one worker thread is created, and later calls reuse its queue.
        if (mSubHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mSubHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_CONNECTSERVICE:
                            // Skips binding when a binder has already arrived, for example for a
                            // second queued job.
                            if (mCloudService == null) {
                                executebindService();
                            }
                            break;

                        case MSG_ADD_JOB:
                            // Wait until the service connection delivers the binder.
                            synchronized (Mutex) {
                                // Blocks the worker until onServiceConnected, holding the same
                                // lock, sets the binder and calls notifyAll; the loop re-checks
                                // after every wakeup or interrupt.
                                while (mCloudService == null) {
                                    try {
                                        Mutex.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs while still holding Mutex, so a disconnect cannot clear the
                                // binder during the call.
                                addJobImmediately(msg.arg1, (ArrayList<String>)msg.obj);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    private void sendMsg(int msgId, int arg1, int arg2, Object obj) {
        Message msg = Message.obtain(mSubHandler, msgId, arg1, arg2, obj);
        msg.sendToTarget();
    }

    public void addJob(int kind, ArrayList<String> sourcePath) {
        // Read without the lock: once connected, jobs run on the caller's thread, and before that
        // they go through the worker.
        if (mCloudService == null) {
            addJobAfterBind(kind, sourcePath);
        } else {
            addJobImmediately(kind, sourcePath);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debugger.i(TAG, "onServiceDisconnected: ");
            synchronized (Mutex) {
                mCloudService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Debugger.i(TAG, "onServiceConnected: ");
            synchronized (Mutex) {
                // notifyAll wakes the worker if it is waiting in the add-job handler.
                mCloudService = ICloudService.Stub.asInterface(service);
                Mutex.notifyAll();
            }
        }
    };

    /**
     * Makes one service call per album, with its cloud item paths and the album name as extraInfo;
     * sets that are not a CloudAlbum, or that have no items, produce no call.
     */
    private void expandDownloadSet(ArrayList<String> sourcePath) throws RemoteException {
        DataManager dm = mActivity.getDataManager();
        for (String s : sourcePath) {
            ArrayList<String> pathList = new ArrayList<String>();
            MediaSet set = dm.getMediaSet(s);
            expandCloudAlbum(pathList, set);
            if (pathList.size() > 0) {
                mCloudService.addJob(KIND_DOWNLOAD_ALBUM, pathList, set.getName());
            }
        }
    }

    private void expandCloudAlbum(ArrayList<String> pathList, MediaSet set) {
        if (set instanceof CloudAlbum) {
            CloudAlbum album = (CloudAlbum)set;
            List<CloudServiceResponse.CSFileInfo> list = album.getItemInfos();
            for (CloudServiceResponse.CSFileInfo i : list) {
                pathList.add(i.path);
            }
        }
    }

    /**
     * Each local album becomes one KIND_UPLOAD_TO_ALBUM call. Without a fixed target, the album
     * name is the parent folder of the first file, e.g. /sdcard/DCIM/Camera/a.jpg gives the cloud
     * root prefix plus "Camera/".
     */
    private void expandUploadSet(ArrayList<String> sourcePath) throws RemoteException {
        DataManager dm = mActivity.getDataManager();
        for (String s : sourcePath) {
            ArrayList<String> pathList = new ArrayList<String>();
            MediaSet set = dm.getMediaSet(s);
            expandLocalAlbum(pathList, set);
            if (pathList.size() > 0) {
                String toAlbum;
                if (mIsFixedTargetAlbum) {
                    toAlbum = CloudManager.cutHeader(mFixedUploadTargetAlbum) + "/";
                } else {
                    String filePath = pathList.get(0);
                    File file = new File(filePath);
                    toAlbum = mUploadFolderPrefix + file.getParentFile().getName() + "/";
                }
                mCloudService.addJob(KIND_UPLOAD_TO_ALBUM, pathList, toAlbum);
            }
        }
    }

    /**
     * Collects file paths depth-first, adding sub-sets before the set's own items; every item must
     * be a LocalImage or the cast fails.
     */
    private static void expandLocalAlbum(ArrayList<String> paths, MediaSet set) {
        int subCount = set.getSubMediaSetCount();
        for (int i = 0; i < subCount; i++) {
            expandLocalAlbum(paths, set.getSubMediaSet(i));
        }
        int totalCount = set.getMediaItemCount();
        int added = 0;
        int batch = 50;
        while (added < totalCount) {
            // Items are read in pages of 50, so 120 items give requests (0,50), (50,50) and
            // (100,20).
            int count = added + batch < totalCount ? batch : totalCount - added;
            ArrayList<MediaItem> items = set.getMediaItem(added, count);
            for (MediaItem item : items) {
                LocalImage tmp = (LocalImage)item;
                paths.add(tmp.filePath);
            }

            added += batch;
        }
    }

    private void toastMsg(int strId) {
        String msg = mActivity.getResources().getString(strId);
        toastMsg(msg);
    }

    private void toastMsg(final String msg) {
        // Posting to the main looper lets callers on any thread show the toast.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity.getAndroidContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
