package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

/**
 * The devices of the signed-in cloud accounts (QIDs). They are kept as saved servers bound to
 * their account.
 */
public class QBW_QidController {
    private final QBW_ServerController mServerController;

    public QBW_QidController(Context context) {
        mServerController = new QBW_ServerController(context);
    }

    public int getCloudDeviceListCount() {
        int count = 0;
        for (QCL_Server server : mServerController.getServerList()) {
            if (!TextUtils.isEmpty(server.getQid())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Binds the server to the cloud account of the cloud device with the same cloud name, when
     * there is one, and returns it.
     */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        String deviceName = QCL_QNAPCommonResource.getDeviceNameFromServer(server);
        if (TextUtils.isEmpty(deviceName)) {
            return server;
        }
        for (QCL_Server cloudDevice : mServerController.getServerList()) {
            if (!TextUtils.isEmpty(cloudDevice.getQid()) && !cloudDevice.getUniqueID().equals(server.getUniqueID())
                    && deviceName.equalsIgnoreCase(QCL_QNAPCommonResource.getDeviceNameFromServer(cloudDevice))) {
                server.setQid(cloudDevice.getQid());
                server.setDeviceId(cloudDevice.getDeviceId());
                break;
            }
        }
        return server;
    }
}
