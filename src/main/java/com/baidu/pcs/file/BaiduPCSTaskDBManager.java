/*
 * Maps file transfer tasks to and from rows of the taskinfo table, and applies targeted column
 * updates. loadTaskByCursor fills an existing task from a cursor row, reading columns by fixed
 * position, and folds stored states into a smaller set as it restores them. createTask and
 * createTaskList insert rows with zero size and offset, then write the generated row id and the
 * timestamp back into the task objects, so they must run before any update keyed by task id. Every
 * write goes through the object returned by BaiduPCSTaskDBHandler.getInstance and, except the
 * caller-selected forms, matches rows by the _id column.
 */
package com.baidu.pcs.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.baidu.pcs.BaiduPCSCommon;
import com.baidu.pcs.BaiduPCSFileHelper;
import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, and no state is kept between calls.
 */
public class BaiduPCSTaskDBManager {
    // taskinfo表的列索引
    private static final int TASKID_COLUMN_INDEX = 0;
    private static final int TYPE_COLUMN_INDEX = 1;
    private static final int STATE_COLUMN_INDEX = 2;
    private static final int LOCAL_URL_COLUMN_INDEX = 3;
    private static final int REMOTE_URL_COLUMN_INDEX = 4;
    private static final int DATE_COLUMN_INDEX = 5;
    private static final int SIZE_COLUMN_INDEX = 6;
    private static final int OFFSET_COLUMN_INDEX = 7;
    private static final int EXTRA_INFO_NUM_COLUMN_INDEX = 8;
    private static final int DATA1_COLUMN_INDEX = 9;
    private static final int DATA2_COLUMN_INDEX = 10;
    private static final int DATA3_COLUMN_INDEX = 11;
    private static final int DATA4_COLUMN_INDEX = 12;

    private static final String TAG = "TaskDBManager";

    /**
     * Reads the row the cursor currently points at; the caller must position the cursor first,
     * because nothing here moves it. Columns are taken by index, so the query must return them in
     * the order of the constants above.
     */
    public static void loadTaskByCursor(BaiduPCSFileTransferTask task, Cursor cursor){

        if(task == null || cursor == null || cursor.isClosed()){
            CloudDebugger.w(TAG,"task or cursor is not available. task=" + task + ",cursor=" + cursor);
            return;
        }

        // Locks the task so that another thread synchronizing on the same object does not see it
        // half filled.
        synchronized(task){
            int state;
            task.setmTaskId(cursor.getLong(TASKID_COLUMN_INDEX));
            task.setmType(cursor.getInt(TYPE_COLUMN_INDEX));
            state = cursor.getInt(STATE_COLUMN_INDEX);
            // 恢复时将未结束的任务状态归并为可重新调度的状态
            if(101 == state
                    || 104 == state
                    || 107 == state
                    || 100 == state
                    || 112 == state) {
                // For example, a row stored with state 104 is restored as 105.
                state = 105;
            }else if(103 == state
                    || 106 == state
                    || 109 == state){
                // For example, 109 becomes 106, and 106 stays 106.
                state = 106;
            }else if(-1 == state){
                // A stored -1 is also restored as 106; any state not listed, such as 108, passes
                // through unchanged.
                state = 106;
            }
            task.setCurrentState(state);
            task.setmRemotePath(cursor.getString(REMOTE_URL_COLUMN_INDEX));
            task.setmSize(cursor.getLong(SIZE_COLUMN_INDEX));
            task.setmOffset(cursor.getLong(OFFSET_COLUMN_INDEX));
            task.setmDate(cursor.getString(DATE_COLUMN_INDEX));
            String localPath = cursor.getString(LOCAL_URL_COLUMN_INDEX);
            task.setmLocalPath(localPath);
            String fileName = null;
            // A null local path leaves the task's file name as it was.
            if(localPath != null) {
                fileName = BaiduPCSFileHelper.getFileName(localPath);
                task.setFileName(fileName);
            }
            task.setExtraInfoNum(cursor.getInt(EXTRA_INFO_NUM_COLUMN_INDEX));
            task.setData1(cursor.getString(DATA1_COLUMN_INDEX));
            task.setData2(cursor.getString(DATA2_COLUMN_INDEX));
            task.setData3(cursor.getString(DATA3_COLUMN_INDEX));
            task.setData4(cursor.getString(DATA4_COLUMN_INDEX));
			// The data3 column is read twice, into data3 and into mUploadSameNameFile, so both
			// fields end up holding the same string.
			task.mUploadSameNameFile = cursor.getString(DATA3_COLUMN_INDEX);
        }
    }
    /**
     * Inserts one row and returns the new id from the handler. The task's id and date are set from
     * this call, so the in-memory task and its row carry the same timestamp.
     */
    public static long createTask(Context cxt,BaiduPCSFileTransferTask task){
        final long timestamp = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put("account_id", BaiduPCSCommon.getInstance().getAccountID());
        cv.put("type", task.getmType());

        // 新增时任务状态为：未处理，直到执行任务时再更改状态
        cv.put("state", 100);
        cv.put("local_url",task.getmLocalPath());
        cv.put("remote_url",task.getmRemotePath());
        // Size and offset start at zero whatever the task holds; updateTaskSize and
        // updateTaskOffset change them later.
        cv.put("size", 0);
        cv.put("date", timestamp);
        cv.put("offset_size",0);
        cv.put("extra_info_num",task.getExtraInfoNum());
        cv.put("data1",task.getData1());
        cv.put("data2",task.getData2());
        cv.put("data3",task.getData3());
        cv.put("data4",task.getData4());

        long newTaskId =  BaiduPCSTaskDBHandler.getInstance(cxt).insert("taskinfo",null,cv);
        task.setmTaskId(newTaskId);
        task.setmDate(String.valueOf(timestamp));
        return newTaskId;
    }

