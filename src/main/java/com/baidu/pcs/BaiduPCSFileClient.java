/*
 * Keeps one process-wide client that owns the upload and download task processor and passes start,
 * pause, resume and remove calls on to it. For the bulk operations it also updates the task
 * database through BaiduPCSTaskDBManager. getInstance with arguments is the setup path: it stores
 * the context, token and account in BaiduPCSCommon, builds the processor and loads the account's
 * saved tasks from the database. destroy clears the shared static state, so the next call to
 * getInstance with arguments initializes from scratch. Before setup or after destroy the processor
 * is null: most methods then log and return early, and hasActiveTask throws.
 */
package com.baidu.pcs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.file.BaiduPCSFileDBHandler;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSFileTaskProcessorInterface;
import com.baidu.pcs.file.BaiduPCSTaskDBHandler;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * BaiduPCSFileClient 负责管理文件上传下载任务队列，对应用提供上传下载等功能函数
 * <p>
 * BaiduPCSFileClient 为singlton类
 * 
 */
public class BaiduPCSFileClient {

	/**
	 * Used when a requested thread count is out of range; valid counts are 1 to 4, since both
	 * bounds are excluded (a request of 0 or 5 becomes 3).
	 */
	public static final int DEFAUL_THREAD_COUNT = 3;
	public static final int DEFAUL_THREAD_COUNT_MIN = 0;
	public static final int DEFAUL_THREAD_COUNT_MAX = 5;
	/**
	 * Created under the class lock in both getInstance methods; destroy sets it back to null.
	 */
	private static BaiduPCSFileClient sINSTANCE = null;
	private static final String TAG = "TaskManager";
	private static Context mIdContext = null;
	/**
	 * Static and shared by all callers; it is null until initialize runs and again after destroy,
	 * which is why every forwarding method checks it first.
	 */
	private static BaiduPCSFileTaskProcessorInterface fileTaskProcessor = null;


	/**
	 * Creates the instance without calling initialize, so the processor stays null unless the
	 * overload with arguments ran earlier.
	 */
	static BaiduPCSFileClient getInstance() {
		synchronized (BaiduPCSFileClient.class) {
			if (sINSTANCE == null) {
				sINSTANCE = new BaiduPCSFileClient();
			}
			// Clears the closed flag that destroy sets, on every call, even when the instance
			// already exists.
			BaiduPCSFileTransferTask.setFileClientClosed(false);
			return sINSTANCE;
		}
	}
	
	/**
	 * 初始化BaiduPCSFileClient
	 * 
	 * @param context
	 *            应用的Context
	 * @return 返回BaiduPCSFileClient单例
	 */
	static BaiduPCSFileClient getInstance(Context context,
			 int uploadThreadCount, int downloadThreadCount, String token, String accountId) {
		synchronized (BaiduPCSFileClient.class) {
			// Only logs when earlier state is still present; it does not stop here.
			if(!isDestroryed()) {
				CloudDebugger.e(TAG,"你必须调用BaiduPCSFileClient.destroyBaiduPCSFileClient()清除上次的任务队列之后之后，再进行本次初始化");
			}
			// If an instance already exists, the arguments are ignored and the old instance is
			// returned: a new token passed without a prior destroy is never applied.
			if (sINSTANCE == null) {
				sINSTANCE = new BaiduPCSFileClient();
				sINSTANCE.initialize(context, uploadThreadCount,downloadThreadCount,token, accountId);
			}
			return sINSTANCE;
		}
	}
	
	private static boolean isDestroryed() {
		// Counts as destroyed only when all four hold: no instance, empty account ID, empty token
		// and no context in BaiduPCSCommon.
		if(sINSTANCE == null && BaiduPCSCommon.getInstance().getAccountID().equalsIgnoreCase("") && 
				BaiduPCSCommon.getInstance().getAccessToken().equalsIgnoreCase("") && BaiduPCSCommon.getInstance().getContext() == null) {
			return true;
		}
		return false;
	}

	void initialize(Context context, int uploadThreadCount, int downloadThreadCount, String token, String accountId) {
		
		BaiduPCSFileTransferTask.setFileClientClosed(false);
		// The processor is built first, so that initTasksFromDB in the next step has a processor
		// to load the saved tasks into.
		initialProcessor(context, uploadThreadCount, downloadThreadCount);
		initialTokenAndTaskDB(token,accountId);
	}

