/*
 * Abstract base for helpers that open the main photo database. It fixes the database's file name
 * and schema version, and gives subclasses a way to test whether a table has a column, for use
 * during migrations.
 */
package com.zendavel.qphoto.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

public abstract class QphotoDatabaseHelperV2 extends QphotoBaseDatabaseOpenHelper {
    public static final String DATABASENAME = "qphoto_db";
    public static final int DATABASE_VERSION = 11;

    /**
     * Both constructors ignore the name and version arguments and always pass DATABASENAME and
     * DATABASE_VERSION, so every subclass opens the same file at version 11.
     */
    public QphotoDatabaseHelperV2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASENAME, factory, DATABASE_VERSION);
    }

    public QphotoDatabaseHelperV2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, DATABASENAME, factory, DATABASE_VERSION, errorHandler);
    }

    protected boolean existsColumnInTable(SQLiteDatabase db, String table, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // LIMIT 0 returns no rows but the cursor still carries the table's column names, so
            // getColumnIndex returns -1 for a column that is absent. Any failure, such as an
            // unknown table, is logged and reported as false.
            mCursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            DebugLog.log("existsColumnInTable - When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
            return false;
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }
}
