/*
 * Base class for a SQLite store that wraps a single shared SQLiteDatabase. The database is opened
 * lazily through mDatabaseHelper, which subclasses assign. Async tasks are sent to one of two
 * executors: transactions go to a single thread and run in submission order, while queries go to a
 * cached pool and may overlap. Each task calls open() first and then hands the database to the
 * task. The synchronous insert, update, delete and query methods use mDB only as it is at the time
 * of the call. They never open it, so callers must call open() before using them; when it is
 * closed they log or return a sentinel.
 */
package com.baidu.pcs.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 *
 * @Description: SQLiteDatabase基类
 */
public abstract class BaiduPCSAbstractDBHandler {

    private static final String TAG = "SQLiteDBHandler";
    /**
     * Shared connection, set by open() and cleared by close(); every helper below checks it before
     * use.
     */
    protected SQLiteDatabase mDB = null;

    protected SQLiteOpenHelper mDatabaseHelper = null;

    /**
     * Single-thread executor, so queued transactions never overlap and run in the order they were
     * submitted.
     */
    protected Executor mExecutor = null;

    /**
     * Cached thread pool, so several queries can run at the same time on the same mDB.
     */
    protected Executor mQueryExecutor = null;

    BaiduPCSAbstractDBHandler() {
        ThreadFactory logThreadFactory = Executors.defaultThreadFactory();
        mExecutor = Executors.newSingleThreadExecutor(logThreadFactory);
        mQueryExecutor = Executors.newCachedThreadPool(logThreadFactory);
    }

    /**
     * Only opens when no connection exists and a helper has been assigned; a SQLiteException is
     * logged and leaves mDB null, so callers must handle a null return.
     */
    SQLiteDatabase open() {
        if (mDB == null && mDatabaseHelper != null) {
            try {
                mDB = mDatabaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                CloudDebugger.e(TAG, e.getMessage());
            }
        }
        return mDB;
    }