    /**
     * Batch form of createTask. It builds one ContentValues per non-null task, inserts them all in
     * one handler call, and gives them a shared timestamp. Here the data3 column is filled from
     * getUploadSameNameFile rather than getData3.
     */
    public static void createTaskList(Context cxt,List<BaiduPCSFileTransferTask> taskList){
        if(taskList == null || taskList.isEmpty()){
            return;
        }

        ContentValues cv = null;
        List<ContentValues> cvList = new ArrayList<ContentValues>();
        final long timestamp = System.currentTimeMillis();

        for(BaiduPCSFileTransferTask item : taskList){
            if(item == null) {
                continue;
            }
            cv = new ContentValues();
            cv.put("account_id", BaiduPCSCommon.getInstance().getAccountID());
            cv.put("type", item.getmType());

            // 新增时任务状态为：未处理，直到执行任务时再更改状态
            cv.put("state", 100);
            cv.put("local_url", item.getmLocalPath());
            cv.put("remote_url",item.getmRemotePath());
            cv.put("size", 0);
            cv.put("date", timestamp);
			cv.put("offset_size",0);
            cv.put("extra_info_num",item.getExtraInfoNum());
            cv.put("data1",item.getData1());
            cv.put("data2",item.getData2());
            cv.put("data3",item.getUploadSameNameFile());
            cv.put("data4",item.getData4());
            cvList.add(cv);
        }

        // The returned ids are taken to be in the same order as cvList.
        long[] insertResult = BaiduPCSTaskDBHandler.getInstance(cxt).insert("taskinfo",null,cvList);

        // Null tasks are skipped here as they were when cvList was built, which keeps the indexes
        // aligned. For [a, null, b] with results [7, 8], a gets 7 and b gets 8. If fewer ids come
        // back than there are tasks, the later tasks keep their old ids and dates.
        int tmpIndex = 0;
        int resLen = insertResult.length;
        for(BaiduPCSFileTransferTask item : taskList){
            if(item != null && tmpIndex < resLen) {
                item.setmTaskId(insertResult[tmpIndex++]);
                item.setmDate(String.valueOf(timestamp));
            }
        }
        cvList.clear();
    }


    /**
     * Returns the handler's count of deleted rows for that id.
     */
    public static int deleteTask(Context cxt,long taskId){
        return BaiduPCSTaskDBHandler.getInstance(cxt).delete("taskinfo","_id=?",new String[]{String.valueOf(taskId)});
    }

