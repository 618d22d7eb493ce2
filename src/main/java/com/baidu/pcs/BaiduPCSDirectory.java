/*
 * Mirrors a remote directory into local storage, or pushes a local file or directory tree to a
 * remote path, by turning each file into a transfer task that is started on the file client and
 * announced to the listener. For downloads, startDirectoryDownload(boolean) creates the local
 * folder, lists the remote directory by name in ascending order, creates and recurses into
 * subfolders, and queues one download task per file. For uploads, uploadFile either queues a
 * single task or hands a directory to uploadDirRecursively, which walks the local tree and sends
 * empty folders to a folder maker. mSubDirFailure holds the first subfolder failure of a download
 * run, and setSameNameFile should be called before uploading so new upload tasks carry its policy.
 */
package com.baidu.pcs;

import android.content.Context;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSUploadSameNameFile;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;

import java.io.File;
import java.util.List;

class BaiduPCSDirectory extends BaiduPCSActionBase {
    
    private static final String TAG = "BaiduPCSDirectory";

    private Context mContext;
    private BaiduPCSFileTaskListener mFileTaskListener;
    private BaiduPCSFileClient mFileClient;
    private String mOauth;
    private String mSourcePath;
    private String mTarget;
    /**
     * Set on each public download call; when false, files whose local length already equals the
     * remote size are skipped.
     */
    private boolean mIsRepeatDownload;
    private static final String CURRENT_PATH = "./";
    private static final String BACKSLASH="/";
    /**
     * Same-name policy attached to every upload task built in createUploadTask; it stays null
     * until setSameNameFile is called.
     */
    private PCSUploadSameNameFile mClassUploadSameNameFile;
    /**
     * Holds the first subdirectory error of the current download run; it is reset at the start of
     * each run so an earlier run cannot leak its failure into a later one.
     */
    private PCSSimplefiedResponse mSubDirFailure;
    
    public BaiduPCSDirectory(final Context context, final String filePath, final String target, 
            final String accessToken, final BaiduPCSFileClient fileClient, final BaiduPCSFileTaskListener fileTaskListener){
        mContext = context;
        mFileTaskListener = fileTaskListener;
        mOauth = accessToken;
        mFileClient = fileClient;
        mSourcePath = filePath;
        mTarget = target;
        
    }
    
    //在下载服务器目录时先在本地创建该目录
    private PCSSimplefiedResponse makeTargetDirectory(final String filePath, final String target){
        // The local folder takes the name that getFileName gives for the remote path, joined under
        // target with the platform separator.
        String dir = BaiduPCSFileHelper.getFileName(filePath);
        
        dir = target + File.separator + dir;
        
        return makeDir(dir);
    }
    
    /**
     * Maps the mkDirs outcome to a response: 0 on success, and 39003 with a message when mkDirs
     * returns false or throws.
     */
    private PCSSimplefiedResponse makeDir(final String dir){
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        
        try {
            CloudDebugger.i(TAG, "dir=" + dir);
            
            boolean makeDirSuccess = BaiduPCSFileHelper.mkDirs(dir);
            if (makeDirSuccess) {
                ret.errorCode = 0;
            }else{
                ret.errorCode = 39003;
                ret.message = "make dir failed";
                CloudDebugger.i(TAG, "mkdirs failed dir=" + dir);
            }
        } catch (Exception e) {
            ret.errorCode = 39003;
            ret.message = e.getMessage();
            CloudDebugger.e(TAG, "创建目录失败" + ret.message);
        }
        
        return ret;
    }
    
    /**
     * Checks in a fixed order: missing client gives 39001, missing listener 39002, then missing
     * source or target 31062; only after all of these pass is anything created locally.
     */
    public PCSSimplefiedResponse startDirectoryDownload(boolean isRepeatDownload){
        mIsRepeatDownload = isRepeatDownload;
        mSubDirFailure = null;
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        
        if (mFileClient == null) {
            ret.errorCode = 39001;
            ret.message = "fileClient is null";
        } else if (mFileTaskListener == null) {
            ret.errorCode = 39002;
            ret.message = "fileTaskListener is null";
        }else{
            if(mSourcePath != null && mTarget != null){
                ret = makeTargetDirectory(mSourcePath, mTarget);
                if(ret.errorCode == 0){
                    String remoteFile = BaiduPCSFileHelper.getFileName(mSourcePath);
                    // Rebuilds the same path that makeTargetDirectory created, so the recursive
                    // download writes into the folder just made.
                    String dirPath = mTarget + File.separator + remoteFile;

                    ret = startDirectoryDownload(mSourcePath, dirPath);
                    // A subtree failure is reported only when the top-level listing succeeded;
                    // otherwise the listing error is returned instead.
                    if (ret.errorCode == 0 && mSubDirFailure != null) {
                        ret = mSubDirFailure;
                    }
                }
            }else{
                CloudDebugger.i(TAG, "filepath is null");
                ret.errorCode = 31062;
                ret.message = "invalid file name";
            }
        }
        return ret;
    }
    
