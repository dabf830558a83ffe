package com.lanmetro.common.library.datastruct;

import java.util.HashMap;

/**
 * One login to a NAS: the address and port that answered, the session ids it gave, what it told
 * about the user and the NAS, and the server entry it belongs to. The scheme is kept as
 * "http://" or "https://" and the port as ":port", so that a URL is getSSL() + getServerHost() +
 * getPort() + path.
 */
public class QCL_Session {
    private String mServerName = "";
    private String mServerHost = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mAdmin = false;
    private String mSid = "";
    /**
     * 0 means no port is known, and getPort() then returns "" so the URL falls back to the
     * scheme's default port.
     */
    private int mPortInt = 0;
    private String mSSL = "http://";
    private String mFirmwareVersion = "";
    private String mDeviceIP = "";
    private String mWritable = "";
    /**
     * Only field without a non-null default; callers of getServer() must allow for null.
     */
    private QCL_Server mServer = null;
    private String mDefaultUploadPath = "";
    private int mLoginMethod = 0;
    private int mConnectiveType = 0;
    private int mMyQNAPcloudLinkConnectType = 0;
    private int mMyQNAPcloudLinkVersion = 0;
    private String mNASAppVersion = "";
    private String mOauth_accessToken = "";
    private String mOauth_refreshToken = "";
    private String mOauth_tokenType = "";
    private String mPhotoShares = "";
    private String mQsyncSid = "";
    private String mServerUserID = "";
    private String mSystemSid = "";
    private long mVerifiedPeriod = 0;
    private String mVlinkId = "";
    private String mXForwardIp = "";
    /**
     * Free-form values keyed by string; it is final so the copy constructor can fill it in place,
     * and every access goes through this session's monitor.
     */
    private final HashMap<String, Object> mExtraInfo = new HashMap<>();

    public QCL_Session() {
    }

    /**
     * Field-by-field copy of another session; strings are shared, since they are immutable.
     */
    public QCL_Session(QCL_Session session) {
        mServerName = session.mServerName;
        mServerHost = session.mServerHost;
        mUsername = session.mUsername;
        mPassword = session.mPassword;
        mAdmin = session.mAdmin;
        mSid = session.mSid;
        mPortInt = session.mPortInt;
        mSSL = session.mSSL;
        mFirmwareVersion = session.mFirmwareVersion;
        mDeviceIP = session.mDeviceIP;
        mWritable = session.mWritable;
        // The copy gets its own QCL_Server instance built from the source's, so replacing or
        // changing the copy's server object does not reach the source through a shared reference.
        mServer = (session.mServer != null) ? new QCL_Server(session.mServer) : null;
        mDefaultUploadPath = session.mDefaultUploadPath;
        mLoginMethod = session.mLoginMethod;
        mConnectiveType = session.mConnectiveType;
        mMyQNAPcloudLinkConnectType = session.mMyQNAPcloudLinkConnectType;
        mMyQNAPcloudLinkVersion = session.mMyQNAPcloudLinkVersion;
        mNASAppVersion = session.mNASAppVersion;
        mOauth_accessToken = session.mOauth_accessToken;
        mOauth_refreshToken = session.mOauth_refreshToken;
        mOauth_tokenType = session.mOauth_tokenType;
        mPhotoShares = session.mPhotoShares;
        mQsyncSid = session.mQsyncSid;
        mServerUserID = session.mServerUserID;
        mSystemSid = session.mSystemSid;
        mVerifiedPeriod = session.mVerifiedPeriod;
        mVlinkId = session.mVlinkId;
        mXForwardIp = session.mXForwardIp;
        // Locks the source because its getExtraInfo/setExtraInfo lock on it too; iterating its
        // HashMap while another thread puts into it could otherwise throw
        // ConcurrentModificationException or copy a partial map.
        synchronized (session) {
            mExtraInfo.putAll(session.mExtraInfo);
        }
    }