    /**
     * Selection and arguments are passed straight through, so a null selection reaches the handler
     * unchanged.
     */
    public static int deleteTask(Context cxt,String selection,String[] selectionArgs){
        return BaiduPCSTaskDBHandler.getInstance(cxt).delete("taskinfo",selection,selectionArgs);
    }

    /**
     * Writes only the offset column of one taskinfo row.
     */
    public static int updateTaskOffset(Context cxt,long taskId,long newOffset){
        ContentValues cv = new ContentValues();
        cv.put("offset_size",newOffset);
        return BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)});
    }

    /**
     * 更新下载任务块的数据库信息
     * @param cxt
     * @param taskId：主任务ID号
     * @param taskOffset:主任务存在数据库中的偏移
     * @param subTaskId:子任务ID号
     * @param subOffset：子任务offset
     * @return ；影响到的行数
     */
    public static long updateTaskOffset(Context cxt,
                                       long taskId,long taskOffset,long subTaskId,long subOffset){
        // Sets offset_size in two tables with one handler call: the main row in taskinfo and the
        // block row in subfiletaskinfo. The returned total comes from that single call.
        ContentValues cv = new ContentValues();
        cv.put("offset_size",taskOffset);
        ContentValues subCv = new ContentValues();
        subCv.put("offset_size",subOffset);

        long total= BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)},
            "subfiletaskinfo",subCv,"_id=?",new String[]{String.valueOf(subTaskId)});

        return total;
    }
    /**
     * Sets state and extra_info_num together, so the two values are written in the same update.
     */
    public static int updateTaskState(Context cxt,long taskId,int newState,int extraInfo ){
        ContentValues cv = new ContentValues();
        cv.put("state",newState);
        cv.put("extra_info_num",extraInfo);
        return BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)});
    }

    /**
     * Updates state in the named table, for example subfiletaskinfo, and leaves extra_info_num
     * untouched.
     */
    public static int updateTaskState(Context cxt,String assignedTable,long taskId,int newState ){
        ContentValues cv = new ContentValues();
        cv.put("state",newState);

        return BaiduPCSTaskDBHandler.getInstance(cxt).update(assignedTable,cv,"_id=?",new String[]{String.valueOf(taskId)});
    }

    public static int updateTaskSize(Context cxt,long taskId,long taskSize){
        ContentValues cv = new ContentValues();
        cv.put("size",taskSize);

        return BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)});
    }
    /**
     * Same size write as above, but in whichever table assignedTable names.
     */
    public static int updateTaskSize(Context cxt,String assignedTable,long taskId,long taskSize){


        ContentValues cv = new ContentValues();

        cv.put("size",taskSize);

        return BaiduPCSTaskDBHandler.getInstance(cxt).update(assignedTable,cv,"_id=?", new String[]{String.valueOf(taskId)});
    }

    /**
     * Writes a string into a column named by the caller in one taskinfo row; the column name is
     * used as a key and is not checked here.
     */
    public static int updateTask(Context cxt,long taskId,String oldStr,String columnName){
        ContentValues cv = new ContentValues();
        cv.put(columnName, oldStr);
        return BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)});
    }

    /**
     * Same single-column write, but the caller's where clause picks the rows, so one call may
     * change many rows.
     */
    public static int updateTask(Context cxt,String oldStr,String columnName, String whereClause, String[] whereArgs){
        ContentValues cv = new ContentValues();
        cv.put(columnName, oldStr);
        return BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv, whereClause, whereArgs);
    }

    /**
     * Saves the offset and the data2 value in one update so they stay in step.
     */
    public static int updateTaskOffsetAndMd5(Context cxt,long taskId, long offset, String md5){
        ContentValues cv = new ContentValues();
        cv.put("offset_size",offset);
        cv.put("data2", md5);

        return BaiduPCSTaskDBHandler.getInstance(cxt)
                .update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)});
    }

    /**
     * Writes the given value into the named column and empties data2 in the same update.
     */
    public static int updateTaskAndResetMD5(Context cxt,long taskId,String parentFileID,String columnName){
        ContentValues cv = new ContentValues();
        cv.put(columnName, parentFileID);
        cv.put("data2","");
        return BaiduPCSTaskDBHandler.getInstance(cxt).update("taskinfo",cv,"_id=?",new String[]{String.valueOf(taskId)});
    }
}
