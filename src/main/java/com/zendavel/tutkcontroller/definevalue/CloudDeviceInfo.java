package com.zendavel.tutkcontroller.definevalue;

import org.json.JSONObject;

/**
 * One device of a cloud account's device list, as the cloud service describes it, and which list
 * it came from (0 mine, 1 shared to me, 4 an organization's).
 */
public class CloudDeviceInfo {
    private final JSONObject mDevice;
    private int mBelongType = 0;

    public CloudDeviceInfo(JSONObject device) {
        mDevice = device;
    }

    public void setBelongType(int belongType) {
        mBelongType = belongType;
    }
}