    /**
     * Clearing mDB after closing lets a later open() reopen through the helper instead of
     * returning a closed instance.
     */
    void close() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * Queues the task on the single transaction thread; if the database cannot be opened the task
     * is dropped without being run or notified.
     */
    public void runTransactionAsync(final BaiduPCSSQLiteTask transaction,
            final Handler handler) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = open();
                if (db != null && db.isOpen()) {
                    transaction.runTransaction(db, handler);
                }
            }
        });
    }

    public void runTransactionAsync(final BaiduPCSSQLiteTask transaction) {
        runTransactionAsync(transaction, null);
    }

    /**
     * Queries may run in parallel with each other and with a queued transaction, since they use a
     * separate pool.
     */
    public void runQueryAsync(final BaiduPCSSQLiteTask query, final Handler handler) {
        mQueryExecutor.execute(new Runnable() {
            public void run() {
                SQLiteDatabase db = open();
                if (db != null && db.isOpen()) {
                    query.runQuery(db, handler);
                }
            }
        });
    }

    /**
     * Returns the new row id, or -1 when mDB is null, closed, or SQLite reports a failed insert.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        long taskid = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                taskid = mDB.insert(table, nullColumnHack, values);
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
        return taskid;
    }

    /**
     * All rows are inserted in one transaction, so they are committed together; the result array
     * matches the order of values.
     */
    public long[] insert(String table, String nullColumnHack, List<ContentValues> values) {
        long[] taskids = null;
        if (values != null && !values.isEmpty()) {
            int len = values.size();
            taskids = new long[len];
            if (mDB != null) {
                if (mDB.isOpen()) {
                    try {
                        mDB.beginTransaction();
                        for (int i = 0; i < len; i++) {
                            taskids[i] =
                                    mDB.insert(table, nullColumnHack, values.get(i));
                        }
                        mDB.setTransactionSuccessful();
                    } catch (Exception e) {
                        CloudDebugger.e(TAG, e.getMessage());
                        // After an exception the transaction ends without being marked successful
                        // and is rolled back, so every id is reported as -1.
                        Arrays.fill(taskids, -1);
                    } finally {
                        mDB.endTransaction();
                    }
                }
            } else {
                CloudDebugger.e(TAG, "Database is not opened");
            }
        } else {
            CloudDebugger.e(TAG, "values is null");
        }
        // Returns null for null or empty input; when mDB is missing or closed, the array is
        // returned with its default zeros.
        return taskids;
    }

    /**
     * Inserts a row into the main table and, in the same transaction, the sub rows
     * linked to it through their "task_id" column.
     */
    public long insert(String table, String nullColumnHack, ContentValues values,
            String subTable, List<ContentValues> subValues) {

        long taskid = -1;
        if (values != null && values.size() > 0) {
            if (mDB != null) {
                if (mDB.isOpen()) {
                    mDB.beginTransaction();
                    try {
                        taskid = mDB.insert(table, nullColumnHack, values);
                        // The main insert failed, so the method returns from inside the try;
                        // finally still ends the transaction without marking it successful, and
                        // nothing is committed.
                        if (taskid == -1) {
                            return taskid;
                        }

                        if (subValues != null && !subValues.isEmpty()) {
                            for (ContentValues subValue : subValues) {
                                // Each sub row is given the new parent id in the caller's own
                                // ContentValues object before it is inserted.
                                subValue.put("task_id",
                                        Long.valueOf(taskid));
                                mDB.insert(subTable, nullColumnHack, subValue);
                            }
                        }
                        mDB.setTransactionSuccessful();
                    } finally {
                        mDB.endTransaction();
                    }
                }
            } else {
                CloudDebugger.e(TAG, "Database is not opened");
            }
        }
        return taskid;
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        long rowid = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                rowid = mDB.replace(table, nullColumnHack, values);
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
        return rowid;
    }

    /**
     * Returns the number of rows changed, or -1 when mDB is null or closed.
     */
    public int update(String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        int updateRow = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                updateRow = mDB.update(table, values, whereClause, whereArgs);
            }
        } else {
            CloudDebugger.e(TAG, "mDB null,Database is not opened");
        }
        return updateRow;
    }

    /**
     * Both updates share one transaction, so an exception from either rolls back both; only the
     * main table's row count is returned.
     */
    public int update(String table, ContentValues values, String whereClause,
            String[] whereArgs, String subtable, ContentValues subvalue, String subwhereClause,
            String[] subwhereArgs) {
        int updateRow = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.beginTransaction();
                try {
                    updateRow = mDB.update(table, values, whereClause, whereArgs);
                    mDB.update(subtable, subvalue, subwhereClause, subwhereArgs);
                    mDB.setTransactionSuccessful();
                } finally {
                    mDB.endTransaction();
                }
            }
        } else {
            CloudDebugger.e(TAG, "mDB null,Database is not opened");
        }
        return updateRow;
    }

    /**
     * Unlike the other writers, this returns 0 rather than -1 when the database is unavailable.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        int deleteRow = 0;
        if (mDB != null) {
            if (mDB.isOpen()) {
                deleteRow = mDB.delete(table, whereClause, whereArgs);
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
        return deleteRow;
    }

    /**
     * Returns null when the database is unavailable; otherwise the caller owns the cursor and must
     * close it.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        if (mDB != null) {
            if (mDB.isOpen()) {
                return mDB.query(table, columns, selection, selectionArgs, groupBy, having,
                        orderBy);
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
        return null;
    }

    public Cursor query(String sql, String[] selectionArgs) {
        if (mDB != null) {
            if (mDB.isOpen()) {
                return mDB.rawQuery(sql, selectionArgs);
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
        return null;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        if (mDB != null) {
            if (mDB.isOpen()) {
                return mDB.query(table, columns, selection, selectionArgs, groupBy, having,
                        orderBy, limit);
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
        return null;
    }

    /**
     * SQL errors are logged and swallowed, so callers get no failure signal.
     */
    public void execSQL(String sql) {
        if (mDB != null) {
            if (mDB.isOpen()) {
                try {
                    mDB.execSQL(sql);
                } catch (SQLException e) {
                    CloudDebugger.e(TAG, e.getMessage());
                }
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
    }

    /**
     * These transaction methods must be used in pairs on the same thread: begin, then optionally
     * setTransactionSuccessful, then always endTransaction, which commits only if marked
     * successful.
     */
    public void beginTransaction() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.beginTransaction();
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
    }

    public void setTransactionSuccessful() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                try {
                    mDB.setTransactionSuccessful();
                } catch (IllegalStateException e) {
                    CloudDebugger.e(TAG, e.getMessage());
                }
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
    }

    public void endTransaction() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.endTransaction();
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
    }

    /**
     * Marks the current transaction successful and ends it in one step; an exception, such as
     * having no open transaction, is logged rather than thrown.
     */
    public void endTransactionSuccessful() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                try {
                    mDB.setTransactionSuccessful();
                    mDB.endTransaction();
                } catch (Exception e) {
                    CloudDebugger.e(TAG, e.getMessage());
                }
            }
        } else {
            CloudDebugger.e(TAG, "Database is not opened");
        }
    }
}
