/*
 * Stand-in for the cloud-link relay library (a native peer-to-peer tunnel service run by the NAS
 * maker), which cannot be had here. It opens no tunnel: every session has no mapped port (-1), so
 * a login goes on with the NAS's own addresses, and the region and request settings it is given
 * have nothing to steer.
 */
package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkConnectInfo;

import java.util.HashMap;

public class CloudAPIController {
    private static final CloudAPIController sInstance = new CloudAPIController();

    public static CloudAPIController getInstance() {
        return sInstance;
    }

    public void SetSide(Context context) {
    }

    public void initSetting(Context context, HashMap<String, String> requestProperties) {
    }

    public QCL_CloudLinkConnectInfo getSession(Context context, String deviceId, String accessToken, int port, String serverUniqueId, boolean isCallByUI) {
        return new QCL_CloudLinkConnectInfo(-1, 0);
    }

    public void cancelSession(String deviceId, int port, String serverUniqueId) {
    }

    public boolean isQUTKPortValid(int port) {
        return false;
    }

    public int getMappedPort(String deviceId, int port) {
        return -1;
    }
}
