package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkConnectInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;

/**
 * Stand-in for the cloud-link P2P tunnel service (QUTK), an outside service with a native library
 * that is not available here. It opens no tunnel: no relay is available, no port is mapped, and
 * the login uses the NAS's direct addresses.
 */
public class CloudAPIController {
    private static final CloudAPIController sInstance = new CloudAPIController();

    public static CloudAPIController getInstance() {
        return sInstance;
    }

    /** Takes the app's request headers for the cloud service; nothing is sent with them here. */
    public void initSetting(Context context, HashMap<String, String> requestProperties) {
    }

    /** Picks the service side (China or global) from the region; there is no service to switch. */
    public void SetSide(Context context) {
        DebugLog.log("CloudAPIController stand-in: no relay service");
    }

    /** No relay is available, so no tunnel session and no local port. */
    public QCL_CloudLinkConnectInfo getSession(Context context, String deviceId, String accessToken, int port, String serverUniqueId, boolean isCallByUI) {
        return null;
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
