package com.zendavel.tutkcontroller;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.myqnapcloudlink.QCL_CloudLinkConnectInfo;

/**
 * Stand-in for the P2P tunnel library (TUTK), a native library that is not available here. It
 * opens no tunnel: every request answers with no mapped port, so the login uses the NAS's direct
 * addresses.
 */
public class TutkTunnelWrapper {
    private static TutkTunnelWrapper sInstance = null;

    public static synchronized TutkTunnelWrapper acquireSingletonObject() {
        if (sInstance == null) {
            sInstance = new TutkTunnelWrapper();
        }
        return sInstance;
    }

    public static synchronized void releaseSingletonObject() {
    }

    public void reconnect(String vlinkId, boolean isCallByUI) {
    }

    /** No tunnel to the NAS: the answer maps no local port. */
    public QCL_CloudLinkConnectInfo add(String vlinkId, int port, QCL_Server server, Context context, boolean isCallByUI) {
        return new QCL_CloudLinkConnectInfo(-1, 0);
    }
}
