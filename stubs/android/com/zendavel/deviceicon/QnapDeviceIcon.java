package com.zendavel.deviceicon;

import android.app.Activity;

import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.deviceicon.imp.IconData;

/**
 * Stand-in for the device-icon service, which downloads the pictures of NAS models from the
 * maker's servers into a local database. That service is outside this project: this stand-in
 * downloads nothing, so it holds no icon for any model, and the region and the change observers
 * that the app hands it have nothing to steer or to hear.
 */
public class QnapDeviceIcon {

    public static void setChina(boolean inChina) {
    }

    /** The service's debug settings; the stand-in has none. */
    public static Object getDebugConfig() {
        return null;
    }

    public static void observeDataChange(Activity activity, IDeviceIcon.DataChangeCallback callback) {
    }

    /** The icon of a model: the stand-in holds none. */
    public static IconData getIconData(String modelName) {
        return null;
    }
}