    /**
     * A new login. ssl is the server's flag, "1" for HTTPS and "0" for HTTP, or the scheme itself;
     * port is the port number that answered.
     */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean isAdmin,
                       String sid, String port, String ssl, String firmwareVersion, String deviceIP, String writable) {
        setServerName(serverName);
        setServerHost(serverHost);
        mUsername = (username != null) ? username : "";
        mPassword = (password != null) ? password : "";
        mAdmin = isAdmin;
        setSid(sid);
        try {
            // Accepts both "8080" and ":8080" and stores 8080; a null port (NullPointerException
            // from startsWith) or text such as "abc" (NumberFormatException) lands in the catch
            // and leaves 0.
            mPortInt = Integer.parseInt(port.startsWith(":") ? port.substring(1) : port);
        } catch (Exception e) {
            mPortInt = 0;
        }
        if ("1".equals(ssl)) {
            mSSL = "https://";
        } else if ("0".equals(ssl) || ssl == null) {
            mSSL = "http://";
        } else {
            mSSL = ssl;
        }
        setFirmwareVersion(firmwareVersion);
        setDeviceIP(deviceIP);
        mWritable = (writable != null) ? writable : "";
    }

    /** ":port" as a URL needs it after the host, or "" when no port is known. */
    public String getPort() {
        // With mPortInt 443 this returns ":443"; with 0 or a negative value set through setPortInt
        // it returns "".
        return (mPortInt > 0) ? ":" + mPortInt : "";
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value, since HashMap
     * allows null values.
     */
    public synchronized Object getExtraInfo(String key) {
        return mExtraInfo.get(key);
    }

    /**
     * Replaces any earlier value under the same key; a null key or value is accepted by HashMap.
     */
    public synchronized void setExtraInfo(String key, Object info) {
        mExtraInfo.put(key, info);
    }

    public String getServerName() {
        return mServerName;
    }

    /**
     * Null becomes "" here, as in every String setter of this class, which keeps the no-null rule
     * for the getters.
     */
    public void setServerName(String serverName) {
        mServerName = (serverName != null) ? serverName : "";
    }

    public String getServerHost() {
        return mServerHost;
    }

    public void setServerHost(String serverHost) {
        mServerHost = (serverHost != null) ? serverHost : "";
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isAdmin() {
        return mAdmin;
    }

    public String getSid() {
        return mSid;
    }

    public void setSid(String sid) {
        mSid = (sid != null) ? sid : "";
    }

    public int getPortInt() {
        return mPortInt;
    }

    /**
     * No range check: any int is stored, and only values above 0 show up in getPort().
     */
    public void setPortInt(int portInt) {
        mPortInt = portInt;
    }

    public String getSSL() {
        return mSSL;
    }

    public void setSSL(String ssl) {
        mSSL = (ssl != null) ? ssl : "";
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = (firmwareVersion != null) ? firmwareVersion : "";
    }

    public String getDeviceIP() {
        return mDeviceIP;
    }

    public void setDeviceIP(String deviceIP) {
        mDeviceIP = (deviceIP != null) ? deviceIP : "";
    }

    public String getWritable() {
        return mWritable;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    /**
     * Accepts null, which clears the link to the server entry.
     */
    public void setServer(QCL_Server server) {
        mServer = server;
    }

    public String getDefaultUploadPath() {
        return mDefaultUploadPath;
    }

    public void setDefaultUploadPath(String defaultUploadPath) {
        mDefaultUploadPath = (defaultUploadPath != null) ? defaultUploadPath : "";
    }

    public int getLoginMethod() {
        return mLoginMethod;
    }

    public void setLoginMethod(int loginMethod) {
        mLoginMethod = loginMethod;
    }

    public void setConnectiveType(int connectiveType) {
        mConnectiveType = connectiveType;
    }

    public int getMyQNAPcloudLinkConnectType() {
        return mMyQNAPcloudLinkConnectType;
    }

    public void setMyQNAPcloudLinkConnectType(int myQNAPcloudLinkConnectType) {
        mMyQNAPcloudLinkConnectType = myQNAPcloudLinkConnectType;
    }

    public int getMyQNAPcloudLinkVersion() {
        return mMyQNAPcloudLinkVersion;
    }

    public void setMyQNAPcloudLinkVersion(int myQNAPcloudLinkVersion) {
        mMyQNAPcloudLinkVersion = myQNAPcloudLinkVersion;
    }

    public String getNASAppVersion() {
        return mNASAppVersion;
    }

    public void setNASAppVersion(String nasAppVersion) {
        mNASAppVersion = (nasAppVersion != null) ? nasAppVersion : "";
    }

    public String getOauth_accessToken() {
        return mOauth_accessToken;
    }

    public void setOauth_accessToken(String oauth_accessToken) {
        mOauth_accessToken = (oauth_accessToken != null) ? oauth_accessToken : "";
    }

    public String getOauth_refreshToken() {
        return mOauth_refreshToken;
    }

    public void setOauth_refreshToken(String oauth_refreshToken) {
        mOauth_refreshToken = (oauth_refreshToken != null) ? oauth_refreshToken : "";
    }

    public String getOauth_tokenType() {
        return mOauth_tokenType;
    }

    public void setOauth_tokenType(String oauth_tokenType) {
        mOauth_tokenType = (oauth_tokenType != null) ? oauth_tokenType : "";
    }

    public String getPhotoShares() {
        return mPhotoShares;
    }

    public void setPhotoShares(String photoShares) {
        mPhotoShares = (photoShares != null) ? photoShares : "";
    }

    public String getQsyncSid() {
        return mQsyncSid;
    }

    public String getServerUserID() {
        return mServerUserID;
    }

    public void setServerUserID(String serverUserID) {
        mServerUserID = (serverUserID != null) ? serverUserID : "";
    }

    public String getSystemSid() {
        return mSystemSid;
    }

    public void setSystemSid(String systemSid) {
        mSystemSid = (systemSid != null) ? systemSid : "";
    }

    public long getVerifiedPeriod() {
        return mVerifiedPeriod;
    }

    /**
     * Stored as given, with no check on sign or unit.
     */
    public void setVerifiedPeriod(long verifiedPeriod) {
        mVerifiedPeriod = verifiedPeriod;
    }

    public void setVlinkId(String vlinkId) {
        mVlinkId = (vlinkId != null) ? vlinkId : "";
    }

    public String getXForwardIp() {
        return mXForwardIp;
    }

    /**
     * Null becomes "", like the other String setters.
     */
    public void setXForwardIp(String xForwardIp) {
        mXForwardIp = (xForwardIp != null) ? xForwardIp : "";
    }
}
