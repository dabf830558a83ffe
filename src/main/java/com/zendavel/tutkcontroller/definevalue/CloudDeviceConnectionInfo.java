package com.zendavel.tutkcontroller.definevalue;

import java.util.ArrayList;

/**
 * How the cloud service says a device can be reached: its LAN and WAN addresses, DDNS names and
 * ports, and whether it is reached through the P2P tunnel (then the vlink id is set). Ports are 0
 * when the cloud reported none.
 */
public class CloudDeviceConnectionInfo {
    private String mVlinkId = "";
    private String mClientPublicIp = "";
    private int mInternalPort = 0;
    private int mInternalSslPort = 0;
    private int mExternalPort = 0;
    private int mExternalSslPort = 0;
    private boolean mConnectByQUTK = false;
    private final ArrayList<String> mLanIpV4List = new ArrayList<>();
    private final ArrayList<String> mLanIpV6List = new ArrayList<>();
    private final ArrayList<String> mWanIpV4List = new ArrayList<>();
    private final ArrayList<String> mWanIpV6List = new ArrayList<>();
    private final ArrayList<String> mDdnsList = new ArrayList<>();

    public String getVlinkId() {
        return mVlinkId;
    }

    public void setVlinkId(String vlinkId) {
        mVlinkId = vlinkId;
    }

    public String getClientPublicIp() {
        return mClientPublicIp;
    }

    public void setClientPublicIp(String clientPublicIp) {
        mClientPublicIp = clientPublicIp;
    }

    public int getInternalPort() {
        return mInternalPort;
    }

    public void setInternalPort(int internalPort) {
        mInternalPort = internalPort;
    }

    public int getInternalSslPort() {
        return mInternalSslPort;
    }

    public void setInternalSslPort(int internalSslPort) {
        mInternalSslPort = internalSslPort;
    }

    public int getExternalPort() {
        return mExternalPort;
    }

    public void setExternalPort(int externalPort) {
        mExternalPort = externalPort;
    }

    public int getExternalSslPort() {
        return mExternalSslPort;
    }

    public void setExternalSslPort(int externalSslPort) {
        mExternalSslPort = externalSslPort;
    }

    public boolean isConnectByQUTK() {
        return mConnectByQUTK;
    }

    /** The same flag as isConnectByQUTK: the device is reached through the P2P tunnel. */
    public boolean isUseQUTK() {
        return mConnectByQUTK;
    }

    public void setConnectByQUTK(boolean connectByQUTK) {
        mConnectByQUTK = connectByQUTK;
    }

    public ArrayList<String> getLanIpV4List() {
        return mLanIpV4List;
    }

    public ArrayList<String> getLanIpV6List() {
        return mLanIpV6List;
    }

    public ArrayList<String> getWanIpV4List() {
        return mWanIpV4List;
    }

    public ArrayList<String> getWanIpV6List() {
        return mWanIpV6List;
    }

    public ArrayList<String> getDdnsList() {
        return mDdnsList;
    }
}
