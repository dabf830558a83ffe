package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

import java.util.ArrayList;

/**
 * The cloud devices known on this device: the saved servers bound to a cloud account (QID) that
 * is signed in here.
 */
public class QBW_QidController {
    private final Context mContext;

    public QBW_QidController(Context context) {
        mContext = context.getApplicationContext();
    }

    public int getCloudDeviceListCount() {
        return getCloudDeviceList().size();
    }

    /**
     * Binds the server to the account of the cloud device with the same cloud device name, when
     * there is one, and returns it.
     */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        String deviceName = QCL_QNAPCommonResource.getDeviceNameFromServer(server);
        if (deviceName.isEmpty()) {
            return server;
        }
        for (QCL_Server device : getCloudDeviceList()) {
            if (deviceName.equalsIgnoreCase(QCL_QNAPCommonResource.getDeviceNameFromServer(device))) {
                server.setQid(device.getQid());
                break;
            }
        }
        return server;
    }

    private ArrayList<QCL_Server> getCloudDeviceList() {
        ArrayList<QCL_Server> devices = new ArrayList<>();
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_QidInfoDatabaseManager database = new QCL_QidInfoDatabaseManager(mContext, "qhoto_db", null, 4);
        try (Cursor cursor = database.query()) {
            while (cursor.moveToNext()) {
                devices.addAll(serverController.getServerList(cursor.getString(cursor.getColumnIndexOrThrow("qid"))));
            }
        }
        database.close();
        return devices;
    }
}
