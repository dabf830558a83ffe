package com.lanmetro.common.library.login;

/**
 * Which cloud account (qid; empty for the app's public access) asks about which device: its cloud
 * device name and the unique id of the saved server it belongs to.
 */
public class QCL_CloudInfo {
    private final String mDeviceName;
    private final String mQid;
    private final String mServerUniqueID;

    public QCL_CloudInfo(String deviceName, String qid, String serverUniqueID) {
        mDeviceName = deviceName == null ? "" : deviceName;
        mQid = qid == null ? "" : qid;
        mServerUniqueID = serverUniqueID == null ? "" : serverUniqueID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getQid() {
        return mQid;
    }

    public String getServerUniqueID() {
        return mServerUniqueID;
    }
}
