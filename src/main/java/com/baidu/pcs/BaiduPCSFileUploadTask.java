/*
 * Uploads one local file to the PCS cloud storage service as a queued transfer task and reports
 * progress and state through the inherited notifyProgress, notifyStatus and setTaskState. run
 * takes the shared task lock. It then calls startUploadingByTask, which asks a PCSUploadChecker
 * whether the server already holds the file. If it does, secondUpload finishes the task without
 * sending bytes; otherwise uploadFile hands the file to FileUpload and may verify the result with
 * the same checker. A chunked path uploads pieces, keeps each returned block md5 in
 * mPiecesMd5sForBigFile, stores them with the offset in the task database, and joins them with a
 * createsuperfile request; the Cursor constructor reloads that md5 list.
 */
package com.baidu.pcs;

import android.database.Cursor;

import com.baidu.pcs.amazon.FileUpload;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduPCSFileUploadTask extends BaiduPCSFileTransferTask
{
    private static final String  TAG                             = "FileUploadTask";

    /**
     * Value sent as the "type" query parameter when an upload request carries no "path".
     */
    private static final String  VALUE_TEM_FILE                  = "tmpfile";
    /**
     * Task-table column that setPieceMd5ForBigFile writes the pipe-joined md5 list into.
     */
    private static final String  MD5_COLUMEN_NAME                = "data2";

    /**
     * Block md5s returned by the server for each uploaded piece, in upload order. Order matters:
     * createSuperFile sends them as block_list, and hasCreatedSuperFileBefore compares them
     * position by position with the server's list.
     */
    private List<String>         mPiecesMd5sForBigFile           = new ArrayList<String>();   // 大文件使用
    private static final int     MAX_PIECES                      = 1024;                             // 1024个分片
    private static final int     MAX_PIECE_SIZE                  = 100 * 1024;                       // 不大於100k
    /**
     * File name given to every multipart piece body in uploadFileInMutiplePieces.
     */
    private static final String  TEM_FILE_NAME                   = "upload.tmp";

    private static final String  VALUE_METHOD_UPLOAD             = "upload";
    private static final String  KEY_TYPE                        = "type";

    /**
     * Server method that joins already uploaded blocks into one file at a path.
     */
    private static final String  VALUE_METHOD_CREATE_SUPER_FILE  = "createsuperfile";
    /**
     * Query key that carries mUploadSameNameFile, the same-name policy string, on upload and
     * createsuperfile requests.
     */
    private static final String  KEY_ON_DUP                      = "ondup";

    /**
     * Enum form of mUploadSameNameFile, kept in step by createUploadSameNameFileClass.
     */
    private BaiduPCSActionInfo.PCSUploadSameNameFile mClassUploadSameNameFile = null;

    /**
     * Starting piece size in bytes for the chunked loop, which may grow it for large files.
     */
    private int                  mMaxPieceSize                   = 300 * 1024;

    // check file exists or has the same md5 with exists pcs file
    private PCSUploadChecker     mUploadCheck                    = null;

    /**
     * Rebuilds a task from a database row. mData2 holds the saved md5 list and mData3 holds the
     * same-name policy string.
     */
    public BaiduPCSFileUploadTask(Cursor c){
        super(c);
        setFileName(BaiduPCSFileHelper.getFileName(mLocalPath));
        if(mData2!=null&&!mData2.equalsIgnoreCase("")){
            CloudDebugger.i(TAG,"data2----"+mData2);
            String[] temp;
            // The pipe is escaped because split takes a regular expression, where a bare "|" would
            // split between every character.
            temp = mData2.split("\\|");
            for(String str:temp){
                str = str.trim();
                // Blank entries and entries of two characters or fewer are dropped, so "m1|  |abc"
                // keeps only "abc".
                if(!"".equalsIgnoreCase(str)&&str.length()>2){
                    mPiecesMd5sForBigFile.add(str);
                }
            }
        }

        mType = 0;
        // Copies the stored policy string into place before mapping it to the enum.
        mUploadSameNameFile = mData3;
        createUploadSameNameFileClass();
    }

    /**
     * Creates a fresh task from two paths. No md5 list or same-name policy is loaded here;
     * setSameNameFile can add the policy later.
     */
    public BaiduPCSFileUploadTask(String localUri,String remoteUri,BaiduPCSFileTaskListener fileTaskListener){
        super(localUri, remoteUri);
        mFileTaskListener = fileTaskListener;
        mType = 0;
    }

    /**
     * Every exit path, early returns included, goes through the finally block. That block
     * decrements the shared task counter, clears the cancel flag and releases the lock, so each
     * run call consumes exactly one count.
     */
    @Override
    public void run(){

        mRunningTaskLock.lock();
        try{
            mIsCancelledTask = false;
            // A counter above one makes this run return without uploading; the finally still
            // decrements it.
            if(mRunningOrWaitingTasks.get() > 1){ // 最多只有一个任务在运行
                return;
            }

            // 110 is the state the chunked path sets after a completed upload. A task already in
            // that state only reports status 0 and does not upload again.
            if(110 == mCurrentState){ // 重入队列处理下逻辑
                notifyStatus(0, null);
                return;
            }
            CloudDebugger.i(TAG,"FileUploadTask----run start");
            // Snapshots the resume offset; uploadFile and uploadFileInSinglePiece read
            // mOrignalOffset, not mOffset.
            mOrignalOffset = mOffset;
            // A paused task does nothing here but still gives up its counter slot in the finally.
            if(!mIsPause){
                setTaskState(STATE_TASK_TRANSACTION);
                notifyStatus(0,
                        "task begin running");
                startUploadingByTask(mLocalPath, mRemotePath);
            }
        }catch(Exception e){
            // any error fails the task
            setTaskState(STATE_TASK_TRANSACTION_FAILED);
            notifyStatus(39008, e.getMessage());
        }finally{
            mRunningOrWaitingTasks.getAndDecrement();
            mIsCancelledTask = false;
            mRunningTaskLock.unlock();
        }
        CloudDebugger.i(TAG,"FileUploadTask----run end");
    }

    /**
     * Derives parent as the name of the last folder in destFile: "/apps/x/photos/a.jpg" gives
     * "/apps/x/photos", then "photos". A path with no '/' leaves parent null, so nothing is
     * uploaded or notified and an empty response is returned.
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse startUploadingByTask(String sourceFile,String destFile){

        CloudDebugger.i(TAG,"startUploadingByTask----"+sourceFile+" "+destFile);
        String parent = null;
        if(destFile != null){
            int index = destFile.lastIndexOf('/');
            if(index >= 0){
                parent = destFile.substring(0, index);
                if(parent != null){
                    index = parent.lastIndexOf('/');
                    if(index >= 0){
                        parent = parent.substring(index + 1);
                    }
                }
            }
        }

        BaiduPCSActionInfo.PCSFileInfoResponse uploadRet = new BaiduPCSActionInfo.PCSFileInfoResponse();
        if(sourceFile != null && destFile != null && parent != null){
            // askRet.result true means the checker found the file already on the server.
            BaiduPCSActionInfo.UploadInfoResponse askRet = needUpload(sourceFile, destFile, parent);
            if(askRet.status.errorCode == 0){
                if(askRet.result) {
                    // 不需要上传
                    secondUpload(sourceFile, askRet);
                    // secondUpload sends its own status, so this returns before the shared notify
                    // below.
                    return uploadRet;
                } else{
                    // 需要上传
                    uploadRet = uploadFile(sourceFile, destFile, parent, askRet);
                }
            }else{
                setTaskState(STATE_TASK_TRANSACTION_FAILED);
                uploadRet.status = askRet.status;
            }

            // A paused or superseded task reports status 0 instead of the real result.
            if(mIsPause || mRunningOrWaitingTasks.get() > 1){
                notifyStatus(0, "task paused/deleted by user");
            } else{
                notifyStatus(uploadRet.status.errorCode, uploadRet.status.message);
            }
       }
        return uploadRet;
    }

    /**
     * Only a file longer than zero bytes is uploaded. An existing empty file and a missing file
     * both fail with 31066, with different messages.
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String sourceFile,String destPath,String parent,BaiduPCSActionInfo.UploadInfoResponse askRet){
        CloudDebugger.i(TAG,"uploadFile");
        BaiduPCSActionInfo.PCSFileInfoResponse uploadRet = new BaiduPCSActionInfo.PCSFileInfoResponse();
        File file = new File(sourceFile);
        if(file!=null&&file.length()>0){
            final long fileSize = file.length();
            // The size is recorded only when there is no saved offset, so a resumed task keeps its
            // stored size.
            if(mOrignalOffset <= 0){// 断点值，并且文件没有改变
                setFileSize(fileSize);
            }
            uploadRet = uploadFileInSinglePiece(file, destPath, parent, askRet);

            // Sends a final full-progress event, e.g. 5000/5000 for a 5000-byte file, unless the
            // task was paused.
            if(uploadRet.status.errorCode == 0 && !mIsPause){
                CloudDebugger.i(TAG,"----------onProgress------upload from last stop----"+fileSize+" "+fileSize);
                notifyProgress(fileSize, fileSize);
            }
        } else if(file!=null&&file.exists()&&file.length()==0){
            setTaskState(STATE_TASK_TRANSACTION_FAILED);
            CloudDebugger.i(TAG,"file size is zero :"+sourceFile);
            uploadRet.status.errorCode = 31066;
            uploadRet.status.message = "file size is zero";
        } else{
            setTaskState(STATE_TASK_TRANSACTION_FAILED);
            CloudDebugger.i(TAG,"file not exist:"+sourceFile);
            uploadRet.status.errorCode = 31066;
            uploadRet.status.message = "file not exist";
        }

        return uploadRet;
    }

    /**
     * Finishes a task whose bytes the server already has. If a checker exists, its check must
     * return errorCode 0 and result true; otherwise the task fails with 36000. On success, the
     * offset is set to the full length, and the checker's original status (or "cloud upload
     * success") is reported.
     */
    private void secondUpload(String sourceFile,BaiduPCSActionInfo.UploadInfoResponse askRet) {

        CloudDebugger.i(TAG,"second upload, need not to upload file");

        BaiduPCSActionInfo.PCSFileInfoResponse uploadRet = new BaiduPCSActionInfo.PCSFileInfoResponse();
        long fileSize = 0;
        File file = new File(sourceFile);
        if(file!=null){
            fileSize = file.length();
        }

        if(mUploadCheck != null){

            BaiduPCSActionInfo.PCSCreateGalleryResponse checkResponse = mUploadCheck.check();
            if(checkResponse.status.errorCode == 0 && checkResponse.result) {
                uploadRet.status.errorCode = 0;
            }else{
                uploadRet.status.errorCode = 36000;
                uploadRet.status.message = "upload check failed";
            }
        }

        // A set cancel flag means a newer task took over. No state or status is sent, and the flag
        // is cleared for the next run.
        if(!mIsCancelledTask){

            if(uploadRet.status.errorCode == 0){
                setCurrentOffset(fileSize);
                // The done state is set only when the task is neither paused nor superseded.
                if(!mIsPause && mRunningOrWaitingTasks.get() <= 1) {

                    notifyProgress(fileSize, fileSize);
                    setTaskState(STATE_TASK_DONE);
                    notifyStatus(askRet.status.errorCode, askRet.status.message == null ? "cloud upload success" : askRet.status.message);

                } else{
                    notifyStatus(0, "task paused/deleted by user");
                }
            }else{
                if(!mIsPause){
                    setTaskState(STATE_TASK_TRANSACTION_FAILED);
                    notifyStatus(uploadRet.status.errorCode, uploadRet.status.message);
                } else{
                    notifyStatus(0, "task paused/deleted by user");
                }
            }
        }else {
            mIsCancelledTask = false;
        }
    }

    /**
     * Records the current file length as the task size before asking the server.
     * uploadFileInSinglePiece later sizes its read buffer from mSize.
     */
    private BaiduPCSActionInfo.UploadInfoResponse needUpload(String sourceFile,String destPath,String parent){

        long fileSize = 0;
        File file = new File(sourceFile);
        if(file!=null){
            fileSize = file.length();
        }
        setFileSize(fileSize);

        return askUpload(sourceFile, destPath, parent);

    }

    /**
     * Uploads the whole file through FileUpload in one call, then checks it with mUploadCheck. The
     * finally block sets the task state unless the task was superseded, in which case it only
     * clears the cancel flag.
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse uploadFileInSinglePiece(File file,String destPath,String parent,BaiduPCSActionInfo.UploadInfoResponse askRet) {
        BaiduPCSActionInfo.PCSFileInfoResponse uploadRet = new BaiduPCSActionInfo.PCSFileInfoResponse();
        RandomAccessFile raf = null;
        byte[] dataArray = null;
        try{
            notifyProgress(mOrignalOffset, mSize);
            // A resumed offset at or past a non-zero size counts as already uploaded, and nothing
            // is read or sent.
            if(mOrignalOffset >= mSize && mSize > 0){ // 文件已经上传成功
                uploadRet.status.errorCode = 0;
                return uploadRet;
            }
            raf = new RandomAccessFile(file,"r");
            // The size is cast to int. readFully throws EOFException, an IOException caught below,
            // if the file is now shorter than mSize.
            dataArray = new byte[(int)mSize];
            raf.readFully(dataArray);

            // Pausing returns the default response; the finally then skips the done and failed
            // states while paused.
            if(mIsPause){
                CloudDebugger.i(TAG,"uploadFileInMutiplePieces------Pause----");
                return uploadRet;
            }

            // Superseded by a newer queued task: setting mIsCancelledTask makes the finally skip
            // all state changes.
            if(mRunningOrWaitingTasks.get() > 1){
                CloudDebugger.i(TAG,"too many instance running and num is: ----------------"+mRunningOrWaitingTasks);
                mIsCancelledTask = true;
                return uploadRet;
            }

            uploadRet = doUploadFile(file, askRet);
            if(uploadRet.status.errorCode == 0) {

                // check uploaded file
                if(mUploadCheck != null) {
                    BaiduPCSActionInfo.PCSCreateGalleryResponse checkResponse = mUploadCheck.check();
                    // upload check failed
                    if(checkResponse.status.errorCode != 0
                            || (checkResponse.status.errorCode == 0 && !checkResponse.result)) {
                        if(!mIsPause) { // avoid the upload file success when pause operation
                            uploadRet.status.errorCode = 36000;
                            uploadRet.status.message = "upload check failed";
                        }
                    }
                }
            }
            // When the server returns 31061, the remote block list at destPath is compared with
            // mPiecesMd5sForBigFile, and a match turns the error into success.
            if(31061 == uploadRet.status.errorCode){
               if(hasCreatedSuperFileBefore(mPiecesMd5sForBigFile,destPath)){
                   uploadRet.status.errorCode = 0;
                   uploadRet.status.message = null;
               }
            }
        }catch(FileNotFoundException e){
            uploadRet.status.message = e.getMessage();
        }catch(IOException e){
            uploadRet.status.message = e.getMessage();
        }finally{
            CloudDebugger.i(TAG,"uploadFileInSinglePiece----"+uploadRet.status.errorCode+" msg:"+uploadRet.status.message);
            closeRandomAccessFile(raf);
            if(!mIsCancelledTask){
                if(uploadRet.status.errorCode == 0){
                    if(!mIsPause){
                        setTaskState(STATE_TASK_DONE);
                    }
                    // The offset is set to the full size on success even when paused, so a later
                    // run sees the file as complete.
                    setCurrentOffset(mSize);
                } else{
                    if(!mIsPause){
                        setTaskState(STATE_TASK_TRANSACTION_FAILED);
                    }
                }
            } else{
                mIsCancelledTask = false;
            }
        }
        return uploadRet;
    }

    /**
     * Creates a new FileUpload for every call, keeps it in mFileUpload, and forwards each progress
     * callback to notifyProgress.
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse doUploadFile(File file,BaiduPCSActionInfo.UploadInfoResponse askRet) {
        mFileUpload = new FileUpload();
        BaiduPCSActionInfo.PCSFileInfoResponse response = mFileUpload.upload(file, askRet, new FileUpload.ProgressChangeListener() {

            @Override
            public void onProgressChanged(long progress, long total)
            {
                notifyProgress(progress, total);

            }
        });
        return response;
    }

    /**
     * 创建upload请求和参数
     */
    private HttpPost makePostUrl(String nonceString) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("method", VALUE_METHOD_UPLOAD));
        nvps.add(new BasicNameValuePair("access_token", getAccessToken()));

        if(nonceString != null && nonceString.length() > 0){
            nvps.add(new BasicNameValuePair("path", nonceString));
        } else{
            nvps.add(new BasicNameValuePair(KEY_TYPE, VALUE_TEM_FILE));
        }

        if(mUploadSameNameFile != null) {
            nvps.add(new BasicNameValuePair(KEY_ON_DUP, mUploadSameNameFile));
        }
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + buildParams(nvps);
        HttpPost req = null;
        if(url != null && url.length() > 0){
            req = new HttpPost(url);
        }
        return req;
    }

    /**
     * 上传文件的单个分片
     *
     * @param bytes
     *            文件分片
     * @param parent
     *            服务器端上传接口的参数,表示上传到哪个目录 parent
     * @param nonceString
     *            客户端定义的随机字符串
     */
    @Deprecated
    private BaiduPCSActionInfo.PCSFileInfoResponse uploadPiece(byte[] bytes,String parent,String nonceString) {
        BaiduPCSActionInfo.PCSFileInfoResponse result = new BaiduPCSActionInfo.PCSFileInfoResponse();

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("method", VALUE_METHOD_UPLOAD));
        nvps.add(new BasicNameValuePair("access_token", getAccessToken()));

        if(parent != null && parent.length() > 0){
            nvps.add(new BasicNameValuePair("path", parent));
        } else{
            nvps.add(new BasicNameValuePair(KEY_TYPE, VALUE_TEM_FILE));
        }

        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + buildParams(nvps);
        if(url != null && url.length() > 0){

            HttpPost req = new HttpPost(url);
            MultipartEntity entity = new MultipartEntity();
            // nonceString becomes the multipart body's file name.
            ContentBody bsData = new ByteArrayBody(bytes, nonceString);
            entity.addPart("uploadedfile", bsData);
            req.setEntity(entity);
            if(!mIsPause){
                synchronized(mRequestLock) {
                     mRequest = req;
                }

                BaiduPCSActionBase.PCSRawHTTPResponse rawResponse = sendHttpRequest(req);

                synchronized(mRequestLock) {
                     mRequest = null;
                }

                if(rawResponse != null){
                    result.status.message = rawResponse.message;
                    if(rawResponse.response != null){
                        result = parseFileInfo(rawResponse.response);
                    }
                } else{
                    CloudDebugger.i(TAG,"response null ");
                }
            } else{
                CloudDebugger.i(TAG,"uploadPiece-----pause----------");
            }
        }
        return result;
    }

    /**
     * Sends one piece on a request and client that the caller reuses across pieces. Each call
     * replaces the request entity with a new multipart body. A missing response body is reported
     * as 39008 "server response null"; a null raw response only logs.
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse uploadPiece(byte[] bytes,String parent,HttpPost req,HttpClient client) {
        BaiduPCSActionInfo.PCSFileInfoResponse result = new BaiduPCSActionInfo.PCSFileInfoResponse();

        if(req != null){
            MultipartEntity entity = new MultipartEntity();
            ContentBody bsData = new ByteArrayBody(bytes, parent);
            entity.addPart("uploadedfile", bsData);
            req.setEntity(entity);
            if(!mIsPause){
                BaiduPCSActionBase.PCSRawHTTPResponse rawResponse = sendHttpRequest(req,client);
                if(rawResponse != null){
                    result.status.message = rawResponse.message;
                    if(rawResponse.response != null){
                        result = parseFileInfo(rawResponse.response);
                    } else{
                        result.status.errorCode = 39008;
                        result.status.message   = "server response null";
                    }
                } else{
                    CloudDebugger.i(TAG,"response null ");
                }
            } else{
                CloudDebugger.i(TAG,"uploadPiece-----pause----------");
            }
        }
        return result;
    }

    /**
     * Resumes from mOrignalOffset and sends the file piece by piece on one reused request,
     * collecting each piece's md5. The offset and md5 list are stored after every piece. When no
     * error occurred and the task is not paused, it finishes with createSuperFile.
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse uploadFileInMutiplePieces(File file,
                                                                 String dstFilePath) {

         BaiduPCSActionInfo.PCSFileInfoResponse response = new BaiduPCSActionInfo.PCSFileInfoResponse();

        if(file != null){
            long fileLength = file.length();
            RandomAccessFile raf = null;
            boolean bError = false;
            byte[] dataArray = null;
            long offset = 0;
            boolean isCompleted = false;
            try{

                raf = new RandomAccessFile(file,"r");

                offset = mOrignalOffset; // 上次断点位置
                long p1 = 0;
                CloudDebugger.i(TAG,"----------onProgress------upload from last stop----"+offset+" "+fileLength);
                notifyProgress(offset, fileLength);

                int maxSize = mMaxPieceSize;
                int index = 1;
                // Grows the piece size in steps of 102400 bytes until maxSize*1024 reaches the
                // file length. Up to 314,572,800 bytes the size stays 307,200. For 419,430,400
                // bytes the size goes 204,800 to 307,200 to 409,600, where 409,600*1024 is no
                // longer smaller, so it stops.
                while((maxSize * 1024L) < fileLength){
                    index++;
                    maxSize = 100 * 1024 * (index);
                }
                CloudDebugger.i(TAG,"----------maxSize:"+maxSize+" doneLength:"+offset+" length:"+fileLength);
                // A fully uploaded file skips the loop and goes straight to createSuperFile, using
                // the md5s reloaded by the Cursor constructor.
                if(offset == fileLength){
                    CloudDebugger.i(TAG,"----------last stop not createsuperfile:");
                }

                dataArray = new byte[maxSize];

                int size = 0; // 本次分片的大小

                // 请求url
                HttpPost req = makePostUrl(null);
                HttpClient httpClient = makeHttpClient();

                // 分段读句读区文件,并上传,每次最多读dataArray.length个字节的数据
                while(!mIsPause && offset < fileLength){
                    // A file removed mid-upload stops the loop with 31066.
                    if(!file.exists()){
                        response.status.errorCode = 31066;
                        response.status.message = "file not exist";
                        bError = true;
                        break;
                    }
                    size = maxSize;
                    // The last piece is cut to what remains. For 700,000 bytes with 307,200-byte
                    // pieces, the pieces are 307,200, 307,200 and 85,600. A buffer of exactly that
                    // length is allocated, so the whole array is sent.
                    if((maxSize + offset) > fileLength){// 把最后一个分片读完
                        size = (int)(fileLength - offset);
                    }
                    if(size < maxSize){
                        dataArray = new byte[size];
                    }
                    raf.seek(offset);

                    // 检查读的结果
                    int n = raf.read(dataArray);
                    if(n < 0){
                        break;
                    }

                    if(mIsPause){
                        CloudDebugger.i(TAG,"uploadFileInMutiplePieces------Pause----");
                        break;
                     }

                    // Returning here with mIsCancelledTask set makes the finally skip
                    // createSuperFile and the state change, and clear the flag.
                    if(mRunningOrWaitingTasks.get() > 1){
                        CloudDebugger.i(TAG,"too many instance running and num is: ----------------"+mRunningOrWaitingTasks);
                        mIsCancelledTask = true;
                        return  response;
                    }

                    // 上传该分段
                    BaiduPCSActionInfo.PCSFileInfoResponse result = uploadPiece(dataArray, TEM_FILE_NAME,req,httpClient);

                    CloudDebugger.i(TAG,"uploadFileInMutiplePieces----"+offset+"/"+size+" errrcode:"+response.status.errorCode+" msg:"+response.status.message);
                    if(result != null && result.status.errorCode == 0){
                        CloudDebugger.i(TAG,"result.commonFileInfo.blockList----"+result.commonFileInfo.blockList);

                        String block = result.commonFileInfo.blockList;
                        if(block != null){
                            block = block.trim();
                            // A piece whose md5 is already in the list, or one of two characters
                            // or fewer, is not added again.
                            if(!"".equalsIgnoreCase(block) && !(mPiecesMd5sForBigFile.contains(block)) && block.length()>2){
                                mPiecesMd5sForBigFile.add(block);
                            }
                        }
                    } else{
                        // The first failed piece copies its status into the response and stops the
                        // loop, which blocks createSuperFile.
                        response.status.errorCode = result.status.errorCode;
                        response.status.message = result.status.message;
                        bError = true;
                        break;
                    }
                    offset += size;
                    // Storing after every piece lets a task rebuilt from the database resume at
                    // this offset with its md5 list.
                    updateOffsetAndMd5(offset);
                    if(!mIsPause){
                        // p1 is carried between calls, so notifyProgressWithInterval decides when
                        // to emit from its previous value.
                        p1 = notifyProgressWithInterval(p1, offset, mSize);
                    } else{ // 用户暂停
                        CloudDebugger.i(TAG,"uploadFileInMutiplePieces------Pause----");
                        break;
                    }
                }

                // 文件上传完成
                if(offset == fileLength){
                    isCompleted = true;
                }
                if(mIsPause){
                    CloudDebugger.i(TAG,"user pause"+mIsPause);
                }
           }catch(FileNotFoundException e){
                bError = true;
                response.status.message = e.getMessage();
           }catch(IOException e){
                bError = true;
                response.status.message = e.getMessage();
           }finally{
                closeRandomAccessFile(raf);
                // A completed upload clears the pause flag, so createSuperFile still runs if pause
                // came after the last piece. The state is 110 on success when not paused or
                // complete. Otherwise it is 106 when not paused and 105 when paused.
                if(!mIsCancelledTask){
                    if(isCompleted){
                        mIsPause = false;
                    }
                    if(!bError && !mIsPause){
                        response = createSuperFile(mPiecesMd5sForBigFile, dstFilePath);
                    }

                    int state = 106;
                    if((response.status.errorCode == 0) && (!mIsPause || isCompleted)){
                        state = 110;
                    } else if(!mIsPause){
                        state = 106;
                    } else{
                        state = 105;
                    }
                    setTaskState(state);
                } else{
                    mIsCancelledTask = false;
                }
           }

        }
        return response;
    }

    /**
     * mOffset is always updated, but the database is left alone once mFileClientClosed is set. An
     * empty md5 list stores only the offset. Otherwise the list is joined with '|', e.g.
     * ["aa1","bb2"] becomes "aa1|bb2|" and then "aa1|bb2".
     */
    private void updateOffsetAndMd5(long offset){
        mOffset = offset;
        if(mFileClientClosed){
            return;
        }
        StringBuffer sb = new StringBuffer();
        if(mPiecesMd5sForBigFile.isEmpty()){
            BaiduPCSTaskDBManager.updateTaskOffset(mContext,mTaskId,offset);
        } else{
            for(String str:mPiecesMd5sForBigFile){
                sb.append(str);
                sb.append("|");
            }
            // Drops the trailing separator; the non-empty check above guarantees one is there.
            String listString = sb.substring(0, sb.length()-1);
            CloudDebugger.i(TAG, "md5list----" + listString);
            BaiduPCSTaskDBManager.updateTaskOffsetAndMd5(mContext, mTaskId, offset, listString);
        }
    }

    // 保存md5
    private void setPieceMd5ForBigFile(){
        if(!mFileClientClosed){
            StringBuffer sb = new StringBuffer();
            if(mPiecesMd5sForBigFile.size()>0){

                Iterator<String> iter = mPiecesMd5sForBigFile.iterator();
                while(iter.hasNext()){
                    sb.append(iter.next());
                    sb.append("|");
                }
                    String md5s = sb.substring(0, sb.length()-1);
                    CloudDebugger.i(TAG,"md5list----"+md5s);
                    BaiduPCSTaskDBManager.updateTask(mContext,mTaskId, md5s,MD5_COLUMEN_NAME);
             }
        }
    }

    /**
     * 用各分片的md5创建服务器端的文件
     *
     * @param md5s
     *            分片md5列表
     * @param newPath
     *            服务器端文件路径
     */
    private BaiduPCSActionInfo.PCSFileInfoResponse createSuperFile(List<String> md5s,String newPath) {

        BaiduPCSActionInfo.PCSFileInfoResponse response = new BaiduPCSActionInfo.PCSFileInfoResponse();

        // 如果参数错误，则返回错误
        if(md5s == null || md5s.isEmpty() || newPath == null || "".equals(newPath)){
            return response;
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("method", VALUE_METHOD_CREATE_SUPER_FILE));
        nvps.add(new BasicNameValuePair("access_token", getAccessToken()));
        nvps.add(new BasicNameValuePair("path", newPath));
        if(mUploadSameNameFile != null) {
            nvps.add(new BasicNameValuePair(KEY_ON_DUP, mUploadSameNameFile));
        }

        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + buildParams(nvps);

        List<NameValuePair> tempParams = new ArrayList<NameValuePair>();

        if(md5s != null){
            JSONArray jsonArray = new JSONArray(md5s);
            Map<String, JSONArray> map = new HashMap<String, JSONArray>();
            map.put("block_list",jsonArray);
            JSONObject result = new JSONObject(map);
            tempParams.add(new BasicNameValuePair("param", result.toString()));
            CloudDebugger.i(TAG,"md5list----"+result.toString());
        }

        // Pause is only logged here; the request is still sent.
        if(mIsPause){
            CloudDebugger.i(TAG,"createSuperFile--pause--");
        }

        HttpPost postRequest = new HttpPost(url);
        try{
            postRequest.setEntity(new UrlEncodedFormEntity(tempParams, "utf-8"));
            BaiduPCSActionBase.PCSRawHTTPResponse rawResponse = sendHttpRequest(postRequest);
            if(rawResponse != null){
                response.status.message = rawResponse.message;
                response = parseFileInfo(rawResponse.response);
                if(31061 == response.status.errorCode){
                    if(hasCreatedSuperFileBefore(md5s,newPath)){
                        response.status.errorCode = 0;
                        response.status.message = null;
                    }
                }
            }
        }catch(UnsupportedEncodingException e){
            response.status.message = e.getMessage();
        }
        return response;
    }


    /**
     * Fetches the server's metadata for newPath and compares its block list, expected in the form
     * ["a","b"], with md5s in order. Brackets are stripped to leave "a","b". The loop matches "a"
     * with md5s[0] and leaves "b". When i reaches listCount-1, the rest, stripped of quotes, must
     * equal the last md5. A single md5 skips the loop and is compared directly.
     */
    private boolean hasCreatedSuperFileBefore(List<String> md5s,String newPath){
        if(md5s == null || md5s.isEmpty() || newPath == null || "".equals(newPath)){
            return false;
        }
        BaiduPCSMeta meta = new BaiduPCSMeta();

        meta.setAccessToken(this.getAccessToken());

        BaiduPCSActionInfo.PCSMetaResponse  response = new BaiduPCSActionInfo.PCSMetaResponse();

        response = meta.meta(newPath, false);

        if(response == null || response.status.errorCode != 0){
            return false;
        }

        if(response.commonFileInfo != null){

            String remote = response.commonFileInfo.blockList;
            if(remote != null){
                remote = remote.substring(1, remote.length()-1);
            }

            String temp    = null;
            int inx        = 0;
            int listCount  = md5s.size();
            int i          = 0;

            if(listCount <= 0){
                String local = BaiduPCSFileHelper.getFileMD5(mLocalPath);
                if(local != null){
                    md5s.add(local);
                    listCount  = md5s.size();
                }
            }

            while ( i < listCount && remote != null)
            {
               inx = remote.indexOf(",");
               if(inx < 0){
                   break;
               }
               temp = remote.substring(0,inx);
               if(temp != null){
                   temp    = temp.substring(1, temp.length() - 1);
               }
               remote   = remote.substring(inx+1);
               // Any mismatch stops the loop early, leaving i below listCount-1, so the method
               // returns false.
               if(!(md5s.get(i)).equals(temp)){
                 break;
               }
               i++;
            }

            if(i == listCount - 1 && remote != null){
                String lastStr = remote;
                if(lastStr != null){
                    lastStr    = lastStr.substring(1, lastStr.length() - 1);
                }
                return md5s.get(i).equals(lastStr);
            }
        }
        return false;
    }

    /**
     * Creates a checker from the token, local path and parent folder name, and keeps it for the
     * later checks; newPath is not passed on.
     */
    private BaiduPCSActionInfo.UploadInfoResponse askUpload(String local,String newPath,String parent) {

        mUploadCheck = new PCSUploadChecker(getAccessToken(),local,parent);

        return mUploadCheck.ask(false);
    }

    /**
     * Sets the policy string, mirrors it into mData3 (the field the Cursor constructor reads it
     * back from), and refreshes the enum form.
     */
    public void setSameNameFile(BaiduPCSActionInfo.PCSUploadSameNameFile onDup)
    {
        setUploadSameNameFile(onDup);
        mData3 = mUploadSameNameFile;
        createUploadSameNameFileClass();
    }

    /**
     * "overwrite" maps to overWrite and "newcopy" to rename; any other non-null string clears the
     * enum. A null string leaves the enum as it was.
     */
    private void createUploadSameNameFileClass()
    {
        if (mUploadSameNameFile != null)
        {
            if ("overwrite".equals(mUploadSameNameFile))
            {
                mClassUploadSameNameFile = BaiduPCSActionInfo.PCSUploadSameNameFile.overWrite;
            }
            else if ("newcopy".equals(mUploadSameNameFile))
            {
                mClassUploadSameNameFile = BaiduPCSActionInfo.PCSUploadSameNameFile.rename;
            }
            else
            {
                mClassUploadSameNameFile = null;
            }
        }
    }
}
