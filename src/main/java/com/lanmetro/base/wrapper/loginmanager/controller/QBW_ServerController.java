package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;

import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The app's list of saved servers: add, read, change and delete them. The list lives in the
 * serverlist table of the app's database (the default one for the app, or the one named).
 */
public class QBW_ServerController {
    /** init() has not run yet. */
    private static final int STATUS_NONE = 0;
    /** init() has finished. */
    private static final int STATUS_READY = 1;
    /** init() is still opening the list. */
    private static final int STATUS_ACTIVATING = 2;

    private final QCL_ServerListDatabaseManager mDatabase;
    private volatile int mStatus = STATUS_NONE;
    private String mLatestServerUniqueID = "";

    public QBW_ServerController(Context context) {
        mDatabase = new QCL_ServerListDatabaseManager(context);
    }

    public QBW_ServerController(Context context, String databaseName, int databaseVersion) {
        mDatabase = new QCL_ServerListDatabaseManager(context, databaseName, databaseVersion);
    }

    /** Opens the list once, creating its table when the app starts for the first time. */
    public void init() {
        mStatus = STATUS_ACTIVATING;
        DebugLog.log("QBW_ServerController init, servers: " + getSeverListCount());
        mStatus = STATUS_READY;
    }

    public int getStatus() {
        return mStatus;
    }

    /** Saves a new server; its unique ID is then given by getLatestServerUniqueID. */
    public void newServer(QCL_Server server) {
        mLatestServerUniqueID = mDatabase.insert(server);
    }

    /** The unique ID of the server saved last, by this controller or, failing that, by anyone. */
    public String getLatestServerUniqueID() {
        return mLatestServerUniqueID.isEmpty() ? mDatabase.getLatestUniqueId() : mLatestServerUniqueID;
    }

    /** The saved server, or null when there is none with this unique ID. */
    public QCL_Server getServer(String uniqueID) {
        return (uniqueID == null) ? null : mDatabase.queryByUniqueId(uniqueID);
    }

    public QCL_Server getServerByUniqueID(String uniqueID) {
        return getServer(uniqueID);
    }

    /** All saved servers, the most recently used first. */
    public ArrayList<QCL_Server> getServerList() {
        return mDatabase.query(null);
    }

    /** The saved servers bound to this cloud account (QID). */
    public ArrayList<QCL_Server> getServerList(String qid) {
        return mDatabase.query(qid);
    }

    public int getSeverListCount() {
        return getServerList().size();
    }

    /** Saves the server over the stored one, with its time of last use, which orders the list. */
    public boolean updateServer(String uniqueID, QCL_Server server) {
        return mDatabase.update(uniqueID, server, false);
    }

    /** Saves the server over the stored one, leaving the order of the list as it is. */
    public boolean updateServerNoChangeOrderToDB(String uniqueID, QCL_Server server) {
        return mDatabase.update(uniqueID, server, true);
    }

    /** Saves only the myQNAPcloud name of the server. */
    public void updateServerMyqnapcloudDDNS(String uniqueID, QCL_Server server) {
        ContentValues values = new ContentValues();
        values.put("mycloudnas", server.getMycloudnas());
        mDatabase.update(uniqueID, values);
    }

    /** Saves only whether the next login also tries the default ports. */
    public void updateServerTryDefaultPort(String uniqueID, boolean tryDefaultPort) {
        ContentValues values = new ContentValues();
        values.put("try_default_port", tryDefaultPort);
        mDatabase.update(uniqueID, values);
    }

    public void deleteServer(String uniqueID) {
        mDatabase.deleteByUniqueId(uniqueID);
    }

    /** Deletes every server bound to this cloud account (QID). */
    public void deleteServerByQid(String qid) {
        mDatabase.deleteByQid(qid);
    }
}
