/*
 * Downloads a set of cloud files into a local folder. It first checks that the account is logged
 * in and that the folder exists or can be created. It then builds one DownloadTask per source path
 * that has a file extension and hands the list to startTaskList from the base class. Each local
 * file keeps the remote file name and is placed directly in the download folder plus an optional
 * subfolder.
 */
package com.oppo.cloud;

import android.content.Context;

import com.nearme.cs.DownloadTask;
import com.nearme.cs.Task;
import com.nearme.cs.TaskListener;
import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.gallery3d.util.Debugger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudDownloadActionHandler extends CloudActionHandler {
    @SuppressWarnings("unused")
    private static final String TAG = "CloudDownloadActionHandler"; //$NON-NLS-1$

    private static final boolean SUPPORT_AUTO_RENAME = false;

    private String mDownloadFolder;
    private final TaskListener mTaskListener;
    private final List<String> mSourcePath;

    /**
     * relativeFolder is appended with a trailing '/': "Trip" gives the download folder plus
     * "Trip/"; null uses the download folder itself.
     */
    public CloudDownloadActionHandler(Context context, TaskListener listener,
            List<String> sourcePath, String relativeFolder) {
        super(context);
        mTaskListener = listener;
        mSourcePath = sourcePath;
        String downloadPath = CloudManager.getDownloadFolder(context);
        if (relativeFolder != null)
            downloadPath += relativeFolder + "/";
        mDownloadFolder = downloadPath;
    }

    @Override
    public void execute() {
        // check login state
        if (!OcloudAccountAgent.isLogin(mContext)) {
            // Not logged in: no tasks are started and nothing is reported to the caller.
            return;
        }
        /* check folder exist */
        File downloadFolder = new File(mDownloadFolder);
        if (!downloadFolder.exists()) {
            // create the dir
            boolean success = downloadFolder.mkdirs();
            // If mkdirs fails, no task is started.
            if (!success) {
                toastFolderError();
                return;
            }
        }
        // start download task
        ArrayList<Task> taskList = new ArrayList<Task>();
        // Example: a remote path ending in "dir/IMG_1.jpg" yields head "IMG_1" and extension
        // ".jpg", so the local path is the folder plus "IMG_1.jpg". A name like ".nomedia" splits
        // into an empty head and the whole name as extension.
        for (String filePath : mSourcePath) {
            String remotePath = CloudManager.cutHeader(filePath);
            // keep only the file name
            String fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
            if ((fileName == null) || (fileName.lastIndexOf('.') == -1)) {
                // skip entries without an extension, such as directories
                continue;
            }
            String fileNameHead = fileName.substring(0, fileName.lastIndexOf('.')); // 返回文件名称,不带后缀名
            String fileNameExt = fileName.substring(fileName.lastIndexOf('.'));
            String exraName = "";
            String localPath = mDownloadFolder + fileNameHead + exraName + fileNameExt;
            Debugger.d(TAG, "execute: Download [" + remotePath + "] to [" + localPath + "]");
            DownloadTask task = new DownloadTask(localPath, remotePath, mTaskListener);
            taskList.add(task);
        }
        // An empty source list, or one where every entry is skipped, still reaches startTaskList
        // with an empty list.
        startTaskList(taskList);
    }

    private void toastFolderError() {
    }

}
