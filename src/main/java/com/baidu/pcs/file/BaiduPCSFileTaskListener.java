package com.baidu.pcs.file;

import com.baidu.pcs.BaiduPCSFileTransferTask;

/*
 * Listener and Interface
 */

public interface BaiduPCSFileTaskListener extends BaiduPCSFileTaskListenerBase {

    /**
     * New task created
     * 
     * @param fileTask
     */
    public void onNewTask(BaiduPCSFileTransferTask fileTask);
}
