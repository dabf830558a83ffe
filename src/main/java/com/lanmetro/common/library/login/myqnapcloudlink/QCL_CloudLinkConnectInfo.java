package com.lanmetro.common.library.login.myqnapcloudlink;

/**
 * What the cloud-link tunnel answers when it is opened: the local port that reaches the NAS
 * (-1 when none was mapped) and the kind of connection it made.
 */
public class QCL_CloudLinkConnectInfo {
    private final int mMappedPort;
    private final int mConnectType;

    public QCL_CloudLinkConnectInfo(int mappedPort, int connectType) {
        mMappedPort = mappedPort;
        mConnectType = connectType;
    }

    public int getMappedPortInt() {
        return mMappedPort;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return mConnectType;
    }
}
