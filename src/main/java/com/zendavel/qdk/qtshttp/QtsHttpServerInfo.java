package com.zendavel.qdk.qtshttp;

/**
 * Where and as whom to log in: host, account, scheme and the certificate settings of one server
 * entry. Every client built by QtsHttpServer copies what it needs from here.
 */
public class QtsHttpServerInfo {
    private String mHostName;
    private String mUserName;
    private String mPassword;
    private boolean mSecureMode;
    /**
     * The server entry's name, used as the certificate's common name.
     */
    private String mComputerName;
    private String mServerID;
    private boolean mKeepCertificate;
    private boolean mTVRemote;
    private boolean mRemember = false;
    private String mQtoken = "";

    public QtsHttpServerInfo(String hostName, String userName, String password, boolean secureMode, String computerName,
                             String serverID, boolean keepCertificate, boolean tvRemote) {
        mHostName = hostName;
        mUserName = userName;
        mPassword = password;
        mSecureMode = secureMode;
        mComputerName = computerName;
        mServerID = serverID;
        mKeepCertificate = keepCertificate;
        mTVRemote = tvRemote;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getComputerName() {
        return mComputerName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSecureMode() {
        return mSecureMode;
    }

    public String getServerID() {
        return mServerID;
    }

    public boolean shouldKeepCertificate() {
        return mKeepCertificate;
    }

    public boolean isTVRemote() {
        return mTVRemote;
    }

    public boolean isRemember() {
        return mRemember;
    }

    public void setRemember(boolean remember) {
        mRemember = remember;
    }

    public String getQtoken() {
        return mQtoken;
    }

    public void setQtoken(String qtoken) {
        mQtoken = qtoken != null ? qtoken : "";
    }
}
