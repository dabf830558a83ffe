/*
 * Carries one candidate address for a login together with the result of probing it and what the
 * server reported about itself. The seven-argument constructor (as QCL_LoginUtil uses it) makes an
 * item with status -1, and setters then record the probe result, redirect target, cloud-link
 * details and CUID as the login proceeds. The copy constructor lets a caller take a snapshot and
 * change it without touching the original. Unlike the other data classes here, the setters store
 * null as given instead of turning it into an empty string, and nothing is synchronized.
 */
package com.lanmetro.common.library.datastruct;

/**
 * One address that a login tries: the address and port, how the address was found (connect IP
 * type: 0 host, 1 LAN, 2 external IP, 3 myQNAPcloud name, 4 to 6 cloud link, 7 DDNS), which port it
 * uses (port type: 1 internal, 2 external, 3 cloud link) and what the probe of it answered.
 */
public class QCL_IPInfoItem {
    private String mAddress = "";
    private String mHostName = "";
    private String mPort = "";
    private int mUrlStatus = -1;
    private int mConnectIPType = 0;
    /**
     * Port type 1 (internal) is the default for items made with the no-argument constructor.
     */
    private int mPorttype = 1;
    private boolean mOneTry = false;
    private boolean mUseUserInputPort = false;
    private int mMyQNAPcloudLinkConnectType = 0;
    private int mMyQNAPcloudLinkVersion = 0;
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private boolean mLoginDirect = false;
    private boolean mQNELogin = false;
    private boolean mSupportNewLogin = false;
    private int mCheckCuidStatus = 0;
    private String mCuid = "";
    private String mFirmware = "";

    /**
     * Keeps the field defaults: empty address, host name and port, status -1, connect IP type 0
     * (host) and port type 1.
     */
    public QCL_IPInfoItem() {
    }

    public QCL_IPInfoItem(String address, String port, int urlStatus, int connectIPType, int porttype,
                          boolean oneTry, boolean useUserInputPort) {
        // Stored as given, with no null check, so a null address or port stays null and getAddress
        // or getPort can then return null.
        mAddress = address;
        mPort = port;
        mUrlStatus = urlStatus;
        mConnectIPType = connectIPType;
        mPorttype = porttype;
        mOneTry = oneTry;
        mUseUserInputPort = useUserInputPort;
    }

    /**
     * Copies every field one by one; all are Strings or primitives, so the copy shares nothing
     * that can be changed through the source. A field added to the class must be added here too,
     * or copies will quietly carry its default instead.
     */
    public QCL_IPInfoItem(QCL_IPInfoItem item) {
        mAddress = item.mAddress;
        mHostName = item.mHostName;
        mPort = item.mPort;
        mUrlStatus = item.mUrlStatus;
        mConnectIPType = item.mConnectIPType;
        mPorttype = item.mPorttype;
        mOneTry = item.mOneTry;
        mUseUserInputPort = item.mUseUserInputPort;
        mMyQNAPcloudLinkConnectType = item.mMyQNAPcloudLinkConnectType;
        mMyQNAPcloudLinkVersion = item.mMyQNAPcloudLinkVersion;
        mRedirectIpAddress = item.mRedirectIpAddress;
        mRedirectPort = item.mRedirectPort;
        mLoginDirect = item.mLoginDirect;
        mQNELogin = item.mQNELogin;
        mSupportNewLogin = item.mSupportNewLogin;
        mCheckCuidStatus = item.mCheckCuidStatus;
        mCuid = item.mCuid;
        mFirmware = item.mFirmware;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    /** The host name the user gave for the server this address belongs to. */
    public String getHostName() {
        return mHostName;
    }

    /**
     * Package-private, so only classes in this package, such as QCL_LoginUtil, can set the host
     * name.
     */
    void setHostName(String hostName) {
        mHostName = hostName;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    /** -1 until the address is probed, then the result code of the probe. */
    public int getUrlStatus() {
        return mUrlStatus;
    }

    public void setUrlStatus(int urlStatus) {
        // Overwrites the status with no check; setting it back to -1 makes the item look unprobed
        // again.
        mUrlStatus = urlStatus;
    }

    public int getConnectIPType() {
        return mConnectIPType;
    }

    public int getPorttype() {
        return mPorttype;
    }

    public void setPorttype(int porttype) {
        mPorttype = porttype;
    }

    public boolean getOneTry() {
        return mOneTry;
    }

    public boolean isUseUserInputPort() {
        return mUseUserInputPort;
    }

    /** Connect IP types 4, 5 and 6 go through a cloud-link tunnel. */
    public boolean isConnectByCloudLink() {
        // Any other type gives false, including the default 0 and 7 (DDNS); for example an item
        // built with connect IP type 5 gives true.
        return mConnectIPType == 4 || mConnectIPType == 5 || mConnectIPType == 6;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return mMyQNAPcloudLinkConnectType;
    }

    public void setMyQNAPcloudLinkConnectType(int type) {
        mMyQNAPcloudLinkConnectType = type;
    }

    public int getMyQNAPcloudLinkVersion() {
        return mMyQNAPcloudLinkVersion;
    }

    public void setMyQNAPcloudLinkVersion(int version) {
        mMyQNAPcloudLinkVersion = version;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        // The redirect address and port are stored separately from mAddress and mPort, so
        // recording a redirect leaves the original address as it was.
        mRedirectIpAddress = redirectIpAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String redirectPort) {
        mRedirectPort = redirectPort;
    }

    public boolean isLoginDirect() {
        return mLoginDirect;
    }

    public void setLoginDirect(boolean loginDirect) {
        mLoginDirect = loginDirect;
    }

    public boolean isQNELogin() {
        return mQNELogin;
    }

    public void setQNELogin(boolean qneLogin) {
        mQNELogin = qneLogin;
    }

    public boolean isSupportNewLogin() {
        return mSupportNewLogin;
    }

    public void setCheckCuidStatus(int checkCuidStatus) {
        mCheckCuidStatus = checkCuidStatus;
    }

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }
}
