/*
 * Reads stored transfer tasks and their sub-file entries back out of the shared task database.
 * Every query goes through the instance from BaiduPCSTaskDBHandler.getInstance(context) and is
 * limited to one account id. Rows of the taskinfo table become upload or download task objects
 * according to their type column (0 or 1). These tasks are either handed to a task processor or
 * returned in a list with a listener attached. checkExistTask decides whether a task is already
 * stored and still counts as existing, and getSubFileInfoListFromDB pages through the
 * subfiletaskinfo rows of one parent task; each method closes its cursor in a finally block.
 */
package com.baidu.pcs.file;

import android.content.Context;
import android.database.Cursor;

import com.baidu.pcs.BaiduPCSCommon;
import com.baidu.pcs.BaiduPCSFileDownloadTask;
import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.BaiduPCSFileTransferTask.SubFileInfo;
import com.baidu.pcs.BaiduPCSFileUploadTask;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;

/**
 * 内部使用
 *
 *
 */
public class BaiduPCSFileDBHandler{
    private static final String TAG = BaiduPCSFileDBHandler.class.getName();

    private static BaiduPCSFileDBHandler mInstance = null;

    private BaiduPCSFileDBHandler(){
    }

    /**
     * Creates the handler on the first call and returns that same instance on every later call;
     * the handler keeps no state of its own.
     */
    public static BaiduPCSFileDBHandler getInstance(){
        if (null == mInstance) {
            mInstance = new BaiduPCSFileDBHandler();
        }

        return mInstance;
    }

    /*
     * 查询所有数据库内数据的字段
     */
    private final static String[] ALL_TASK_PROJECTION = new String[]{
        "_id",
        "type",
        "state",
        "local_url",
        "remote_url",
        "date",
        "size",
        "offset_size",
        "extra_info_num",
        "data1",
        "data2",
        "data3",
        "data4"
        };