	/**
	 * 初始化Processor
	 * 
	 * @param context
	 * @param uploadThreadCount
	 * @param downloadThreadCount
	 */
	private void initialProcessor(Context context, int uploadThreadCount, int downloadThreadCount) {
		// The context is kept both here and in BaiduPCSCommon; database access in this class uses
		// this static copy.
		mIdContext = context;
		BaiduPCSCommon.getInstance().setContext(context);
		if (uploadThreadCount <= DEFAUL_THREAD_COUNT_MIN
				|| uploadThreadCount >= DEFAUL_THREAD_COUNT_MAX) {
			CloudDebugger.d(TAG, "thread count must gt:" + DEFAUL_THREAD_COUNT_MIN
					+ "and le:" + DEFAUL_THREAD_COUNT_MAX + " so set default:"
					+ DEFAUL_THREAD_COUNT);
			uploadThreadCount = DEFAUL_THREAD_COUNT;
		}
		if (downloadThreadCount <= DEFAUL_THREAD_COUNT_MIN
				|| downloadThreadCount >= DEFAUL_THREAD_COUNT_MAX) {
			CloudDebugger.d(TAG, "thread count must gt:" + DEFAUL_THREAD_COUNT_MIN
					+ "and le:" + DEFAUL_THREAD_COUNT_MAX + " so set default:"
					+ DEFAUL_THREAD_COUNT);
			downloadThreadCount = DEFAUL_THREAD_COUNT;
		}
		fileTaskProcessor = new BaiduPCSThreadPoolFileTaskProcessor(uploadThreadCount, downloadThreadCount);
	}

	/**
	 * 重置token、 重置BaiduPCSTaskDBManager中的accountID
	 * 从 数据库中加载内存
	 * 
	 * @param accessToken
	 * @param accountId
	 */
	private void initialTokenAndTaskDB(String accessToken, String accountId) {

		// Puts the processor through stop, destroy and init so it starts empty before the saved
		// tasks are loaded.
		if (fileTaskProcessor != null) {
			fileTaskProcessor.stop();
			fileTaskProcessor.destroy();
			fileTaskProcessor.init();
		}
		BaiduPCSCommon.getInstance().setAccessToken(accessToken);
		BaiduPCSCommon.getInstance().setAccountID(accountId);
		// Reads the account ID back from BaiduPCSCommon rather than using the parameter, then
		// fills the processor with that account's tasks from the database.
		BaiduPCSFileDBHandler.getInstance().initTasksFromDB(
				BaiduPCSCommon.getInstance().getAccountID(),
				mIdContext, fileTaskProcessor);
	}

	/**
	 * 销毁BaiduPCSFileClient单例<br>
	 * <br>
	 * <b><font color="red">用户可调用此函数来清理内存中的任务队列中的任务<br>
	 * OAuth过期或<b><font color="red">用户注销<br>
	 * 切换账户时，必须调用此函数后，再创建一个新的BaiduPCSFileClient单例，进行新账户的初始化</font></b>
	 */
	void destroy() {
		// The queue is stopped before it is destroyed and dropped; after that, calls that check
		// the processor return early.
		if (fileTaskProcessor != null) {
			fileTaskProcessor.stop();                     //停止任务队列
			fileTaskProcessor.destroy();
			fileTaskProcessor = null;
		}
		BaiduPCSFileTransferTask.setFileClientClosed(true);
		BaiduPCSCommon.getInstance().destroy();
		SQLiteDatabase.releaseMemory();
		sINSTANCE = null;
		// The task DB handler is looked up by context, so it is only destroyed when a context was
		// set.
		if(mIdContext != null) {
			BaiduPCSTaskDBHandler.getInstance(mIdContext).destroy();
		}
		// With the context cleared, getContext and getFileTaskListFromDb see null until the next
		// initialization.
		mIdContext = null;
	}

