package com.baidu.pcs.file;

import com.baidu.pcs.BaiduPCSFileTransferTask;

/**
 * What a transfer task reports while it runs.
 */
public interface BaiduPCSFileTaskListenerBase {

    void onProgress(BaiduPCSFileTransferTask fileTask, long offset, long size);

    void onStatus(BaiduPCSFileTransferTask fileTask, int status, String message);

    /** The least time in ms between two progress reports. */
    long progressInterval();
}
