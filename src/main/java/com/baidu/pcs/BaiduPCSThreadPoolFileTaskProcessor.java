/*
 * Keeps a registry of transfer tasks in a synchronized list plus an id-keyed map, and runs each
 * task as a Runnable on one of two fixed-size thread pools, one for downloads and one for uploads.
 * init() must run first because it creates the lock object and both executors. Until then, and
 * again after destroy(), mTaskListLock is null, and most methods quietly do nothing or return
 * null. Tasks are registered with addTask, then dispatched by the start methods, which change the
 * task's own state before queuing it. The bulk methods copy the list under the lock and act on
 * that copy outside it.
 */
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PauseTaskType;
import com.baidu.pcs.BaiduPCSActionInfo.TaskType;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.file.BaiduPCSFileDBHandler;
import com.baidu.pcs.file.BaiduPCSFileTaskProcessorInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BaiduPCSThreadPoolFileTaskProcessor implements BaiduPCSFileTaskProcessorInterface {
    
    private final static String TAG = "ThreadPoolFileTaskProcessor";
    /**
     * Used as both the core and the maximum pool size in init, so each executor runs exactly this
     * many worker threads.
     */
    private int mUploadThreadCount = 1;
    private int mDownloadThreadCount = 1;
    /**
     * These queues are unbounded, so execute never rejects while an executor is live. Tasks beyond
     * the thread count wait here in FIFO order. init replaces both queues.
     */
    private BlockingQueue<Runnable> sDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
    private BlockingQueue<Runnable> sUploadWorkQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * This factory is static, so both executors of every processor instance share it. The atomic
     * counter gives every thread it creates a distinct numbered name.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            CloudDebugger.i(TAG, "----------AsyncTask -----------------");
            return new Thread(r, "AsyncTask -----------------" + mCount.getAndIncrement());
        }
    };
    private ThreadPoolExecutor mDownloadExecutor;
    private ThreadPoolExecutor mUploadExecutor;
    /**
     * Guards mTaskList and mIdToFileTaskMap so both change together. A null value marks the
     * pre-init or destroyed state that most methods test for.
     */
    private Object mTaskListLock;
    /**
     * Keeps insertion order for the bulk walks. Any add or remove here must be matched in
     * mIdToFileTaskMap under mTaskListLock, or lookups by id and walks over the list disagree.
     */
    private final List<BaiduPCSFileTransferTask> mTaskList;
    private final Map<Long, BaiduPCSFileTransferTask> mIdToFileTaskMap;
    
    /**
     * Only stores the counts and builds the collections. The executors and the lock do not exist
     * until init() runs.
     */
    public BaiduPCSThreadPoolFileTaskProcessor(int uploadThreadCount, int downloadThreadCount) {
        mUploadThreadCount = uploadThreadCount;
        mDownloadThreadCount = downloadThreadCount;
        mTaskList = Collections.synchronizedList(new ArrayList<BaiduPCSFileTransferTask>());
        mIdToFileTaskMap = new ConcurrentHashMap<Long, BaiduPCSFileTransferTask>();
    }
    
    /**
     * Calls startTask for every task whose taskNeedRun() is true. startTask reaches getTask, which
     * locks mTaskListLock again; Java monitors are reentrant, so this thread does not block on
     * itself.
     */
    @Override
    public void start() {
        // start every task that still needs to run
        Iterator<BaiduPCSFileTransferTask> iter;
        if (mTaskListLock != null) {            
            synchronized(mTaskListLock) {
                iter = mTaskList.iterator();
                
                while (iter.hasNext()) {
                    BaiduPCSFileTransferTask task = iter.next();
                    if (task.taskNeedRun()) {
                        startTask(task.getmTaskId());                      
                    }
                }
            }
        }
    }

    @Override
    public void init() {

        mTaskListLock = new Object();
        sDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
        sUploadWorkQueue = new LinkedBlockingQueue<Runnable>();
        
        // With core equal to max and an unbounded queue, the pool never grows past
        // mDownloadThreadCount. keepAlive does not apply, because core threads are not allowed to
        // time out.
        mDownloadExecutor = new ThreadPoolExecutor(mDownloadThreadCount, mDownloadThreadCount, 0, TimeUnit.MILLISECONDS,
                sDownloadWorkQueue, sThreadFactory);
        mUploadExecutor = new ThreadPoolExecutor(mUploadThreadCount, mUploadThreadCount, 0, TimeUnit.MILLISECONDS,
                sUploadWorkQueue, sThreadFactory);
        
        // downR only logs. Each execute call made while the pool has fewer than core threads
        // starts a new worker, so these calls bring the threads up now instead of on the first
        // real task.
        Runnable downR = new Runnable() {

            @Override
            public void run() {
                CloudDebugger.i(TAG, "----empty runnable------");
            }

        };

        // queue empty runnables on both executors
        for (int i = 0, size = (mUploadThreadCount * 2); i < size; i++) {
            mDownloadExecutor.execute(downR);
        }

        for (int i = 0, size = (mUploadThreadCount * 2); i < size; i++) {
            mUploadExecutor.execute(downR);
        }
    }

    /**
     * Clears the registry, then calls shutdownNow, which interrupts running workers and drops
     * queued tasks. Nulling the executors and the lock sends later calls down their null-lock
     * branches, so startTask never reaches a null executor because getTask returns null first.
     */
    @Override
    public void destroy() {
        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                mTaskList.clear();
                mIdToFileTaskMap.clear();            
            }
        }
        if (mDownloadExecutor != null) {
            mDownloadExecutor.shutdownNow();
            mDownloadExecutor = null;            
        }
        if (mUploadExecutor != null) {
            mUploadExecutor.shutdownNow();
            mUploadExecutor = null;            
        }
        mTaskListLock = null;
    }

    /**
     * Pauses only the tasks whose taskRunning() is true. Tasks stay registered and the executors
     * keep running.
     */
    @Override
    public void stop() {
        // pause all running tasks
        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                Iterator<BaiduPCSFileTransferTask> iter = mTaskList.iterator();
                
                while (iter.hasNext()) {
                    BaiduPCSFileTransferTask task = iter.next();
                    if (task.taskRunning()) {
                        task.pause();
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns -1 only for a null task. Otherwise it returns the task's id even when nothing was
     * stored because the lock is null. The list check uses contains, which relies on equals, while
     * the map check uses the id. So a different object with an existing id goes into the list but
     * not the map, and an existing map entry is never replaced.
     */
    @Override
    public long addTask(BaiduPCSFileTransferTask fileTaskAction) {
        long taskid = -1;
        if (fileTaskAction != null) {
            taskid = fileTaskAction.getmTaskId();
            if (mTaskListLock != null) {
                synchronized(mTaskListLock) {
                    // check exist in processor
                    if (!mTaskList.contains(fileTaskAction)) {
                        mTaskList.add(fileTaskAction);
                    } else {
                        CloudDebugger.e(TAG, "task has exist in mTaskList, taskid=" + taskid);
                    }
                    
                    if (!mIdToFileTaskMap.containsKey(taskid)) {
                        mIdToFileTaskMap.put(taskid, fileTaskAction);
                    } else {
                        CloudDebugger.e(TAG, "task has exist in mIdToFileTaskMap, taskid=" + taskid);
                    }
                    
                }
                
            }
            
        }
        return taskid;
    }

    @Override
    public void pauseTask(long id) {
        CloudDebugger.i(TAG, "pauseTask--------begin----");

        // The lock is taken only inside getTask. pause() itself runs without the registry lock
        // held.
        BaiduPCSFileTransferTask task = getTask(id);
        if (task != null) {
            task.pause();
        } else {
            CloudDebugger.i(TAG, "task null");
        }
        CloudDebugger.i(TAG, "pauseTask----end--------");
    }

    /**
     * remove() runs on the task before the task leaves both collections, and it runs outside the
     * lock. An unknown id is only logged, and the collections are left unchanged.
     */
    @Override
    public void removeTask(long id) {
        CloudDebugger.i(TAG, "removeTask--------start----");

        BaiduPCSFileTransferTask task = getTask(id);
        if (task != null) {
            task.remove();            
        } else {
            CloudDebugger.i(TAG, "task null");
        }
        
        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                if (task != null) {                    
                    mTaskList.remove(task); 
                    mIdToFileTaskMap.remove(id);
                }
            }
        }

        CloudDebugger.i(TAG, "removeTask--------end----");
    
    }
    
    /**
     * task.start() runs before execute, so the task's state is set before a worker thread can pick
     * it up. A task that is neither a download nor an upload subclass is started but never queued.
     * Unlike startTaskWithoutUpdateDB, there is no running-or-waiting check here.
     */
    @Override
    public void startTask(long id) {
        CloudDebugger.i(TAG, "startTask--------start----");

        BaiduPCSFileTransferTask task = getTask(id);
        if (task != null) {
            task.start();
            if (task instanceof BaiduPCSFileDownloadTask) {
                mDownloadExecutor.execute(task);
            } else if (task instanceof BaiduPCSFileUploadTask) {
                mUploadExecutor.execute(task);
            }            
        } else {
            CloudDebugger.i(TAG, "task null");
        }
        CloudDebugger.i(TAG, "startTask--------end----");
    }
    
    /**
     * Returns null when the lock is null or the id is unknown. Holding the lock orders this lookup
     * against addTask and removeTask, which change the list and the map as a pair.
     */
    @Override
    public BaiduPCSFileTransferTask getTask(long id) {
        BaiduPCSFileTransferTask task = null;        

        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                task = mIdToFileTaskMap.get(id);
            }
        }
        
        return task;
    }

    /**
     * Returns a snapshot copied under the lock and wrapped read-only, so later adds and removes do
     * not show in it. The task objects inside are the live ones. The result is null, not empty,
     * before init or after destroy.
     */
    @Override
    public List<BaiduPCSFileTransferTask> getFileTaskList() {
        List<BaiduPCSFileTransferTask> fileTaskList = null;
        
        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                fileTaskList = new ArrayList<BaiduPCSFileTransferTask>(mTaskList);
            }
            fileTaskList = Collections.unmodifiableList(fileTaskList);
        }        
        return fileTaskList;
    }
    
    

    /**
     * Returns true at the first in-memory match and skips null tasks and tasks in state 110. Type
     * 0 compares remote paths and type 1 compares local paths. Any other type matches nothing in
     * memory and goes straight to the database check. Returning from inside the synchronized block
     * releases the lock.
     */
    @Override
    public boolean isTaskExistInProcessor(BaiduPCSFileTransferTask fta) {
        boolean isExist = true;
        synchronized(mTaskListLock) {
            List<BaiduPCSFileTransferTask> tasklist = mTaskList;
            if (tasklist != null) {
                int type = fta.getmType();
                String localUrl = fta.getmLocalPath();
                String remoteUrl = fta.getmRemotePath();

                Iterator<BaiduPCSFileTransferTask> it = tasklist.iterator();
                while (it.hasNext()) {
                    BaiduPCSFileTransferTask task = it.next();
                    if (task == null) {
                        continue;
                    }
                    if (110 == task.getCurrentState()) {
                        continue;
                    }
                    switch (type) {
                        case 0:
                            if (task.getmRemotePath().equals(remoteUrl)) {
                                CloudDebugger.i(TAG, remoteUrl + " has already exist");
                                return isExist;
                            }
                            break;
                        case 1:
                            if (task.getmLocalPath().equals(localUrl)) {
                                CloudDebugger.i(TAG, localUrl + " has already exist");    
                                return isExist;
                            }
                            break;
                        default:
                    }
                }                
            }
        }
        // When no registered task matches, the result comes entirely from the database check,
        // given the app context and the candidate task.
        BaiduPCSFileDBHandler.getInstance();
        isExist = BaiduPCSFileDBHandler.checkExistTask(
                BaiduPCSCommon.getInstance().getContext(), fta);
        return isExist;
    }

    /**
     * Dispatches like startTask, but calls firstStart() on the task in place of start().
     */
    @Override
    public void firstStartTask(long taskID) {
        CloudDebugger.i(TAG, "firststartTask--------start----");

        BaiduPCSFileTransferTask task = getTask(taskID);
        if (task != null) {
            task.firstStart();
            if (task instanceof BaiduPCSFileDownloadTask) {
                mDownloadExecutor.execute(task);
            } else if (task instanceof BaiduPCSFileUploadTask) {
                mUploadExecutor.execute(task);
            }                        
        } else {
            CloudDebugger.i(TAG, "task null");
        }
        CloudDebugger.i(TAG, "firststartTask--------end----");        
    }   
    
    /**
     * Same flow as pauseTask, except the task is paused through pauseWithoutUpdateDB().
     */
    @Override
    public void pauseTaskWithoutUpdateDB(long taskID) {
        CloudDebugger.i(TAG, "pauseTask--------begin----");

        BaiduPCSFileTransferTask task = getTask(taskID);
        if (task != null) {
            task.pauseWithoutUpdateDB();
        } else {
            CloudDebugger.i(TAG, "task null");
        }
        CloudDebugger.i(TAG, "pauseTask----end--------");
    
    }
    /**
     * Copies the list under the lock, then pauses outside it. The copy is needed because each
     * pause goes through getTask, which takes the lock again. For example, with
     * PauseTaskType.DOWNLOAD, an upload task in state 100 fails the type match and is skipped.
     */
    @Override
    public void pauseAllTasks(PauseTaskType pauseTaskType) {
        CloudDebugger.i(TAG, "pauseAllTasks--------begin----pauseTaskType=" + pauseTaskType.toString());
        ArrayList<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();

        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                Iterator<BaiduPCSFileTransferTask> it = mTaskList.iterator();
                while (it.hasNext()) {
                    BaiduPCSFileTransferTask task = it.next();
                    taskList.add(task);
                }
            }
        }

        Iterator<BaiduPCSFileTransferTask> iter = taskList.iterator();
        while (iter.hasNext()) {
            BaiduPCSFileTransferTask task = iter.next();
            if (task == null) {
                CloudDebugger.i(TAG, "task null");
                continue;
            }
            if (matchPauseTaskType(pauseTaskType, task)) {
                int mCurrentState = task.getCurrentState();
                // Only tasks in state 100 or 104 are paused; every other matching task is left
                // alone.
                if (100 != mCurrentState && 104 != mCurrentState) {
                    continue;
                }
                pauseTaskWithoutUpdateDB(task.getmTaskId());
            }
        }
        taskList.clear();
        CloudDebugger.i(TAG, "pauseAllTasks----end--------");
    
    }

    /**
     * A task that is running or waiting gets status 39006 and is not queued again. Otherwise it is
     * started without a database update and dispatched by its subclass.
     */
    @Override
    public void startTaskWithoutUpdateDB(long taskID) {
        CloudDebugger.i(TAG, "startTaskWithoutUpdateDB--------start----");

        BaiduPCSFileTransferTask task = getTask(taskID);
        if (task != null) {

            if (task.isRunningOrWaiting()) {
                task.notifyStatus(39006, "task not finished,cancel startTask");
                return;
            }
            
            task.startWithoutUpdateDB();
            if (task instanceof BaiduPCSFileDownloadTask) {
                mDownloadExecutor.execute(task);
            } else if (task instanceof BaiduPCSFileUploadTask) {
                mUploadExecutor.execute(task);
            }           
        } else {
            CloudDebugger.i(TAG, "task null");
        }
        CloudDebugger.i(TAG, "startTaskWithoutUpdateDB--------end----");
    }

    /**
     * Restarts only the matching tasks in state 105. Each one goes through
     * startTaskWithoutUpdateDB, so its running-or-waiting check also applies here.
     */
    @Override
    public void resumeAllTask(PauseTaskType pauseTaskType) {
       
        ArrayList<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();

        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                Iterator<BaiduPCSFileTransferTask> it = mTaskList.iterator();
                while (it.hasNext()) {
                    BaiduPCSFileTransferTask task = it.next();
                    taskList.add(task);
                }
            }
        }

        Iterator<BaiduPCSFileTransferTask> iter = taskList.iterator();
        while (iter.hasNext()) {
            BaiduPCSFileTransferTask task = iter.next();
            if (task == null) {
                CloudDebugger.i(TAG, "task null");
                continue;
            }
            if (matchPauseTaskType(pauseTaskType, task)) {
                int mCurrentState = task.getCurrentState();
                if (105 != mCurrentState) {
                    continue;
                }
                startTaskWithoutUpdateDB(task.getmTaskId());                
            }
        }
        taskList.clear();
        CloudDebugger.i(TAG, "pauseAllTasks----end--------");        
        
    }

    /**
     * Works on a copy because removing from mTaskList while iterating it directly would throw
     * ConcurrentModificationException. The lock is taken once per task, so other threads can see
     * some tasks already removed while others remain.
     */
    @Override
    public void removeAllTask(TaskType taskType) {
        ArrayList<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();

        if (mTaskListLock != null) {
            synchronized(mTaskListLock) {
                Iterator<BaiduPCSFileTransferTask> it = mTaskList.iterator();
                while (it.hasNext()) {
                    BaiduPCSFileTransferTask task = it.next();
                    taskList.add(task);
                }
            }
        }

        Iterator<BaiduPCSFileTransferTask> iter = taskList.iterator();
        while (iter.hasNext()) {
            BaiduPCSFileTransferTask task = iter.next();
            if (task == null) {
                CloudDebugger.i(TAG, "task null");
                continue;
            }
            if (matchTaskType(taskType, task)) {
                //cancel task
                task.removeWithoutUpdateDB();                   
                //remove processor cache
                if (mTaskListLock != null) {
                    synchronized(mTaskListLock) {
                        mTaskList.remove(task); 
                        mIdToFileTaskMap.remove(task.getmTaskId());
                    }
                }
            }
        }
        taskList.clear();
        CloudDebugger.i(TAG, "removeAllTask----end--------"); 
    }
    
    /**
     * PauseTaskType.ALL matches any task, including one that is neither a download nor an upload
     * subclass.
     */
    private boolean matchPauseTaskType(PauseTaskType pauseTaskType,BaiduPCSFileTransferTask task) {        
        return ( pauseTaskType == PauseTaskType.DOWNLOAD && (task instanceof BaiduPCSFileDownloadTask) ) ||
               ( pauseTaskType == PauseTaskType.UPLOAD &&  (task instanceof BaiduPCSFileUploadTask) ) ||
               ( pauseTaskType == PauseTaskType.ALL );
    }
    
    private boolean matchTaskType(TaskType taskType,BaiduPCSFileTransferTask task) {        
        return ( taskType == TaskType.DOWNLOAD && (task instanceof BaiduPCSFileDownloadTask) ) ||
               ( taskType == TaskType.UPLOAD &&  (task instanceof BaiduPCSFileUploadTask) ) ||
               ( taskType == TaskType.ALL );
    }
    
    /**
     * Unlike the other walks, this one does not test mTaskListLock. It synchronizes on the list
     * itself, which is the monitor Collections.synchronizedList uses, so the list's own methods
     * cannot run during the iteration. It stops at the first task in the pending or transaction
     * state.
     */
    @Override
    public boolean hasActiveTask() {
        CloudDebugger.i(TAG, "hasActiveTask--------");
        boolean hasActiveTask = false;
        
        List<BaiduPCSFileTransferTask> list = mTaskList;
        if (list != null) {
            synchronized (list) {
                for (Iterator<BaiduPCSFileTransferTask> iterator = list.iterator(); iterator.hasNext();) {
                    BaiduPCSFileTransferTask task = iterator.next();
                    if (BaiduPCSFileTransferTask.STATE_TASK_PENDING == task.getCurrentState() ||
                            BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION == task.getCurrentState()) {
                        hasActiveTask = true;
                        break;
                    }
                }
            }
        }
        
        return hasActiveTask;
    }

}
