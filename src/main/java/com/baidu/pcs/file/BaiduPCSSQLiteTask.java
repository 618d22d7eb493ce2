/*
 * Base class for database work run against an open SQLiteDatabase: subclasses override
 * performTransaction or performQuery. Callers run that work either through runTransaction, which
 * wraps it in a transaction, or through runQuery, which does not.
 */
package com.baidu.pcs.file;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.baidu.pcs.common.tools.CloudDebugger;

public abstract class BaiduPCSSQLiteTask {
    private final static String TAG = "SQLiteTask";

    protected boolean performTransaction(SQLiteDatabase db, Handler handler) {
        return false;
    }
    protected boolean performQuery(SQLiteDatabase db, Handler handler) {
        return false;
    }

    /**
     * Commits only when performTransaction returns true; a false result or a caught
     * IllegalStateException leaves the transaction unmarked, so endTransaction rolls it back.
     */
    public void runTransaction(SQLiteDatabase db, Handler handler) {
        db.beginTransaction();
        try {
            if (performTransaction(db, handler)) {
                db.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void runQuery(SQLiteDatabase db, Handler handler) {
        performQuery(db, handler);
    }
}
