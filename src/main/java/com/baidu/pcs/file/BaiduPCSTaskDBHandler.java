/*
 * Owns the single open handle to the xclouddisk.db SQLite database, which holds accounts, transfer
 * tasks, task responses and sub-file entries. getInstance builds the handler once from a context,
 * creating a DatabaseHelper and opening it through the inherited open(). destroy closes the handle
 * and clears the instance, so the next getInstance call opens a fresh one. The nested
 * DatabaseHelper creates the schema for a new database and, on upgrade, steps through each version
 * between the stored one and the current one.
 */
package com.baidu.pcs.file;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.pcs.common.tools.CloudDebugger;

/**
 * 内部使用
 *
 *
 */
public class BaiduPCSTaskDBHandler extends BaiduPCSAbstractDBHandler {

    private static final String TAG = "TaskDB";

    private static final String BAIDU_NETDISK_DATABASE_NAME = "xclouddisk.db";

    private static final String COLUMN_TYPE_INTEGER = "INTEGER";

    private static final String COLUMN_TYPE_TEXT = "TEXT";

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this value is higher than the stored
     * version; a version that has no case in updateVersion falls to its default branch, which runs
     * onCreate.
     */
    protected static final int DATABASE_VERSION = 4;

    private static BaiduPCSTaskDBHandler _INSTANCE = null;

    private BaiduPCSTaskDBHandler(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public synchronized static BaiduPCSTaskDBHandler getInstance(Context context) {
        if (null == _INSTANCE) {
            // With a null context and no instance yet, nothing is created and null is returned; a
            // later call that supplies a context can still create the instance.
            if (context == null) {
                CloudDebugger.i(TAG, "context is null");
            } else {
                _INSTANCE = new BaiduPCSTaskDBHandler(context);
                _INSTANCE.open();
            }
        }

        return _INSTANCE;
    }

    public void destroy() {
        super.close();
        _INSTANCE = null;
    }

    protected final static String TABLE_ACCOUNT = "CREATE TABLE account (" + "_id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + "account" + " TEXT);";

    protected final static String TABLE_TASK_INFO = "CREATE TABLE taskinfo (" + "_id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + "account_id" + " INTEGER," + "type"
            + " INTEGER," + "state" + " INTEGER," + "local_url" + " TEXT," + "remote_url"
            + " TEXT," + "date" + " TEXT," + "size" + " INTEGER," + "offset_size" + " INTEGER,"
            + "extra_info_num" + " INTEGER," + "data1" + " TEXT," + "data2" + " TEXT," + "data3"
            + " TEXT," + "data4" + " TEXT" + " );";

    protected final static String TABLE_TASK_REPONSE = "CREATE TABLE taskresponse ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "task_id" + " INTEGER,"
            + "response" + " TEXT );";

    protected final static String TABLE_SUB_FILE_TASK_INFO = "CREATE TABLE subfiletaskinfo ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "account_id" + " INTEGER,"
            + "task_id" + " INTEGER," + "type" + " INTEGER," + "state" + " INTEGER," + "local_url"
            + " TEXT," + "remote_url" + " TEXT," + "is_dir" + " INTEGER," + "date" + " TEXT,"
            + "size" + " INTEGER," + "offset_size" + " INTEGER," + "extra_info_num" + " INTEGER,"
            + "data1" + " TEXT," + "data2" + " TEXT," + "data3" + " TEXT," + "data4" + " TEXT"
            + " );";

    /**
     * Deleting a taskinfo row also removes the taskresponse rows whose task_id equals that row's
     * _id.
     */
    protected final static String TRIGGER_TASK_DELETE = "CREATE TRIGGER "
            + "response_clean_on_task_delete" + " AFTER DELETE ON " + "taskinfo" + " BEGIN "
            + "  DELETE FROM " + "taskresponse" + "   WHERE   " + "task_id" + " = old._id; END;";

