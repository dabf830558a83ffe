package com.lanmetro.common.library.ping;

import android.content.Context;

import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for the network diagnostics run after the cloud link found no tunnel for a NAS: it
 * reaches no outside service, and the phone's connection and addresses go to the app's log.
 */
public class QCL_MobilePingHelper {
    public static void doPing(Context context) {
        DebugLog.log("ping: network type " + QCL_NetworkCheck.getConnectiveType(context)
                + ", IPv4 " + QCL_NetworkCheck.getIPAddress(true) + ", IPv6 " + QCL_NetworkCheck.getIPAddress(false));
    }
}
