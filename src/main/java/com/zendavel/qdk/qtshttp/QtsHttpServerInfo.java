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
    private String mServerID;
    private boolean mKeepCertificate;
    private boolean mRemember = false;
    private String mQtoken = "";

    /**
     * computerName (the server entry's name) and tvRemote (the NAS is a TV box) describe the
     * entry; the clients here address the NAS by host alone and treat a TV box like any NAS.
     */
    public QtsHttpServerInfo(String hostName, String userName, String password, boolean secureMode, String computerName,
                             String serverID, boolean keepCertificate, boolean tvRemote) {
        mHostName = hostName;
        mUserName = userName;
        mPassword = password;
        mSecureMode = secureMode;
        mServerID = serverID;
        mKeepCertificate = keepCertificate;
    }

    public String getHostName() {
        return mHostName;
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
