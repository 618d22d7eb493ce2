/*
 * A Task of download type: the package constructor wraps a PCS download task, and the public one
 * stores the paths and listener.
 */
package com.nearme.cs;

import com.baidu.pcs.BaiduPCSFileDownloadTask;

public final class DownloadTask extends Task {
	
	DownloadTask(BaiduPCSFileDownloadTask task) {
		super(task);
	}
	
	public DownloadTask(String localPath, String remotePath, TaskListener taskListener) {
		super(localPath, remotePath);
		this.setTaskListener(taskListener);
	}

}
