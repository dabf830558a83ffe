package com.zendavel.deviceicon;

import android.app.Activity;

import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.deviceicon.imp.IconData;

import java.util.HashMap;

/**
 * Stand-in for the device-icon service, which downloads the pictures of NAS models from the
 * maker's servers into a local database. That service is outside this project: this stand-in keeps
 * the region setting and the change observers the app registers, holds no icon data unless some is
 * put in, and tells the observers when it is.
 */
public class QnapDeviceIcon {
    private static boolean china = false;
    private static final HashMap<String, IconData> icons = new HashMap<>();
    private static final HashMap<Activity, IDeviceIcon.DataChangeCallback> observers = new HashMap<>();

    public static void setChina(boolean inChina) {
        china = inChina;
    }

    public static boolean isChina() {
        return china;
    }

    /** The service's debug settings; the stand-in has none. */
    public static Object getDebugConfig() {
        return null;
    }

    public static void observeDataChange(Activity activity, IDeviceIcon.DataChangeCallback callback) {
        synchronized (observers) {
            observers.put(activity, callback);
        }
    }

    /** The icon of a model, or null when the service holds none. */
    public static IconData getIconData(String modelName) {
        synchronized (icons) {
            return icons.get(modelName);
        }
    }

    public static void putIconData(String modelName, IconData data) {
        synchronized (icons) {
            icons.put(modelName, data);
        }
        synchronized (observers) {
            for (IDeviceIcon.DataChangeCallback callback : observers.values()) {
                callback.onDeviceIconDataChanged();
            }
        }
    }
}