    /**
     * Returns 0 once the listing succeeds and tasks are queued, even if some subfolders fail;
     * those failures go to mSubDirFailure instead.
     */
    private PCSSimplefiedResponse startDirectoryDownload(final String directory, final String target){
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        
        if(directory != null && target != null){
            PCSListInfoResponse response = getFileListInfo(directory);
            if(response.status.errorCode == 0){
                downloadFilesInFileListInfo(response, target);
                ret.errorCode = 0;
            }else{
                CloudDebugger.i(TAG, "getFileListInfo resultCode/msg" + response.status.errorCode
                        + " " + response.status.message);
                
                ret.errorCode = response.status.errorCode;
                ret.message = response.status.message;
            }
        }else{
            CloudDebugger.i(TAG, "filepath is null");
            ret.errorCode = 31062;
            ret.message = "file name Invaild";
        }
        
        return ret;
    }
    
    private void downloadFilesInFileListInfo(final PCSListInfoResponse fileListInfo, 
            final String target) {
        String newTarget;
        List<PCSCommonFileInfo> fileList = fileListInfo.list;
        BaiduPCSFileTransferTask task;
        for (PCSCommonFileInfo fileInfo : fileList) {
            newTarget = target + File.separator + BaiduPCSFileHelper.getFileName(fileInfo.path);
            if (fileInfo.isDir) {
                // A subfolder that cannot be created or listed does not stop its siblings; only
                // the first such error is kept for the caller.
                PCSSimplefiedResponse subRet = makeDir(newTarget);
                if (subRet.errorCode == 0) {
                    subRet = startDirectoryDownload(fileInfo.path, newTarget);
                }
                if (subRet.errorCode != 0 && mSubDirFailure == null) {
                    mSubDirFailure = subRet;
                }
            } else {
                CloudDebugger.i(TAG, "newTarget=" + newTarget);
                
                // Skipping relies only on a size match, not on content.
                if (!mIsRepeatDownload && fileHasDownloaded(newTarget, fileInfo)) {
                    CloudDebugger.i(TAG, "the file " + newTarget + "has downloaded before");
                } else {
                    task = new BaiduPCSFileDownloadTask(newTarget, fileInfo.path, 
                            mFileTaskListener);
                    task.setAccessToken(mOauth);
                    if (mFileClient != null) {
                        mFileClient.startFileTask(mContext, task);
                        if (mFileTaskListener != null) {
                            mFileTaskListener.onNewTask(task);
                        }
                    } else {
                        CloudDebugger.i(TAG, "mBaiduPCSFileClient is null ");
                        if (mFileTaskListener != null) {
                            mFileTaskListener.onStatus(task, 39001, 
                                    "fileClient is null");
                        }
                        // The break ends only this directory's loop; a parent level resumes with
                        // its own remaining entries.
                        break;
                    }
                }
            }
        }
        
    }
    
    private PCSListInfoResponse getFileListInfo(final String remotePath) {
        BaiduPCSList list = new BaiduPCSList();
        list.setAccessToken(mOauth);
        
        return list.list(remotePath, 
                "name", "asc");
    }
    
    /**
     * Example: a remote size of 2048 with a local file of 2048 bytes returns true, while a local
     * file of 1000 bytes returns false; a missing local file is given length -1.
     */
    private boolean fileHasDownloaded(final String filePath, final PCSCommonFileInfo remoteFileInfo) {
        boolean isDownloaded = false;

        File file = new File(filePath);
        long localFileSize = -1;
        if (file.exists()) {
            localFileSize = file.length();
        }
        if (remoteFileInfo.size == localFileSize) {
            isDownloaded = true;
        }

        return isDownloaded;
    }

    
    /**
     * The result only says whether tasks were queued: 31062 if the source has no "/", 31066 if it
     * does not exist, and 0 otherwise, before any transfer finishes.
     */
    PCSSimplefiedResponse uploadFile(String source, String target,
            BaiduPCSFileTaskListener fileTaskListener){
        PCSSimplefiedResponse resp = new PCSSimplefiedResponse();
        
        if(source.lastIndexOf("/") == -1){
            resp.errorCode = 31062;
            resp.message = "invalid file name";
        }else{
            File file = new File(source);
            if (!file.exists()) {
                resp.errorCode = 31066;
                resp.message = "file not exist";
            }else if(file.isDirectory()){
                // For a directory, the remote root gets the directory's own name appended; for a
                // single file the target is used as given.
                String remoteUri = updateRemoteUri(source, target, true);
                uploadDirRecursively(source, remoteUri, fileTaskListener);
                resp.errorCode = 0;
            }else{
                String remoteUri = updateRemoteUri(source, target, false);
                createUploadTask(source, remoteUri, fileTaskListener);
                resp.errorCode = 0;
            }
        }
        
        return resp;
    }
    