    /**
     * Deleting an account row also removes the taskinfo rows whose account_id equals that
     * account's _id.
     */
    protected final static String TRIGGER_ACCOUNT_DELETE = "CREATE TRIGGER "
            + "task_delete_on_account_delete" + " AFTER DELETE ON " + "account" + " BEGIN "
            + "  DELETE FROM " + "taskinfo" + "   WHERE   " + "account_id"
            + " = old._id; END;";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, BAIDU_NETDISK_DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CloudDebugger.i(TAG, "onCreate " + db.getVersion());
            // All the statements share one try, so an SQLException stops the remaining creations
            // and is only logged; both triggers are created after the tables they refer to.
            try {
                db.execSQL(TABLE_ACCOUNT);

                db.execSQL(TABLE_TASK_INFO);

                db.execSQL(TABLE_TASK_REPONSE);

                db.execSQL(TRIGGER_TASK_DELETE);

                db.execSQL(TRIGGER_ACCOUNT_DELETE);
                db.execSQL(TABLE_SUB_FILE_TASK_INFO);
            } catch (SQLException e) {
                CloudDebugger.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            CloudDebugger.i(TAG, "upgrading database from version " + oldVersion + " to "
                    + newVersion);

            upgradeVersion(db, oldVersion, newVersion);
        }

        private void upgradeVersion(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies every version after the stored one, in order, up to newVersion; for example,
            // going from 2 to 4 calls updateVersion(3) and then updateVersion(4).
            for (int ver = ++oldVersion; ver <= newVersion; ver++) {
                updateVersion(db, ver);
            }
        }

        private void updateVersion(SQLiteDatabase db, int newVersion) {
            switch (newVersion) {
                case 2:
                    upgradeToVerTwo(db);
                    break;
                // Case 4 has no break and falls into case 3, so reaching version 4 creates
                // subfiletaskinfo and then runs the column additions as well; where those columns
                // already exist, the first ALTER throws and the catch in upgradeToVerThree logs
                // it.
                case 4:
                    upgradeToVerFour(db);
                case 3:
                    upgradeToVerThree(db);
                    break;
                // Any version number without its own case runs the full onCreate.
                default:
                    onCreate(db);
                    break;
            }
        }

        private void upgradeToVerTwo(SQLiteDatabase db) {
            // do nothing now
            CloudDebugger.i(TAG, "upgradeToVerTwo");
        }

        // Table taskinfo update
        private void upgradeToVerThree(SQLiteDatabase db) {

            CloudDebugger.i(TAG, "upgradeToVerThree");
            // One try covers all five ALTER statements, so the first failure skips the remaining
            // columns.
            try {
                db.execSQL(sqlColumnADD("taskinfo", "extra_info_num", COLUMN_TYPE_INTEGER));
                db.execSQL(sqlColumnADD("taskinfo", "data1", COLUMN_TYPE_TEXT));
                db.execSQL(sqlColumnADD("taskinfo", "data2", COLUMN_TYPE_TEXT));
                db.execSQL(sqlColumnADD("taskinfo", "data3", COLUMN_TYPE_TEXT));
                db.execSQL(sqlColumnADD("taskinfo", "data4", COLUMN_TYPE_TEXT));
            } catch (Exception ex) {
                CloudDebugger.i(TAG, "onUpgrade.newVersion.3:" + ex.getMessage());
            }
        }

        // Table subfiletaskinfo creation
        private void upgradeToVerFour(SQLiteDatabase db) {

            CloudDebugger.i(TAG, "upgradeToVerFour");
            // Creating a table that already exists throws; the catch logs it and the upgrade loop
            // carries on.
            try {
                // add new table subfiletaskinfo
                db.execSQL(TABLE_SUB_FILE_TASK_INFO);
            } catch (Exception ex) {
                CloudDebugger.i(TAG, "onUpgrade.newVersion.4:" + ex.getMessage());
            }
        }

        private String sqlColumnADD(String table, String columnName, String type) {
            // Builds the ALTER statement with the column name in brackets; for example,
            // ("taskinfo", "data1", "TEXT") gives "alter table taskinfo add [data1] TEXT".
            return "alter table " + table + " add " + "[" + columnName + "]" + " " + type;
        }
    }
}
