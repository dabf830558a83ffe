package com.lanmetro.common.library.datastruct.multizone;

/** A device that media can be played on: its id, its name and what kind of device it is. */
public class QCL_BaseMultizoneInfo {
    private String mBaseDeviceID = "";
    private String mBaseDeviceName = "";
    private String mBaseDeviceType = "";

    public String getBaseDeviceID() {
        return mBaseDeviceID;
    }

    public void setBaseDeviceID(String baseDeviceID) {
        mBaseDeviceID = baseDeviceID;
    }

    public String getBaseDeviceName() {
        return mBaseDeviceName;
    }

    public void setBaseDeviceName(String baseDeviceName) {
        mBaseDeviceName = (baseDeviceName != null) ? baseDeviceName : "";
    }

    public String getBaseDeviceType() {
        return mBaseDeviceType;
    }

    public void setBaseDeviceType(String baseDeviceType) {
        mBaseDeviceType = baseDeviceType;
    }
}
