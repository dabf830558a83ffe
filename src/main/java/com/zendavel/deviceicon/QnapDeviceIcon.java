package com.zendavel.deviceicon;

import android.app.Activity;

import com.zendavel.deviceicon.imp.IDeviceIcon;

/**
 * Stand-in for the device-icon service, which downloads NAS model pictures from the maker's
 * servers (a China site or the global one) and tells the pages when new ones arrived. Nothing
 * is downloaded here, so the icons never change and no page is told.
 */
public class QnapDeviceIcon {
    private static boolean sChina = false;

    public static void setChina(boolean china) {
        sChina = china;
    }

    public static void observeDataChange(Activity activity, IDeviceIcon.DataChangeCallback callback) {
    }

    /** The debug settings of the download; there are none. */
    public static Object getDebugConfig() {
        return null;
    }
}
