/*
 * Wraps a PCS transfer task or, when built from paths, only holds a local and a remote path. The
 * state getters forward to the wrapped task and return -1, null or EMPTY when there is none.
 * Setting a listener stores it and, when a task is wrapped, installs an adapter from
 * CloudServiceHelper.buildTaskListener on that task.
 */
package com.nearme.cs;

import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;

public abstract class Task {

	/**
	 * This stays null for tasks made by the public constructor, which is why every getter checks
	 * it.
	 */
	private BaiduPCSFileTransferTask mDelegateTask = null;
	private TaskListener mTaskListener;
	
	/**
	 * State values run from 100 to 112 with gaps at 102, 108 and 111, so compare them by constant,
	 * not by range.
	 */
	public static final int STATE_TASK_PENDING = 100;
	public static final int STATE_TASK_REQUEST = 101;
	public static final int STATE_TASK_REQUEST_FAILED = 103;
	public static final int STATE_TASK_TRANSACTION = 104;
	public static final int STATE_TASK_TRANSACTION_PAUSE = 105;
	public static final int STATE_TASK_TRANSACTION_FAILED = 106;
	public static final int STATE_TASK_CREATE = 107;
	public static final int STATE_TASK_CREATE_FAILED = 109;
	public static final int STATE_TASK_DONE = 110;
	public static final int STATE_TASK_CANCELLED = 112;
	
	public static final int TYPE_TASK_UPLOAD = 0;
	public static final int TYPE_TASK_DOWNLOAD = 1;
	
	public static final String EMPTY = "";
	public static final int UNKOWN = -1;
	
	public static final int EXTRAINFONUM_NO = 0;
	public static final int EXTRAINFONUM_FILE_NOT_EXIST = 1;
	public static final int EXTRAINFONUM_NO_REMOTE_SPACE = 2;
	public static final int EXTRAINFONUM_NO_SDCARD_SPACE = 3;
	
	protected String mLocalPath = EMPTY;
	protected String mRemotePath = EMPTY;

	/**
	 * The path fields stay EMPTY here, and the paths are read from the wrapped task instead.
	 */
	Task(BaiduPCSFileTransferTask delegateTask) {
		mDelegateTask = delegateTask;
	}
	
	public Task(String localPath, String remotePath) {
		mLocalPath = localPath;
		mRemotePath = remotePath;
	}

	public final String getFileName() {
		return mDelegateTask!= null ? mDelegateTask.getFileName() : null;
	}

	public final long getTaskId() {
		return mDelegateTask != null ? mDelegateTask.getmTaskId() : -1;
	}

	public final long getSize() {
		return mDelegateTask != null ? mDelegateTask.getmSize() : -1;
	}

	public final long getOffset() {
		return mDelegateTask != null ? mDelegateTask.getmOffset() : -1;
	}

	public final int getCurrentState() {
		return mDelegateTask != null ? mDelegateTask.getCurrentState() : -1;
	}

	public final int getType() {
		return mDelegateTask != null ? mDelegateTask.getmType() : -1;
	}

	public final TaskListener getTaskListener() {
		return mTaskListener;
	}

	public final void setTaskListener(TaskListener taskListener) {
		mTaskListener = taskListener;
		if (null != mDelegateTask) {
			mDelegateTask.getFileTaskListener();
			// The adapter is built from this Task and is made anew each time a listener is set.
			BaiduPCSFileTaskListener fileTaskListener = CloudServiceHelper.buildTaskListener(this);
			mDelegateTask.setFileTaskListener(fileTaskListener);
		}
	}
	
	/**
	 * 获取任务本地路径
	 */
	public final String getLocalPath(){
		// Returns the wrapped task's path, not mLocalPath, so a task built from paths reports
		// EMPTY here; getInnerLocalPath returns the constructor value.
		return null != mDelegateTask ? mDelegateTask.getmLocalPath(): EMPTY;
	}
	
	/**
	 * 获取任务远程路径
	 */
	public final String getRemotePath(){
		return null != mDelegateTask ? mDelegateTask.getmRemotePath(): EMPTY;
	}

	final String getInnerLocalPath() {
		return mLocalPath;
	}
	
	final String getInnerRemotePath() {
		return mRemotePath;
	}
}
