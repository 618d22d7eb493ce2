/*
 * Transfer callbacks: onProgress and onStatus are required, the progress interval defaults to 500,
 * and onNewTask does nothing.
 */
package com.nearme.cs;

public abstract class TaskListener {
	
	protected abstract void onProgress(Task transferTask, long current,  long total);
	protected abstract void onStatus(Task transferTask, int state, String message);
	protected long progressInterval() {
		return 500;
	}

	protected void onNewTask(Task task) {
	}
}
