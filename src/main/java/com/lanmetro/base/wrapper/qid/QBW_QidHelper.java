package com.lanmetro.base.wrapper.qid;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * Keeps the cloud accounts (QIDs) signed in on this device up to date.
 */
public class QBW_QidHelper {

    /**
     * Reads the profile of every signed-in account in the background; an account whose access
     * token ran out gets a new one with its refresh token on the way.
     */
    public static void updateAllQIDInfoByThread(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            ArrayList<String> qids = new ArrayList<>();
            QCL_QidInfoDatabaseManager database = new QCL_QidInfoDatabaseManager(appContext, "qhoto_db", null, 4);
            try (Cursor cursor = database.query()) {
                while (cursor.moveToNext()) {
                    qids.add(cursor.getString(cursor.getColumnIndexOrThrow("qid")));
                }
            }
            database.close();
            for (String qid : qids) {
                boolean updated = new VlinkController1_1(appContext).fetchQidMeInfo(qid, "");
                DebugLog.log("[QBW_QidHelper] account info updated: " + updated);
            }
        }).start();
    }
}
