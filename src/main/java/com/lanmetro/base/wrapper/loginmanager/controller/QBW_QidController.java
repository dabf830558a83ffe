package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Stand-in for the devices of the signed-in cloud accounts (QID). Their list comes from the
 * maker's cloud service, which this project does not reach, so it stays empty and no saved server
 * is matched with a cloud device.
 */
public class QBW_QidController {

    public QBW_QidController(Context context) {
    }

    public int getCloudDeviceListCount() {
        return 0;
    }

    /** The server, joined with the cloud device of the same NAS; there is none. */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        return server;
    }
}
