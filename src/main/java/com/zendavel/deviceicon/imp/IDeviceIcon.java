package com.zendavel.deviceicon.imp;

/**
 * The device-icon service, as the pages see it.
 */
public interface IDeviceIcon {

    /** Told when new NAS model pictures are in. */
    interface DataChangeCallback {
        void onDeviceIconDataChanged();
    }
}
