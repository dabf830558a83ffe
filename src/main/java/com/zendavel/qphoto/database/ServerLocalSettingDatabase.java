/*
 * Stores local settings for each server in one table keyed by server id: an instant-upload remote
 * path, a backup password and a flag for a one-time notification. Each setter does an upsert: it
 * updates the row for the id and, when no row matched, inserts a new row holding just that column.
 * Each getter reads its single column for the id and falls back to a default when no row exists.
 * The table is created on first creation and again, if missing, on every open.
 */
package com.zendavel.qphoto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ServerLocalSettingDatabase extends QphotoServerExtraDatabaseHelper {
    final static public String TABLE_NAME = "server_local_setting";
    final static public String COLUMN_SERVER_ID = "server_id";
    final static public String COLUMN_INSTANT_UPLOAD_REMOTE_PATH = "instant_upload_remote_path";
    final static public String COLUMN_PASSWORD = "backup_password";
    final static public String COLUMN_FW4_3_AND_PS_5_4_INSTANT_UPLOAD_SUPPORT_NOTIFICATION = "fw4_3_and_ps_5_4_instant_upload_support_notification";
    /**
     * server_id is the primary key, so each server has at most one row, and the setters'
     * update-then-insert relies on this. The flag defaults to 0, so rows created by the other
     * setters read as not shown.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " ("
            + COLUMN_SERVER_ID + " text primary key, "
            + COLUMN_INSTANT_UPLOAD_REMOTE_PATH + " text, "
            + COLUMN_FW4_3_AND_PS_5_4_INSTANT_UPLOAD_SUPPORT_NOTIFICATION + " INTEGER DEFAULT 0, "
            + COLUMN_PASSWORD + " text );";

    public ServerLocalSettingDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ServerLocalSettingDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public ServerLocalSettingDatabase(Context context) {
        super(context, DATABASENAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 adds the password column; any other old version runs no
        // statement here.
        if (oldVersion == 1) {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PASSWORD + " text;");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The IF NOT EXISTS create runs on every open, so a missing table is rebuilt before any
        // query; an existing table is left as it is.
        db.execSQL(CREATE_TABLE_SQL);
    }

    private void addNewServer(String serverUniqueId, ContentValues content) {
        SQLiteDatabase mdb = getWritableDatabase();
        // The server id is put into the caller's ContentValues. The inserted row then holds the id
        // plus the one column the setter filled, and its other columns take their defaults.
        content.put(COLUMN_SERVER_ID, serverUniqueId);
        mdb.insert(TABLE_NAME, null, content);
    }

    public void deleteServer(String serverUniqueId) {
        SQLiteDatabase mdb = getWritableDatabase();
        Log.i("hk0601", "Server serverUniqueId: " + serverUniqueId);
        mdb.delete(TABLE_NAME, COLUMN_SERVER_ID + "=?", new String[]{serverUniqueId});
    }

    public String getInstantUploadPath(String serverUniqueId) {
        SQLiteDatabase mdb = getReadableDatabase();
        Cursor cursor = mdb.query(TABLE_NAME, new String[]{
                        COLUMN_INSTANT_UPLOAD_REMOTE_PATH}, COLUMN_SERVER_ID + "=?",
                new String[]{serverUniqueId}, null, null, null, null);
        String retStr = null;
        cursor.moveToFirst();
        // When no row matches, the method returns null.
        if (cursor.getCount() > 0) {
            retStr = cursor.getString(cursor.getColumnIndex(COLUMN_INSTANT_UPLOAD_REMOTE_PATH));
        }
        cursor.close();
        return retStr;
    }


    public void setInstantUploadPath(String serverUniqueId, String path){
        //add or update
        SQLiteDatabase mdb = getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put(COLUMN_INSTANT_UPLOAD_REMOTE_PATH, path);
        // update returns the number of rows it changed. With server_id as the key this is 0 or 1,
        // and 0 means the server has no row yet.
        int id = mdb.update(TABLE_NAME, content, COLUMN_SERVER_ID + "=?",
                new String[]{serverUniqueId});
        if (id == 0) {
            addNewServer(serverUniqueId, content);
        }
    }

    public void setPassword(String serverUniqueId, String password){
        //add or update
        SQLiteDatabase mdb = getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put(COLUMN_PASSWORD, password);
        int id = mdb.update(TABLE_NAME, content, COLUMN_SERVER_ID + "=?",
                new String[]{serverUniqueId});
        if (id == 0) {
            addNewServer(serverUniqueId, content);
        }
    }

    public String getPassword(String serverUniqueId) {
        SQLiteDatabase mdb = getReadableDatabase();
        Cursor cursor = mdb.query(TABLE_NAME, new String[]{COLUMN_PASSWORD},
                COLUMN_SERVER_ID + "=?", new String[]{serverUniqueId}, null, null, null, null);
        // Unlike getInstantUploadPath, a missing row here yields an empty string instead of null.
        String outputString = "";
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            outputString = cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD));
        }
        cursor.close();
        return outputString;
    }

    public Boolean isFW4_3PS_5_4InstantUploadUpgradeNotificationShowed(String serverUniqueId) {
        SQLiteDatabase mdb = getReadableDatabase();
        Cursor cursor = mdb.query(TABLE_NAME, new String[]{COLUMN_FW4_3_AND_PS_5_4_INSTANT_UPLOAD_SUPPORT_NOTIFICATION},
                COLUMN_SERVER_ID + "=?", new String[]{serverUniqueId}, null, null, null, null);
        Boolean result = false;
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int status = cursor.getInt(cursor.getColumnIndex(COLUMN_FW4_3_AND_PS_5_4_INSTANT_UPLOAD_SUPPORT_NOTIFICATION));
            // Only a stored 1 counts as shown. The default 0, any other number or a missing row
            // all give false.
            result = status == 1;
        }
        cursor.close();
        return result;
    }

    /**
     * Sets the flag to 1 with the same update-then-insert pattern, so calling it for an unknown
     * server creates that server's row.
     */
    public void setFW4_3PS_5_4InstantUploadUpgradeNotificationShowed(String serverUniqueId) {
        SQLiteDatabase mdb = getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put(COLUMN_FW4_3_AND_PS_5_4_INSTANT_UPLOAD_SUPPORT_NOTIFICATION, 1);
        int id = mdb.update(TABLE_NAME, content, COLUMN_SERVER_ID + "=?",
                new String[]{serverUniqueId});
        if (id == 0) {
            addNewServer(serverUniqueId, content);
        }
    }
}
