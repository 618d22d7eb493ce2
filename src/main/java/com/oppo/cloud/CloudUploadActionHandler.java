/*
 * Turns a list of local file paths into upload tasks for a cloud folder and starts them through
 * the inherited startTaskList. Each destination is the folder string followed by the file's last
 * path segment. When the user is not logged in, execute does nothing.
 */
package com.oppo.cloud;

import android.content.Context;

import com.nearme.cs.Task;
import com.nearme.cs.TaskListener;
import com.nearme.cs.UploadTask;
import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.List;

public class CloudUploadActionHandler extends CloudActionHandler{
    private static final String TAG = "CloudUploadActionHandler";
    private final TaskListener mTaskListener;
    private final List<String> mSourcePath;
    private final String mUploadFolder;
    
    public CloudUploadActionHandler(Context context, TaskListener listener,List<String> src, String folder) {
        super(context);
        mTaskListener = listener;
        mSourcePath = src;
        // A null folder falls back to CloudManager.UPLOAD_FOLDER.
        mUploadFolder = (folder == null) ? CloudManager.UPLOAD_FOLDER : folder;
        
        Debugger.d(TAG, "CloudUploadActionHandler: mUploadFolder = " 
                + mUploadFolder + ", folder = " + folder);
    }

    @Override
    public void execute() {
        if (OcloudAccountAgent.isLogin(mContext)) {
            ArrayList<Task> list = new ArrayList<Task>();
            for (String srcFile : mSourcePath) {
                // The folder is joined with no separator, so it must end with one; for example,
                // "/Photos/" plus "/a/b/x.jpg" gives "/Photos/x.jpg". A path with no slash gives
                // lastIndexOf of -1, so the whole string is used as the name.
                String desFile = mUploadFolder 
                        + srcFile.substring(srcFile.lastIndexOf("/") + 1);
                Debugger.d(TAG, "execute: Upload [" + srcFile 
                        + "] to [" + desFile + "]");
                Task t = new UploadTask(srcFile, desFile, mTaskListener);
                list.add(t);
            }
            
            // Every task shares the one listener passed to the constructor.
            startTaskList(list);
        }
    }
}
