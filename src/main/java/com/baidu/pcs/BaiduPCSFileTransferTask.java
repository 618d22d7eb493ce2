package com.baidu.pcs;

import android.content.Context;
import android.database.Cursor;

import com.baidu.pcs.amazon.FileDownload;
import com.baidu.pcs.amazon.FileUpload;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.file.BaiduPCSFileDBHandler;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;

public abstract class BaiduPCSFileTransferTask extends BaiduPCSActionBase
    implements Runnable 
{
    /** 任务等待状态。  */
    public static final int STATE_TASK_PENDING = 100;

    /** 任务连接状态。  */
    public static final int STATE_TASK_REQUEST = 101;

    /** 任务连接失败状态。  */
    public static final int STATE_TASK_REQUEST_FAILED = 103;

    /** 任务执行状态。  */
    public static final int STATE_TASK_TRANSACTION = 104;

    /** 任务被暂停状态。  */
    public static final int STATE_TASK_TRANSACTION_PAUSE = 105;

    /** 任务执行失败状态。  */
    public static final int STATE_TASK_TRANSACTION_FAILED = 106;

    /** 任务创建状态。  */
    public static final int STATE_TASK_CREATE = 107;

    /** 任务创建失败状态。  */
    public static final int STATE_TASK_CREATE_FAILED = 109;

    /** 任务执行完状态。  */
    public static final int STATE_TASK_DONE = 110;

    /** 任务取消状态。  */
    public static final int STATE_TASK_CANCELLED = 112;

    /** 文件上传任务。  */
    public static final int TYPE_TASK_UPLOAD = 0;

    /** 文件下载任务。  */
    public static final int TYPE_TASK_DOWNLOAD = 1;

    /** 目录上传任务。  */
    public static final int TYPE_TASK_DIRECTORY_UPLOAD = 2;

    /** 目录下载任务。  */
    public static final int TYPE_TASK_DIRECTORY_DOWNLOAD = 3;

    /** 
     * Task exception enumeration
     */
    static final int EXTRAINFONUM_NO 				= 0;	//没有子错的异常
    static final int EXTRAINFONUM_FILE_NOT_EXIST 	= 1;	//文件不存在
    static final int EXTRAINFONUM_NO_REMOTE_SPACE 	= 2;	//百度云空间不足
    static final int EXTRAINFONUM_NO_SDCARD_SPACE 	= 3;    //本地存储空间不足
    
    /** Default interval to notify listener. */
    private static final long DEFAULT_INTERNAL = 2000;

    /** Minimal interval to notify listener. */
    private static final long MINIMAL_INTERNAL = 1000;

    /** Log tag. */
    private static final String TAG = "TransferTask";

    /** The number of tasks that run or wait. */
    AtomicInteger mRunningOrWaitingTasks = new AtomicInteger(0);

    /** Whether the file client is closed. */
    static boolean mFileClientClosed = false;

    /** The application context. */
    protected Context mContext = null;

    protected long mTaskId = -1;

    /** Task type, one of TYPE_TASK_XXX. */
    protected int mType = TYPE_TASK_UPLOAD;

    /** Local file path. */
    protected String mLocalPath = "";

    /** Remote file path. */
    protected String mRemotePath = "";

    /** Local file name. */
    protected String mFileName = "";

    /** The date when the task starts. */
    protected String mDate = null;

    /** File size. */
    protected long mSize = 0;

    /** Current offset. */
    protected long mOffset = 0;

    /** Whether the task is in pause. */
    protected volatile boolean mIsPause = false;

    protected long mOrignalOffset = 0;

    protected String mData1 = null;

    protected String mData2 = null;

    protected String mData3 = null;

    protected String mData4 = null;
    
    /** error extra info */
    protected int mExtraInfoNum = EXTRAINFONUM_NO;

    /** Current task state, one of STATE_TASK_XXX. */
    protected int mCurrentState = -1;

    /** Lock to protect member mCurrentState. */
    protected Object mStateLock = new Object();

    /** Lock to protect member mIsPause. */
    protected Object mPauseLock = new Object();

    /** Listener. */
    protected BaiduPCSFileTaskListener mFileTaskListener = null;

    /** Current running request. */
    HttpRequestBase mRequest = null;

    /** Lock to protect member mRequest. */
    protected Object mRequestLock = new Object();

    protected Lock mRunningTaskLock = new ReentrantLock();

    /** Whether the task is cancelled. */
    protected boolean mIsCancelledTask = false;
    
    protected long mOrignalFileOffset = 0;
    
    /** Current file offset. */
    private long mFileOffset = -1;
    
    /** Begin index to extract the directory name of the file path.*/
    protected int mDirectoryNamePosition = 0;
    
    /** Indicate the root path is a directory.*/
    protected boolean mRootPathIsDir = true;
    
    /** Sub file infos of a directory task. */
    protected List<SubFileInfo> mSubFileInfoList = new ArrayList<SubFileInfo>();

    /**
     * 文件下载类。
     */
    protected FileDownload mFileDownload = null;
    
    /**
     * 文件上传类。
     */
    protected FileUpload mFileUpload = null;
    
    /**
     * Constructor.
     * 
     * @param localPath
     *            Local file path.
     * @param remotePath
     *            Remote file path
     */
    public BaiduPCSFileTransferTask(String localPath, String remotePath)
    {
        mLocalPath = localPath;
        mRemotePath = remotePath;
        mFileName = BaiduPCSFileHelper.getFileName(mLocalPath);
        initState();
        CloudDebugger.i(TAG, "remote path " + remotePath);
    }


    /**
     * Constructor.
     * 
     * @param cursor
     *            Cursor to load the task from.
     */
    public BaiduPCSFileTransferTask(Cursor cursor)
    {
        initState();
        BaiduPCSTaskDBManager.loadTaskByCursor(this, cursor);
    }



    /**
     * Get listener.
     * 
     * @return BaiduPCSFileTaskListener
     */
    public final BaiduPCSFileTaskListener getFileTaskListener()
    {
        return mFileTaskListener;
    }


    /**
     * Set listener.
     * 
     * @param fileTaskListener
     *            BaiduPCSFileTaskListener to use.
     * @return void
     */
    public final void setFileTaskListener(BaiduPCSFileTaskListener fileTaskListener)
    {
        mFileTaskListener = fileTaskListener;
    }


    /**
     * Get current state.
     * 
     * @return integer
     */
    public final int getCurrentState()
    {
        return mCurrentState;
    }


    /**
     * Set current state.
     * 
     * @param currentState
     *            Integer, state value.
     * @return void
     */
    public final void setCurrentState(int currentState)
    {
        mCurrentState = currentState;
    }


    /**
     * Get task need to run.
     * 
     * @return boolean
     */
    public boolean taskNeedRun()
    {
        boolean res = false;

        res = (mCurrentState == STATE_TASK_PENDING);

        return res;
    }


    /**
     * Judge whether the Task is in transaction.
     * 
     * @return true - in transaction; false - not in transaction;
     */
    public boolean taskRunning()
    {
        boolean res = false;

        res = (mCurrentState == STATE_TASK_TRANSACTION);

        return res;
    }


    @Override
    public String getAccessToken()
    {
        return BaiduPCSCommon.getInstance().getAccessToken();
    }


    /**
     * 获取文件的路径，包括目录名和文件名.
     * 
     * @return  String .
     */
    public String getFilePath()
    {
        return this.mLocalPath;
    }
    
    /**
     * 获取文件对象.
     * 
     * @return  File .
     */
    public File getFile()
    {
        return new File(getFilePath());
    }

    
    public int getExtraInfoNum()
    {
        return mExtraInfoNum;
    }


    public void setExtraInfoNum(int mExtraInfoNum)
    {
        this.mExtraInfoNum = mExtraInfoNum;
    }


    public final long getmTaskId()
    {
        return mTaskId;
    }


    public final void setmTaskId(long mTaskId)
    {
        this.mTaskId = mTaskId;
    }


    public final int getmType()
    {
        return mType;
    }


    public final void setmType(int mType)
    {
        this.mType = mType;
    }


    public final String getmLocalPath()
    {
        return mLocalPath;
    }


    public final void setmLocalPath(String mLocalPath)
    {
        this.mLocalPath = mLocalPath;
    }


    public final String getmRemotePath()
    {
        return mRemotePath;
    }


    public final void setmRemotePath(String mRemotePath)
    {
        this.mRemotePath = mRemotePath;
    }


    public final long getmSize()
    {
        return mSize;
    }


    public final void setmSize(long mSize)
    {
        this.mSize = mSize;
    }


    public final long getmOffset()
    {
        return mOffset;
    }


    public final void setmOffset(long mOffset)
    {
        this.mOffset = mOffset;
    }
    
    
    public final long getFileOffset()
    {
        return mFileOffset;
    }

    
    public final void setFileOffset(long mFileOffset)
    {
        this.mFileOffset = mFileOffset;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == null){
            return false;
        }
        BaiduPCSFileTransferTask b = (BaiduPCSFileTransferTask)o;
        if(b.mTaskId == this.mTaskId){
            return true;
        }
        
        
        return super.equals(o);
    }

    
    private void initState()
    {
    }


    /**
     * Pause the task, set status to pause state.
     * 
     * @return void
     */
    protected void pause()
    {
        CloudDebugger.i(TAG, "pause---");

        setTaskState(STATE_TASK_TRANSACTION_PAUSE);
        synchronized (mPauseLock){
            mIsPause = true;
        }

        abortRequest();
    }


    protected void pauseWithoutUpdateDB()
    {
        CloudDebugger.i(TAG, "pause---");

        setTaskStateWithoutUpdateDB(STATE_TASK_TRANSACTION_PAUSE);
        synchronized (mPauseLock) {
            mIsPause = true;
        }

        abortRequest();
    }


    private void abortRequest()
    {
        // 中断网络连接
        if (mRequest != null) 
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (mRequestLock) 
                    {
                        try {
                            if(mRequest != null) {
                                CloudDebugger.i(TAG, "pause--------make task.request is null");
                                mRequest.abort();
                                mRequest = null;
                            }
                        } catch (Exception e) {
                            CloudDebugger.e(TAG, "pause--------request abort failed : " + e.getMessage());
                        }
                    }
                }
            }).start();
            
        }
        
        if(mFileUpload != null)
        {
            //文件上传
            mFileUpload.abrot();
        }
        
        if(mFileDownload != null)
        {
            //文件下载
            mFileDownload.abort();
        }
    }

    
    protected void pauseWithNoRequestAbort()
    {
        CloudDebugger.i(TAG, "pauseWithNoRequestAbort---");

        setTaskState(STATE_TASK_TRANSACTION_PAUSE);
        synchronized (mPauseLock){
            mIsPause = true;
        }
    }

    /**
     * Try to restart this task.
     * 
     * @return void
     */
    protected void start()
    {
        // 增加运行或等待任务数并进入等待状态
        mRunningOrWaitingTasks.getAndIncrement();
        setTaskState(STATE_TASK_PENDING);
        synchronized (mPauseLock) {
            mIsPause = false;
        }
    }


    protected void startWithoutUpdateDB()
    {
        // 增加运行或等待任务数并进入等待状态
        mRunningOrWaitingTasks.getAndIncrement();
        setTaskStateWithoutUpdateDB(STATE_TASK_PENDING);
        synchronized (mPauseLock) {
            mIsPause = false;
        }
    }


    protected void remove()
    {
        pause();
        removeTask();
    }


    protected void removeWithoutUpdateDB()
    {
        pauseWithoutUpdateDB();
    }


    /**
     * Set the state of this task.
     * 
     * @param state
     *            The value to set.
     * @return void
     */
    protected void setTaskState(int state)
    {
        synchronized (mStateLock) {
            mCurrentState = state;
        }
        if (!mFileClientClosed) {
            BaiduPCSTaskDBManager.updateTaskState(mContext, mTaskId, mCurrentState, mExtraInfoNum);
        }
    }


    /**
     * Set the state of this task.
     * 
     * @param tableName
     *            Table name.
     * @param taskId
     *            The task id in provider.
     * @param state
     *            The value to set.
     * @return void
     */
    protected void setTaskState(String tableName, long taskId, int state)
    {
        if (!mFileClientClosed) {
            BaiduPCSTaskDBManager.updateTaskState(mContext, tableName, taskId, state);
        }
    }


    /**
     * Delete the task from provider.
     * 
     * @return void
     */
    protected void removeTask()
    {
        BaiduPCSTaskDBManager.deleteTask(mContext, mTaskId);
    }


    /**
     * Set current progress.
     * 
     * @param offset
     *            Current offset.
     * @return void
     */
    protected void setCurrentOffset(long offset)
    {
        mOffset = offset;
        if (!mFileClientClosed) {
            BaiduPCSTaskDBManager.updateTaskOffset(mContext, mTaskId, offset);
        }
    }


    /**
     * Set file size.
     * 
     * @param size
     *            The file size.
     * @return void
     */
    protected void setFileSize(long size)
    {
        mSize = size;
        if (!mFileClientClosed) {
            BaiduPCSTaskDBManager.updateTaskSize(mContext, mTaskId, size);
        }
    }


    /**
     * Set file size.
     * 
     * @param tableName
     *            Table name.
     * @param taskId
     *            The task id in provider.
     * @param size
     *            The file size.
     * @return void
     */
    protected void setFileSize(String tableName, long taskId, long size)
    {
        if (!mFileClientClosed) {
            BaiduPCSTaskDBManager.updateTaskSize(mContext, tableName, taskId, size);
        }
    }


    /**
     * Set file name.
     * 
     * @param fileName
     *            The file name.
     * @return void
     */
    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }


    /**
     * Get file name.
     * 
     * @return String
     */
    public String getFileName()
    {
        return mFileName;
    }


    public final String getmDate()
    {
        return mDate;
    }


    public final void setmDate(String mDate)
    {
        this.mDate = mDate;
    }


    public final String getData1()
    {
        return mData1;
    }


    public final void setData1(String data1)
    {
        this.mData1 = data1;
    }


    public final String getData2()
    {
        return mData2;
    }


    public final void setData2(String data2)
    {
        this.mData2 = data2;
    }


    public final String getData3()
    {
        return mData3;
    }


    public final void setData3(String data3)
    {
        this.mData3 = data3;
    }


    public final String getData4()
    {
        return mData4;
    }


    public final void setData4(String data4)
    {
        mData4 = data4;
    }


    
    /**
     * Check whether the task is already running or waiting.
     * 
     * @return boolean
     */
    boolean isRunningOrWaiting()
    {
        boolean isRunningOrWaiting = false;

        // 若当前已有运行或等待任务则直接返回
        if (mRunningOrWaitingTasks.get() >= 1) 
        {
            CloudDebugger.i(TAG, "task already waiting,cancel startTask");
            isRunningOrWaiting = true;
        }

        return isRunningOrWaiting;
    }


    /**
     * Notify listener when task status changes.
     * 
     * @param status
     *            Status code.
     * @param message
     *            Message with the status.
     * @return void 
     */
    void notifyStatus(int status, String message)
    {
        if (mFileTaskListener != null) 
        {
            if (mIsPause || mRunningOrWaitingTasks.get() > 1) {
                CloudDebugger.i(TAG, "user pause");
                status = 0;
            } else if (STATE_TASK_DONE == getCurrentState()) {
                CloudDebugger.i(TAG, "task end");
                status = 0;
            }

            mFileTaskListener.onStatus(this, status, message);
        }
        else {
            CloudDebugger.e(TAG, "fileTaskListener is null");
        }
    }


    /**
     * Notify listener about the progress.
     * 
     * @param offset
     *            Offset.
     * @param size
     *            Total size.
     * @return void
     */
    void notifyProgress(long offset, long size)
    {
        if (mFileTaskListener != null) {
			if (offset > size) {
				CloudDebugger.e(TAG, "任务当前完成大小大于总大小");
				offset = size;
			}
            setCurrentOffset(offset);
            mFileTaskListener.onProgress(this, offset, size);
        } else {
            CloudDebugger.e(TAG, "fileTaskListener is null");
        }
    }


    /**
     * Notify listener about the current progress.
     * 
     * @param lastNotifyMS
     *            The last time to notify the progress.
     * @param offset
     *            Offset.
     * @param size
     *            Total size.
     * @return The time of the last notification.
     */
    long notifyProgressWithInterval(long lastNotifyMS, long offset, long size)
    {
        long nowMS = lastNotifyMS;
        if (mFileTaskListener != null) 
        {
            long interval = (long)mFileTaskListener.progressInterval();
            interval = Math.max(interval, MINIMAL_INTERNAL);
            long currentMS = System.currentTimeMillis();
            if (currentMS - lastNotifyMS > interval) {
                CloudDebugger.i(TAG," -----onProgress------"+offset+" "+size);
				if (offset > size) {
					CloudDebugger.e(TAG, "任务当前完成大小大于总大小");
					offset = size;
				}
                mFileTaskListener.onProgress(this, offset, size);
                nowMS = currentMS;
            }
        }
        
        return nowMS;
    }


    static void setFileClientClosed(boolean closed)
    {
        mFileClientClosed = closed;
    }


    boolean getFileClientClosed()
    {
        return mFileClientClosed;
    }


    HttpClient makeHttpClient()
    {
    	// 新建HttpClient并设置兼容的Cookie策略
    	HttpClient httpClient = HttpClientFactory.makeHttpClient();
    	HttpClientParams.setCookiePolicy(httpClient.getParams(), "compatibility");
    	return httpClient;
    }
 
    
    PCSRawHTTPResponse sendHttpRequest(HttpRequestBase request, HttpClient httpClient)
    {
        synchronized(mRequestLock){
            mRequest = request;
        }
        
        PCSRawHTTPResponse ret = new PCSRawHTTPResponse();
        if(request != null){
            if(httpClient == null){
                httpClient = makeHttpClient();
            }
            if(httpClient != null){
                for(int i = 0; ret.response == null && i < MAX_RETRIES && !needQuit(); i++){
                    try{
                        ret.response = httpClient.execute(request);
                    }catch(NullPointerException npe){
                        ret.message = npe.getMessage();
                    }catch(ClientProtocolException cpe){
                        ret.message = cpe.getMessage();
                    }catch(IOException ioe){
                        ret.message = ioe.getMessage();
                    }
                    
                    if(ret.response == null){
                        if(needQuit()){
                            break;
                        }else{
                            try{
                                Thread.sleep((i + 1) * 1000);
                            }catch(InterruptedException ie){
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
            }
        }

        synchronized(mRequestLock){
            mRequest = null;
        }
        
        return ret;
    }
    
    
    public final String getUploadSameNameFile()
    {
        return mUploadSameNameFile;
    }
    
	
	/**
     * Used in service processing.
     * We will add one running or waiting task count,
     * and set the state of the task to pending.
     * 
     * @return void
     */
    protected void firstStart()
    {
        // 增加运行或等待任务数并进入等待状态
        mRunningOrWaitingTasks.getAndIncrement();
        
        synchronized (mStateLock) 
        {
            mCurrentState = STATE_TASK_PENDING;
        }
        
        synchronized (mPauseLock) {
            mIsPause = false;
        }
    }
    


    /**
     * Set task state without update provider.
     *
     * @param state The value to set.
     * @return void
     */
    protected void setTaskStateWithoutUpdateDB(int state)
    {
        synchronized (mStateLock) {
            mCurrentState = state;
        }
    }
    
    
    /**
     * Set the offset of a task and of its sub task.
     *
     * @param taskId, task id.
     * @param offset, task offset.
     * @param subTaskId, sub task id.
     * @param subOffset, sub task offset.
     * @return void
     */
    protected void setOffset(long taskId, long offset, long subTaskId, long subOffset) 
    {
        mOffset = offset;
        
        if (!mFileClientClosed) {
            BaiduPCSTaskDBManager.updateTaskOffset(mContext, taskId, offset, subTaskId, subOffset);
        }
    }
    
    
    /**
     * set current file offset
     * 
     * @param offset, value to set which will be changed to String by this function
     * @param columnName, column name to update
     * @return void
     */
    protected void setCurrentFileOffset(long offset, String columnName)
    {
        mFileOffset = offset;
        
        if (!mFileClientClosed) {
            String data = String.valueOf(offset);
            BaiduPCSTaskDBManager.updateTask(mContext, mTaskId, data, columnName);
        }
    }
    
    
    protected void setCurrentFileOffsetAndResetMD5(long offset, String columnName)
    {
        mFileOffset = offset;
        
        if (!mFileClientClosed) {
            String data = String.valueOf(offset);
            BaiduPCSTaskDBManager.updateTaskAndResetMD5(mContext, mTaskId, data, columnName);
        }
    }
    
    
    /**
     * compute the directory name position for extracting the directory name of a specific file 
     * 
     * @return void
     */
    protected void computerDirectoryNamePosition(String rootPath)
    {
    	String tmpPath = rootPath;
    	if(tmpPath.endsWith("/"))
    	{
    		tmpPath = tmpPath.substring(0, tmpPath.length()-1);
    	}
    	
        if(tmpPath != null)
        {
            int largestSplitIndex = tmpPath.lastIndexOf("/");
            if(largestSplitIndex >= 0)
            {
                mDirectoryNamePosition = largestSplitIndex;
            }
        }
    }
    
    
    /**
     * get sub file info list from DB for directory tasks 
     * 
     * @param taskType directory downloading or directory uploading
     * @return ArrayList<SubFileInfo> infoList
     */
    protected ArrayList<SubFileInfo> getSubFileInfoListFromDB(int taskType)
    {
        return BaiduPCSFileDBHandler.getInstance().getSubFileInfoListFromDB(  BaiduPCSCommon.getInstance().getContext(),
                                                                              BaiduPCSCommon.getInstance().getAccountID(),
                                                                              getmTaskId(),
                                                                              getFileOffset(),
                                                                              taskType);
    }
    
    
    protected boolean needQuit()
    {
        return mIsPause || mRunningOrWaitingTasks.get() > 1;
    }
    
    /**
     * For debugging, show more details about this task. 
     */
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("------- taskid:"+mTaskId).append(" filename:"+mFileName).append(" type:"+mType)
    	  .append(" state:"+mCurrentState).append(" size:"+mSize).append(" offset:"+mOffset)
    	  .append(" data1："+mData1).append(" data2："+mData2)
    	  .append("------------");
    	  
    	  return sb.toString();
    }
    
    
    static public class SubFileInfo
    {
    	// id ， 子任务id
    	public long id = -1;
    	// path， 子任务路径
    	public String path;
    	// isDir， 是否子任务为目录类型
    	public boolean isDir;
    	// size, 子任务大小
    	public long size = 0;
    	// offset, 子任务完成的大小
    	public long offset = 0;
    	
    	public SubFileInfo(long id, String path, boolean isDir, long size, long offset)
    	{
    		this.id = id;
    		this.path = path;
    		this.isDir = isDir;
    		this.size = size;
    		this.offset = offset;
    	}
    }
}
