/*
 * Opens the thumbnail cache database and defines its one table and an index on cache name.
 * onCreate and onOpen both run the same create-if-not-exists statements, so the table and index
 * are created again on any open where they are missing. Every constructor ignores its name and
 * version arguments and always opens DB_NAME at DB_VERSION.
 */
package com.zendavel.qphoto.thumbnail;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zendavel.qphoto.database.QphotoBaseDatabaseOpenHelper;

public class ThumbnailDatabaseOpenHelper extends QphotoBaseDatabaseOpenHelper {
    static final public String DB_NAME = "Extra_Thumbnail_Db";
    static final public int DB_VERSION = 1;

    public ThumbnailDatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public ThumbnailDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, factory, DB_VERSION);
    }

    public ThumbnailDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, DB_NAME, factory, DB_VERSION, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ThumbnailCacheTable.CREATE_TABLE_SQL);
        db.execSQL(ThumbnailCacheTable.CREATE_CACHE_NAME_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The "if not exists" clauses make this safe to repeat on every open.
        db.execSQL(ThumbnailCacheTable.CREATE_TABLE_SQL);
        db.execSQL(ThumbnailCacheTable.CREATE_CACHE_NAME_INDEX);
    }


    public static final class ThumbnailCacheTable {
        public static final String TABLE_NAME = "thumbnail_cache_table";
        /**
         * The id column uses the platform's standard _id name.
         */
        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_CACHE_NAME = "cache_name";
        public static final String COLUMN_CACHE_FILE_PATH = "file_path";
        public static final String COLUMN_CREATE_TIME = "create_time";

        public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER primary key AUTOINCREMENT," +
                COLUMN_CACHE_NAME + " text, " +
                COLUMN_CACHE_FILE_PATH + " text, " +
                COLUMN_CREATE_TIME + " integer DEFAULT 0 );";

        /**
         * Speeds up the cache-name lookups and deletes done by ExtraThumbnailDB.
         */
        public static final String CREATE_CACHE_NAME_INDEX = "CREATE INDEX if not exists create_cachename_idx ON " + TABLE_NAME + "(" + COLUMN_CACHE_NAME + " DESC);";
    }
}