    /*
     * 重复检查
     */
    private final static String[] CHECK_TASK_PROJECTION = new String[]{
        "_id",
        "state"
        };
    /**
     * 初始化缓存的任务到
     *
     * @param accountId
     * @param context
     * @param fileTaskProcessor
     */
    public void initTasksFromDB(String accountId, Context context,
            BaiduPCSFileTaskProcessorInterface fileTaskProcessor) {
        CloudDebugger.d(TAG, "initTasksFromDB : " + accountId);
        // With no processor there is nowhere to put restored tasks, so the method returns before
        // any cursor is opened.
        if (fileTaskProcessor == null)
            return;

        Cursor cursor = null;
        try {
            // Selects every taskinfo column for the rows whose account_id equals accountId.
            cursor = BaiduPCSTaskDBHandler.getInstance(context)
                .query("taskinfo",
                        ALL_TASK_PROJECTION,
                    "account_id" + "=?"
                    , new String[]{ accountId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // This inner try handles one row at a time: if a task constructor throws,
                        // that row is logged and skipped, and the loop still moves on to the next
                        // row.
                        try {
                        BaiduPCSFileTransferTask task = null;
                        int type =  cursor.getInt(cursor
                                .getColumnIndexOrThrow("type"));
                        // Type 0 rows become upload tasks and type 1 rows become download tasks,
                        // each built from the cursor's current row; any other type value is
                        // ignored and adds nothing to the processor.
                        switch (type) {
                            case 0: // upload
                                task = new BaiduPCSFileUploadTask(cursor);
                                fileTaskProcessor.addTask(task);
                                break;
                            case 1: // download
                                task = new BaiduPCSFileDownloadTask(cursor);
                                fileTaskProcessor.addTask(task);
                                break;
                        }
                        } catch (Exception ex) {
                            CloudDebugger.e(TAG, ex.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception ex) {
            // A failure outside a single row, such as the query itself throwing, ends the restore
            // and is only logged, so the caller never sees an error.
            CloudDebugger.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取数据库内的任务，显示给用户
     * 
     * @param accountId
     * @param context
     * @param fileTaskListener
     */
    public ArrayList<BaiduPCSFileTransferTask> getFileTaskListFromDb(
            String accountId, Context context,
            BaiduPCSFileTaskListener fileTaskListener) {
        // Returned unchanged when the cursor is null or holds no rows, so callers get an empty
        // list rather than null.
        ArrayList<BaiduPCSFileTransferTask> fileTaskList = new ArrayList<BaiduPCSFileTransferTask>();
        CloudDebugger.i(TAG,
                "------------------getFileTaskListFromDb-------------------"
                        + accountId);

        Cursor cursor = null;
        try {
            cursor = BaiduPCSTaskDBHandler.getInstance(context)
                    .query("taskinfo",
                            ALL_TASK_PROJECTION,
                            "account_id" + "=?",
                            new String[] { accountId }, null, null, null);

            // Unlike initTasksFromDB there is no catch here: an exception from the query or from a
            // task constructor reaches the caller after the finally block closes the cursor.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    BaiduPCSFileTransferTask task = null;
                    int type = cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow("type"));

                    switch (type) {
                        case 0: // upload
                            task = new BaiduPCSFileUploadTask(cursor);
                            break;
                        case 1: // download
                            task = new BaiduPCSFileDownloadTask(cursor);
                            break;
                    }
                    if (task != null) {
                        // Only rows that produced a task get the listener; a row with a type other
                        // than 0 or 1 leaves task null and is dropped from the list.
                        task.setFileTaskListener(fileTaskListener);

                        fileTaskList.add(task);
                        CloudDebugger.i(TAG, task.toString());
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        CloudDebugger.i(TAG,
                "------------------getFileTaskListFromDb-------------------");

        return fileTaskList;
    }
    
    /**
     * Returns true when a stored task for the current account matches this one and its state is
     * not 110; the account comes from BaiduPCSCommon rather than from a parameter.
     */
    public static boolean checkExistTask(Context context, BaiduPCSFileTransferTask task) {
        String selection16 = "account_id" + "=? and " 
                + "remote_url" + "=? and "
                + "type" + "=? "
                ;
        String[] selectionArgs16 = new String[]{
                BaiduPCSCommon.getInstance().getAccountID(),
                task.getmRemotePath(),
                task.getmType() +"",
        };
        // download tasks are identified by their local path
        if (1 == task.getmType()) {
            selection16 = "account_id" + "=? and " 
                    + "local_url" + "=? and "
                    + "type" + "=? "
                    ;
            selectionArgs16 = new String[]{
                    BaiduPCSCommon.getInstance().getAccountID(),
                    task.getmLocalPath(),
                    task.getmType() +"",
            };
        }
        Cursor cursor = null;
        try {
            cursor = BaiduPCSTaskDBHandler.getInstance(context)
                    .query("taskinfo",
                            CHECK_TASK_PROJECTION,
                            selection16,
                            selectionArgs16,
                            null, null, null);
            if (null == cursor) {
                return false;
            }
            // No matching row means the task is not stored, so the result is false.
            if (!cursor.moveToFirst()) {
                return false;
            }
            int columnIndex = cursor.getColumnIndex("state");
            if (-1 == columnIndex) {
                return false;
            }
            // Only the first matching row is checked; when several rows match, the states of the
            // others are never read.
            int state = cursor.getInt(columnIndex);
            if (110 == state) {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return true;
    }

    /*
     * 子任务信息查询所有数据库内数据的字段
     */
    private final static String[] CHECK_SUB_TASK_PROJECTION = new String[]{
        "_id",
        "remote_url",
        "local_url",
        "is_dir",
        "size",
        "offset_size",
        };

    /**
     * 获取数据库内的子任务信息
     *
     * @param context
     * @param accountId
     * @param parentTaskId
     * @param itemId
     * @param taskType
     */
    public ArrayList<SubFileInfo> getSubFileInfoListFromDB(
            Context context,
            String accountId, long parentTaskId, long itemId,
            int taskType) {
        ArrayList<SubFileInfo> fileList = new ArrayList<BaiduPCSFileTransferTask.SubFileInfo>();
        CloudDebugger.i(TAG,
                "------------------getSubFileInfoListFromDB-------------------"
                        + accountId);

        Cursor cursor = null;
        try {
            // Rows are limited to one parent task and to ids strictly greater than itemId, so
            // itemId works as a starting point. For example, itemId 5 yields only rows with _id 6
            // and above; with no ORDER BY, the rows come back in whatever order SQLite returns
            // them.
            cursor = BaiduPCSTaskDBHandler.getInstance(context)
                    .query("subfiletaskinfo",
                            CHECK_SUB_TASK_PROJECTION,
                            "account_id" + " =? and "
                                    + "task_id" + " =? and "
                                    + "_id" + " >? ",
                            new String[] { accountId, String.valueOf(parentTaskId), String.valueOf(itemId) }, null, null, null);

            if (null != cursor) {
                // A newly returned cursor sits before the first row, so calling moveToNext alone
                // visits every row, including the first.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id"));
                    String columnName = "local_url";
                    // Task type 3 reports each entry's remote path; every other type reports the
                    // local path.
                    if (3 == taskType) {
                        columnName = "remote_url";
                    }
                    String filePath = cursor.getString(cursor
                            .getColumnIndexOrThrow(columnName));
                    // Any positive is_dir value counts as a directory; zero or a negative value
                    // means a file.
                    boolean isDir = cursor.getLong(cursor
                            .getColumnIndexOrThrow("is_dir")) > 0;
                    long fileSize = cursor.getLong(cursor
                            .getColumnIndexOrThrow("size"));
                    long offsetSize = cursor.getLong(cursor
                            .getColumnIndexOrThrow("offset_size"));

                    SubFileInfo subFileInfo = new SubFileInfo(id, filePath, isDir,
                            fileSize, offsetSize);
                    fileList.add(subFileInfo);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        CloudDebugger.i(TAG,
                "------------------getFileTaskListFromDb-------------------");

        return fileList;
    }
}
