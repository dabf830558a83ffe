package com.lanmetro.base.wrapper.utility;

import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

/**
 * Network facts the login and the screens ask about.
 */
public class QBW_NetworkUtil {

    /** This device's address, IPv4 or IPv6. */
    public static String getIPAddress(boolean useIPv4) {
        return QCL_NetworkCheck.getIPAddress(useIPv4);
    }

    /** A server reached without a network, the NAS this app runs on, needs no network check. */
    public static boolean needCheckNetwork(QCL_Server server) {
        return !(QCL_BoxServerUtil.isTASDevice() && server != null && QCL_BoxServerUtil.QTS_HOSTIP.equals(server.getHost()));
    }
}
