/*
 * Abstract base for helpers on the separate server extra-info database. Its constructors ignore
 * the name and version arguments and always open DATABASENAME at version 2, so every subclass
 * shares that file and version.
 */
package com.zendavel.qphoto.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public abstract class QphotoServerExtraDatabaseHelper extends QphotoBaseDatabaseOpenHelper {
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASENAME = "server_extra_info_db";

    public QphotoServerExtraDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASENAME, factory, DATABASE_VERSION);
    }

    public QphotoServerExtraDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, DATABASENAME, factory, DATABASE_VERSION, errorHandler);
    }
}
