package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The cloud accounts (QIDs) signed in on this device, one row each with the account's access and
 * refresh tokens. The caller closes the manager when done.
 */
public class QCL_QidInfoDatabaseManager extends QCL_SQLiteDatabaseManager {
    private static final String TABLE = "qidinfo";

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        synchronized (mDatabaseLock) {
            db.execSQL("CREATE TABLE if not exists " + TABLE + " ("
                    + "_id INTEGER primary key autoincrement, "
                    + "qid text not null UNIQUE, "
                    + "access_token text, "
                    + "refresh_token text);");
        }
    }

    /** Every signed-in account. */
    public Cursor query() {
        synchronized (mDatabaseLock) {
            return getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        }
    }

    /** The row of one account; empty when it is not signed in. */
    public Cursor query(String qid) {
        synchronized (mDatabaseLock) {
            return getReadableDatabase().query(TABLE, null, "qid = ?", new String[]{qid}, null, null, null);
        }
    }

    /** Stores the tokens of an account, adding its row when it is new. */
    public void update(String qid, String accessToken, String refreshToken) {
        ContentValues values = new ContentValues();
        values.put("qid", qid);
        values.put("access_token", accessToken);
        values.put("refresh_token", refreshToken);
        synchronized (mDatabaseLock) {
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void delete(String qid) {
        synchronized (mDatabaseLock) {
            getWritableDatabase().delete(TABLE, "qid = ?", new String[]{qid});
        }
    }
}
