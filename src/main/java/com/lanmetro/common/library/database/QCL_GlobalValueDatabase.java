package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the saved servers over a database upgrade. An old serverlist table lacks the columns that
 * later versions added, so its rows are read out, the table is made anew with today's columns, and
 * the rows are written back.
 */
public class QCL_GlobalValueDatabase {
    private static final String TABLE = "serverlist";

    /**
     * Reads every row of the old serverlist into serverListInfo, one column-to-value map each, and
     * drops the table. Returns whether there were rows to put back.
     */
    public boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> serverListInfo,
                                        int oldVersion, int newVersion) {
        DebugLog.log("QCL_GlobalValueDatabase - upgrade " + oldVersion + " to " + newVersion);
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!cursor.isNull(i)) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                serverListInfo.add(row);
            }
        } catch (Exception e) {
            // No serverlist table yet: nothing to keep.
            DebugLog.log(e);
        }
        db.execSQL("DROP TABLE if exists " + TABLE);
        return !serverListInfo.isEmpty();
    }

    /**
     * Creates the serverlist table with today's columns and writes the kept rows back. A required
     * column that an old row has no value for gets 0.
     */
    public void afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> serverListInfo,
                                    int oldVersion, int newVersion) {
        new QCL_SQLiteDatabaseManager(context, null, null, newVersion).onCreate(db);
        HashMap<String, Boolean> columns = new HashMap<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null)) {
            while (cursor.moveToNext()) {
                boolean required = cursor.getInt(cursor.getColumnIndex("notnull")) != 0
                        && cursor.isNull(cursor.getColumnIndex("dflt_value"));
                columns.put(cursor.getString(cursor.getColumnIndex("name")), required);
            }
        }
        for (HashMap<String, Object> row : serverListInfo) {
            ContentValues values = new ContentValues();
            for (Map.Entry<String, Boolean> column : columns.entrySet()) {
                Object value = row.get(column.getKey());
                if (value != null) {
                    values.put(column.getKey(), value.toString());
                } else if (column.getValue() && !column.getKey().equals("_id")) {
                    values.put(column.getKey(), 0);
                }
            }
            db.insert(TABLE, null, values);
        }
    }
}
