package com.lanmetro.common.library.boxremoteserver;

import android.os.Build;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * The vendor's TAS boxes: a NAS and an Android device in one. An app running on such a box
 * reaches the NAS under the host alias QCL_Server.QTS_HOST, which is the box itself.
 */
public class QCL_BoxServerUtil {
    public static final String TAS_DEVICE = "TAS";
    public static final String TAS_DEFAULT_MODULENAME = "TAS";
    public static final String QTS_HOSTIP = "127.0.0.1";
    public static final int TAS_THUMBNAIL_SIZE_100 = 100;
    public static final int TAS_THUMBNAIL_SIZE_400 = 400;

    /** This app runs on a TAS box. */
    public static boolean isTASDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith(TAS_DEVICE);
    }

    /** The box's own host alias becomes its loopback address; other hosts stay as they are. */
    public static String transferHostNameToIP(String hostName) {
        return QCL_Server.QTS_HOST.equalsIgnoreCase(hostName) ? QTS_HOSTIP : hostName;
    }

    /**
     * On a TAS box the NAS's shares are local folders under /share, so a photo is read from its
     * file instead of being fetched; the image loader scales it to the thumbnail size.
     */
    public static String getTasThumbnailLocalTransferPath(QCL_Server server, String prefix, String realPath, String fileName, int size) {
        StringBuilder path = new StringBuilder("/share");
        for (String part : new String[]{prefix, realPath, fileName}) {
            if (part != null && !part.isEmpty()) {
                path.append(part.startsWith("/") ? "" : "/").append(part);
            }
        }
        return path.toString().replaceAll("/+", "/");
    }
}