    private void uploadDirRecursively(String source, String remoteUri,
            BaiduPCSFileTaskListener fileTaskListener) {
        File file = new File(source);
        if (file.isDirectory()) {
            String[] subFiles = file.list();
            // An empty folder, or one whose list() returns null, is created remotely with a
            // trailing slash so it is treated as a folder.
            if (subFiles == null || subFiles.length <= 0) {
                String s = remoteUri;
                if (!s.endsWith(BACKSLASH)) {
                    s += BACKSLASH;
                }
                
                BaiduPCSFolderMaker folderMaker = new BaiduPCSFolderMaker();
                folderMaker.setAccessToken(BaiduPCSCommon.getInstance().getAccessToken());
                folderMaker.makeDir(s);
            } else {
                // Entries are visited from the last index of list() down to the first.
                for (int i = subFiles.length - 1; i >= 0; i--) {
                    String subSource = combineUrl(source, subFiles[i]);
                    String subRemoteUri = combineUrl(remoteUri, subFiles[i]);
                    uploadDirRecursively(subSource, subRemoteUri, fileTaskListener);
                }
            }
        } else {
            // Zero-length files are skipped, so no task is created for them.
            if (file.length() > 0) {
                createUploadTask(source, remoteUri, fileTaskListener);
            }
        }
    }
    
    /**
     * Example: source "/sdcard/pics/" with target "/apps/x" trims to "/sdcard/pics", finds the
     * slash at index 7, takes "pics", and returns "/apps/x/pics" when isDir is true.
     */
    private static String updateRemoteUri(String source, String target, boolean isDir) {
        String tempSrc = source;
        if (source.endsWith(BACKSLASH)) {
            tempSrc = source.substring(0, source.length() - BACKSLASH.length());
        }

        String remoteUri = target;
        int index = tempSrc.lastIndexOf(BACKSLASH);
        // A slash only at index 0, as in "/pics", leaves the target unchanged even for a
        // directory.
        if (index > 0) {
            String dirName = tempSrc.substring(index + BACKSLASH.length(), tempSrc.length());
            if (isDir) {
                remoteUri = combineUrl(remoteUri, dirName);
            }
        }

        return remoteUri;
    }
    
    private void createUploadTask(String source, String remoteUri, 
            BaiduPCSFileTaskListener fileTaskListener){
        // The task is announced to the listener only after it has been handed to the file client.
        BaiduPCSFileUploadTask task = new BaiduPCSFileUploadTask(source,
                remoteUri, fileTaskListener);
        task.setSameNameFile(mClassUploadSameNameFile);
        task.setAccessToken(mOauth);
        mFileClient.startFileTask(mContext, task);
        if (fileTaskListener != null) {
            fileTaskListener.onNewTask(task);
        }
    }
    
    /**
     * Joins with exactly one slash: "a/"+"/b", "a"+"b", "a"+"./b", "a/"+"b" and "a"+"/b" all give
     * "a/b".
     */
    private static String combineUrl(String host, String path) {
        if (host.endsWith(BACKSLASH) && path.startsWith(BACKSLASH)) {
            return host.concat(path.substring(1));
        }
        if (!host.endsWith(BACKSLASH) && !path.startsWith(BACKSLASH)) {
            return path.startsWith(CURRENT_PATH) ? host.concat(path.substring(1)) : host
                    .concat(BACKSLASH).concat(path);
        }
        return host.concat(path);
    }
    
    /**
     * Keeps the policy for upload tasks built here and also passes it to the base class through
     * setUploadSameNameFile.
     */
    void setSameNameFile(PCSUploadSameNameFile uploadSameNameFile){
        mClassUploadSameNameFile = uploadSameNameFile;
        setUploadSameNameFile(uploadSameNameFile);
    }
}
