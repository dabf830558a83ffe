package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The background music chosen for slideshows: the bgmList table (Name, Path) that
 * QCL_SQLiteDatabaseManager creates for the photo apps. The caller closes the manager when done.
 */
public class QCL_SlideshowMusicListDatabaseManager extends QCL_SQLiteDatabaseManager {
    private static final String TABLE = "bgmList";

    public QCL_SlideshowMusicListDatabaseManager(Context context, String name,
                                                 SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** Every chosen song, in the order they were added. */
    public Cursor queryAll() {
        synchronized (mDatabaseLock) {
            return getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        }
    }

    public long insert(ContentValues values) {
        synchronized (mDatabaseLock) {
            return getWritableDatabase().insert(TABLE, null, values);
        }
    }

    public int deleteAll() {
        synchronized (mDatabaseLock) {
            return getWritableDatabase().delete(TABLE, null, null);
        }
    }
}
