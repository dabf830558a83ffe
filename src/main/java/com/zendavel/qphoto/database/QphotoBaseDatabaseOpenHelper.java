/*
 * A base open helper that serializes getting the database and retries once on failure. Each getter
 * locks both the helper and a private lock object, then calls the platform getter. On an exception
 * it logs the error, closes the helper first if the message mentions
 * DatabaseObjectNotClosedException, and tries again. If the retry also fails, the error is logged
 * and null is returned, so callers must check for null.
 */
package com.zendavel.qphoto.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

public abstract class QphotoBaseDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Only the two getters below take this lock, and they take it inside their synchronized
     * methods.
     */
    private Object mDatabaseLock = new Object();

    public QphotoBaseDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public QphotoBaseDatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler){
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase retDb = null;

        synchronized (mDatabaseLock) { //avoid to get and operate database at the same time
            try{
                retDb = super.getReadableDatabase();
            }catch (Exception e){
                DebugLog.log(e);
                String errMsg = e.getMessage();
                DebugLog.log("Exception handle - getReadableDatabase again");
                try{
                    // Closing drops the helper's open database so that the retry opens a fresh
                    // one. Any other failure is retried without closing.
                    if(errMsg != null && errMsg.contains("DatabaseObjectNotClosedException")) {
                        super.close();
                    }

                    retDb = super.getReadableDatabase();
                }catch (Exception e2){
                    DebugLog.log(e2);
                }
            }
        }
        return retDb;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase retDb = null;

        synchronized (mDatabaseLock) { //avoid to get and operate database at the same time
            try{
                retDb = super.getWritableDatabase();
            }catch (Exception e){
                DebugLog.log(e);
                String errMsg = e.getMessage();
                DebugLog.log("Exception handle - getWritableDatabase again");
                try{
                    if(errMsg != null && errMsg.contains("DatabaseObjectNotClosedException")) { //close the helper before retrying
                        super.close();
                    }

                    retDb = super.getWritableDatabase();
                }catch (Exception e2){
                    DebugLog.log(e2);
                }
            }
        }
        return retDb;
    }


}
