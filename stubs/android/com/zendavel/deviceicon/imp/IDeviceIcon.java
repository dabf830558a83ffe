package com.zendavel.deviceicon.imp;

/** Stand-in for the device-icon service's interface: the observer of its icon data. */
public interface IDeviceIcon {
    interface DataChangeCallback {
        void onDeviceIconDataChanged();
    }
}
