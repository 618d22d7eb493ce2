/*
 * A Task of upload type: the package constructor wraps a PCS upload task, and the public one keeps
 * the paths and listener.
 */
package com.nearme.cs;

import com.baidu.pcs.BaiduPCSFileUploadTask;

public final class UploadTask extends Task {

	UploadTask(BaiduPCSFileUploadTask task) {
		super(task);
	}

	public UploadTask(String localPath, String remotePath, TaskListener taskListener) {
		super(localPath, remotePath);
		this.setTaskListener(taskListener);
	}
	
}
