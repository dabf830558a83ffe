package com.lanmetro.common.library.login;

/**
 * Which cloud account (QID) a cloud call is made for, and for which saved server and cloud device
 * name when it concerns one; unknown parts are "".
 */
public class QCL_CloudInfo {
    private final String mServerUniqueID;
    private final String mQid;
    private final String mDeviceName;

    public QCL_CloudInfo(String serverUniqueID, String qid, String deviceName) {
        mServerUniqueID = serverUniqueID;
        mQid = qid;
        mDeviceName = deviceName;
    }

    public String getServerUniqueID() {
        return mServerUniqueID;
    }

    public String getQid() {
        return mQid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
