package com.baidu.pcs.file;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSFileTransferTask;

import java.util.List;

/**
 * The Interface for FileTaskProcessor
 *
 *
 */
public interface BaiduPCSFileTaskProcessorInterface {
    public void init();

    public void destroy();

    /**
     * Start listen the tasks
     */
    public void start();

    /**
     * Stop listen the tasks
     */
    public void stop();


    public boolean hasActiveTask();

    public long addTask(BaiduPCSFileTransferTask fileTask);

    /**
     * Directly start task.
     *
     * @param taskId
     */
    public void firstStartTask(long taskId);

    public void startTask(long taskId);

    public void startTaskWithoutUpdateDB(long taskId);

    public void pauseTask(long taskId);

    /**
     * pause task without update pause status into database
     *
     * @param taskId
     */
    public void pauseTaskWithoutUpdateDB(long taskId);

    public void removeTask(long taskId);

    public BaiduPCSFileTransferTask getTask(long taskId);

    /**
     * Get all tasks
     *
     * @return
     */
    public List<BaiduPCSFileTransferTask> getFileTaskList();

    /**
     * 全部开始下载
     * 
     * @param type{所有类型：download,upload}
     */
    public void resumeAllTask(BaiduPCSActionInfo.PauseTaskType type);

    /**
     * 全部暂停
     * 
     * @param type{所有类型：download,upload}
     */
    public void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType type);

    public void removeAllTask(BaiduPCSActionInfo.TaskType type);
    
    public boolean isTaskExistInProcessor(BaiduPCSFileTransferTask task);
}