	/**
	 * 向任务队列中添加批量任务 并启动
	 * 
	 * @param context
	 * @param tasks
	 */
	public void startFileTaskList(Context context,
			List<BaiduPCSFileTransferTask> tasks) {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"startFileTaskList fileTaskProcessor ==null . you must call initialize first");
			return;
		}

		if (context == null) {
			CloudDebugger
					.i(TAG,
							"startFileTaskList failed.  context == null");
			return;
		}
		if (tasks == null) {
			CloudDebugger
					.i(TAG,
							"startFileTaskList failed.  tasks == null");
			return;
		}

		// The whole list, including any null entries, goes to the database first; the loop below
		// skips nulls when queuing.
		BaiduPCSTaskDBManager.createTaskList(context, tasks);

        for(BaiduPCSFileTransferTask task:tasks) {
        	if(task != null) {
        		long taskid = fileTaskProcessor.addTask(task);
        		// The batch path starts each task with firstStartTask, while the single-task
        		// methods use startTask.
        		fileTaskProcessor.firstStartTask(taskid);
        	} else {
        		CloudDebugger.i(TAG,"tasks get is null");
        	}

        }


	}

	/**
	 * 添加任务到内存队列，同时向数据库中添加任务 并启动
	 * 
	 * @param context
	 * @param task
	 * @return task id in memory
	 */
	public long startFileTask(Context context, BaiduPCSFileTransferTask task) {
		// -1 means no task was added: a null argument, an uninitialized processor, or a duplicate.
		long taskid = -1;
		if (context == null) {
			CloudDebugger.i(TAG,
					"startFileTask failed.  context is null");
			return taskid;
		}

		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"startFileTask fileTaskProcessor ==null . you must call initialize first");
			return taskid;
		}
		if (task == null) {
			CloudDebugger.i(TAG,
					"startFileTask failed.  task == null");
			return taskid;
		}
		if (fileTaskProcessor.isTaskExistInProcessor(task)) {
			// Type 1 is download (see the note in pauseAllTasks), so a duplicate download reports
			// 39004 and any other type reports 39005; nothing is written to the database in that
			// case.
			if (1 == task.getmType()) {
				task.notifyStatus(39004,
						"file with same name already exist");
			} else {
				task.notifyStatus(39005,
						"file with same name already exist");
			}
			return taskid;
		}

		// The task is recorded in the database before it is queued and started.
		BaiduPCSTaskDBManager.createTask(context, task);
		taskid = fileTaskProcessor.addTask(task);
		fileTaskProcessor.startTask(taskid);
		return taskid;
	}
	/**
	 * 添加任务到内存队列，同时向数据库中添加任务 并启动，不对任务是否重复进行判断
	 * 
	 * @param context
	 * @param task
	 * @return
	 */
	public long startFileTaskWithNoCheck(Context context, BaiduPCSFileTransferTask task) {
		// Same steps as startFileTask without the isTaskExistInProcessor check, so a task already
		// in the processor is added again.
		long taskid = -1;
		if (context == null) {
			CloudDebugger.i(TAG,
					"startFileTask failed.  context is null");
			return taskid;
		}

		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"startFileTask fileTaskProcessor ==null . you must call initialize first");
			return taskid;
		}

		if (task == null) {
			CloudDebugger.i(TAG,
					"startFileTask failed.  task == null");
			return taskid;
		}

		BaiduPCSTaskDBManager.createTask(context, task);
		taskid = fileTaskProcessor.addTask(task);
		fileTaskProcessor.startTask(taskid);
		return taskid;
	}
	
	/**
	 * @param id
	 *            BaiduPCSFileTransferTask task id in memory
	 */
	public void pauseTask(long id) {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"pauseTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		// Pauses in memory only; unlike pauseAllTasks, no database state is changed here.
		fileTaskProcessor.pauseTask(id);
	}

	/**
	 * @param id
	 *            BaiduPCSFileTransferTask task id in memory
	 */
	public void removeTask(long id) {

		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"removeTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		// Only the processor is asked to remove the task; this method deletes no database row
		// itself.
		fileTaskProcessor.removeTask(id);
	}


	/**
	 * 启动任务
	 * 
	 * @param id
	 */
	public void startTask(long id) {

		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"startTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}

		fileTaskProcessor.startTask(id);
	}

	/**
	 * 启动fileTaskProcessor（上传 ，下载）线程
	 * 
	 */
	protected void startAllTask() {

		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"startAllTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}

		// Starts the processor's worker threads.
		fileTaskProcessor.start();
	}

	/**
	 * 停止fileTaskProcessor（上传 ，下载）线程
	 */
	public void stop() {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"stop fileTaskProcessor ==null . you must call initialize first");
			return;
		}

		fileTaskProcessor.stop();
	}

	/**
	 * 返回内存中任务队列List
	 * 
	 * @return list
	 */
	public List<BaiduPCSFileTransferTask> getMemoryFileTaskList() {

		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"getMemoryFileTaskList fileTaskProcessor ==null . you must call initialize first");
			// Returns null rather than an empty list when uninitialized, so callers must check for
			// null.
			return null;
		}

		return fileTaskProcessor.getFileTaskList();
	}

	/**
	 * 从数据库中获取任务列表
	 * 
	 * @param accountId
	 * @param fileTaskListener
	 * @return
	 */
	public ArrayList<BaiduPCSFileTransferTask> getFileTaskListFromDb(String accountId,
			BaiduPCSFileTaskListener fileTaskListener) {
		// Has no processor check and uses the static context, which is null after destroy.
		return BaiduPCSFileDBHandler.getInstance().getFileTaskListFromDb(accountId, mIdContext, fileTaskListener);
	}

	/**
	 * 返回context
	 * 
	 * @return
	 */
	public Context getContext() {
		return mIdContext;
	}
	
	public void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType pauseTaskType) {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"pauseTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		// The null check must come before the switch, because switching on a null enum throws
		// NullPointerException.
		if(pauseTaskType == null) {
			CloudDebugger.e(TAG, "pauseTaskType is null");
			return;
		}
		// state 100/104 -> 105 (paused); type 1 = download, 0 = upload
		StringBuilder where = new StringBuilder();
		where.append("(state=? OR state=?)");
		String[] args = null;
		// For DOWNLOAD, the filter becomes "(state=? OR state=?) AND (type=?)" with args
		// {100,104,1}. Download rows in state 100 or 104 then move to 105, while upload rows keep
		// their state.
		switch (pauseTaskType) {
		case ALL:
			args = new String[]{String.valueOf(100), String.valueOf(104)};
			break;
		case DOWNLOAD:
			where.append(" AND (type=?)");
			args = new String[]{String.valueOf(100), String.valueOf(104), String.valueOf(1)};
			break;
		case UPLOAD:
			where.append(" AND (type=?)");
			args = new String[]{String.valueOf(100), String.valueOf(104), String.valueOf(0)};
			break;
		// For a value not listed above, the filter is the same as ALL.
		default:
			args = new String[]{String.valueOf(100), String.valueOf(104)};
			break;
		}
		// The database is updated before the in-memory tasks are paused.
		BaiduPCSTaskDBManager.updateTask(mIdContext, String.valueOf(105),
				"state", where.toString(), args);
		fileTaskProcessor.pauseAllTasks(pauseTaskType);

	}
	
	public void resumeAllTask(BaiduPCSActionInfo.PauseTaskType pauseTaskType) {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"resumeAllTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		if(pauseTaskType == null) {
			CloudDebugger.e(TAG, "pauseTaskType is null");
			return;
		}
		// state 105 (paused) -> 100
		StringBuilder where = new StringBuilder();
		where.append("state=? ");
		String[] args = null;
		// For UPLOAD, the filter becomes "state=?  AND (type=?)" with args {105,0}, so only paused
		// upload rows go back to 100.
		switch (pauseTaskType) {
		case ALL:
			args = new String[]{String.valueOf(105)};
			break;
		case DOWNLOAD:
			where.append(" AND (type=?)");
			args = new String[]{String.valueOf(105), String.valueOf(1)};
			break;
		case UPLOAD:
			where.append(" AND (type=?)");
			args = new String[]{String.valueOf(105), String.valueOf(0)};
			break;
		default:
			args = new String[]{String.valueOf(105)};
			break;
		}
		// As in pauseAllTasks, the database is updated before the processor resumes its tasks.
		BaiduPCSTaskDBManager.updateTask(mIdContext, String.valueOf(100),
				"state", where.toString(), args);
		fileTaskProcessor.resumeAllTask(pauseTaskType);
	}
	
	public void removeAllTask(BaiduPCSActionInfo.TaskType taskType) {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"removeAllTask fileTaskProcessor ==null . you must call initialize first");
			return;
		}
		if(taskType == null) {
			CloudDebugger.e(TAG, "taskType is null");
			return;
		}
		
		String where = null;
		String[] args = null;
		// For ALL or any unlisted value, where and args stay null, so deleteTask gets no filter.
		switch (taskType) {
		case ALL:
			break;
		case DOWNLOAD:
			where = " type=? "; 
			args = new String[]{String.valueOf(1)};
			break;
		case UPLOAD:
			where = " type=? "; 
			args = new String[]{String.valueOf(0)};
			break;
		default:
			break;
		}
		// The order is the reverse of pause and resume: in-memory tasks are removed first, then
		// the database rows.
		fileTaskProcessor.removeAllTask(taskType);
		BaiduPCSTaskDBManager.deleteTask(mIdContext,where,args);
	}

	public boolean hasActiveTask() {
		if (null == fileTaskProcessor) {
			CloudDebugger
					.i(TAG,
							"hasActiveTask fileTaskProcessor ==null . you must call initialize first");
			// Unlike the other methods, this throws IllegalStateException when uninitialized,
			// because returning false would wrongly report no active work.
			throw new IllegalStateException("fileTaskProcessor is null");
		}
		return fileTaskProcessor.hasActiveTask();
	}
	
}
