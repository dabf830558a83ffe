package com.lanmetro.base.wrapper.loginmanager.cloud;

import android.text.TextUtils;

import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the cloud service how a saved server's device is reached, and keeps the ports it reported
 * per server for the login's port choice.
 */
public class QBW_CloudLinkInfoManager {
    private static QBW_CloudLinkInfoManager sInstance = null;
    private final ConcurrentHashMap<String, QCL_Server> mServerCloudLinkInfo = new ConcurrentHashMap<>();

    public static synchronized QBW_CloudLinkInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new QBW_CloudLinkInfoManager();
        }
        return sInstance;
    }

    /**
     * Looks the server up by its cloud device name, for the server's cloud account or with the
     * public access. The controller goes into ctx either way, so ctx knows how the lookup ended.
     * Returns it when the cloud knew the device, null otherwise or when the server has no cloud
     * name. retry lets the lookup repeat on the cloud's 5xx answers.
     */
    public VlinkController1_1 getVlinkInfo(QBW_VlinkInfoConfiguration configuration, QBW_CommandResultController ctx, boolean retry) {
        QCL_Server server = configuration.getServer();
        String deviceName = QCL_QNAPCommonResource.getVlinkHostName(server);
        if (server == null || TextUtils.isEmpty(deviceName)) {
            return null;
        }
        VlinkController1_1 vlinkController = new VlinkController1_1(configuration.getContext());
        QCL_CloudInfo cloudInfo = new QCL_CloudInfo(server.getUniqueID(), server.getQid(), deviceName);
        boolean found = vlinkController.fetchSearchAllInfo(cloudInfo, retry ? 0 : 3, ctx != null && ctx.isCallByUi());
        DebugLog.log("getVlinkInfo " + deviceName + " found: " + found);
        if (ctx != null) {
            ctx.setVlinkController(vlinkController);
        }
        if (!found) {
            return null;
        }
        CloudDeviceConnectionInfo connectionInfo = vlinkController.getCloudDeviceConnectionInfo();
        QCL_Server cloudLinkInfo = new QCL_Server();
        cloudLinkInfo.setInternalHttpPort(connectionInfo.getInternalPort());
        cloudLinkInfo.setInternalHttpsPort(connectionInfo.getInternalSslPort());
        cloudLinkInfo.setExternalHttpPort(connectionInfo.getExternalPort());
        cloudLinkInfo.setExternalHttpsPort(connectionInfo.getExternalSslPort());
        mServerCloudLinkInfo.put(server.getUniqueID(), cloudLinkInfo);
        return vlinkController;
    }

    /** The ports the cloud last reported for the server, or null when it was never found there. */
    public QCL_Server getServerCloudLinkInfo(QCL_Server server) {
        return server == null ? null : mServerCloudLinkInfo.get(server.getUniqueID());
    }
}
