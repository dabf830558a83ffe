package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's network state. Connective types: 0 unknown (no context seen yet), 1 no connection,
 * 2 Wi-Fi or Ethernet (the LAN), 3 any other connection, such as mobile data.
 */
public class QCL_NetworkCheck {
    private static Context sContext = null;

    public static boolean networkIsAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return networkIsAvailable(context);
    }

    /** Whether the last context given to this class sees a connection. */
    public static boolean isAvailable() {
        return getConnectiveType() > 1;
    }

    public static boolean isWifiConnected() {
        return getConnectiveType() == 2;
    }

    /** Connected through something other than Wi-Fi or Ethernet, such as mobile data. */
    public static boolean is3GConnected() {
        return getConnectiveType() == 3;
    }

    /** The type of the last context given to this class, or 0 before any. */
    public static int getConnectiveType() {
        return sContext == null ? 0 : getConnectiveType(sContext);
    }

    public static int getConnectiveType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return 1;
        }
        int type = info.getType();
        return (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) ? 2 : 3;
    }

    /** The phone's first non-loopback address of the family asked for, or "". */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** True when ip lies in the subnet of one of the phone's current addresses. */
    public static boolean sameDomain(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try {
            byte[] target = InetAddress.getByName(ip).getAddress();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    byte[] own = interfaceAddress.getAddress().getAddress();
                    if (own.length == target.length && samePrefix(own, target, interfaceAddress.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean samePrefix(byte[] a, byte[] b, int prefixLength) {
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
