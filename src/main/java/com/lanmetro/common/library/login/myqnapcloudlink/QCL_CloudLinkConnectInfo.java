package com.lanmetro.common.library.login.myqnapcloudlink;

/**
 * A tunnel to a NAS through the cloud link: the local port that reaches the NAS (-1 when no
 * tunnel was opened) and the kind of connection the link made.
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
