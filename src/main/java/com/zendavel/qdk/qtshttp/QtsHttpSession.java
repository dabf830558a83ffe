/*
 * Holds the state as plain mutable fields, each with a getter. Every field starts non-null except
 * the context: strings start empty and ports at 0. The token and session id setters turn null into
 * an empty string, so readers of those values need no null check. The address, account, port and
 * timeout setters store what they get unchecked, null included.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

/**
 * Connection state of one client: address, ports, account, timeouts and the session ids the NAS
 * handed out. QtsHttpConnection builds its requests from it.
 */
public class QtsHttpSession {
    private String mHostName = "";
    private String mUserName = "";
    private String mPassword = "";
    private boolean mSecureConnection = false;
    /**
     * Both ports stay 0 until a setter gives them a value.
     */
    private int mPortNum = 0;
    private int mSSLPortNum = 0;
    private String mAgentName = "";
    /**
     * Starts at the connection class's default, so a session that never sets a timeout still has
     * one.
     */
    private int mTimeOutMilliseconds = QtsHttpConnection.TIMEOUT;
    /**
     * Null until setContext is called.
     */
    private Context mContext = null;
    private String mServerID = "";
    private boolean mKeepCertificate = false;
    /**
     * The four fields from here down are never null: they start empty and their setters map null
     * to empty.
     */
    private String mQtoken = "";
    private String mSID = "";
    private String mSystemSid = "";
    /**
     * No setter exists for this one, so it stays empty.
     */
    private String mOauthSid = "";
    private String mXForwardIp = "";

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        // Stored as given, null included, unlike the id setters below.
        mHostName = hostName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        mSecureConnection = secureConnection;
    }

    public int getPortNum() {
        return mPortNum;
    }

    public void setPortNum(int portNum) {
        mPortNum = portNum;
    }

    public int getSSLPortNum() {
        return mSSLPortNum;
    }

    public void setSSLPortNum(int sslPortNum) {
        mSSLPortNum = sslPortNum;
    }

    public String getAgentName() {
        return mAgentName;
    }

    public void setAgentName(String agentName) {
        mAgentName = agentName;
    }

    public int getTimeOutMilliseconds() {
        return mTimeOutMilliseconds;
    }

    public void setTimeOutMilliseconds(int timeOutMilliseconds) {
        mTimeOutMilliseconds = timeOutMilliseconds;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public String getServerID() {
        return mServerID;
    }

    public void setServerID(String serverID) {
        mServerID = serverID;
    }

    public boolean isKeepCertificate() {
        return mKeepCertificate;
    }

    public void setIsKeepCertificate(boolean keepCertificate) {
        mKeepCertificate = keepCertificate;
    }

    public String getQtoken() {
        return mQtoken;
    }

    public void setQtoken(String qtoken) {
        mQtoken = qtoken != null ? qtoken : "";
    }

    public String getSID() {
        return mSID;
    }

    public void setSID(String sid) {
        mSID = sid != null ? sid : "";
    }

    public String getSystemSid() {
        return mSystemSid;
    }

    public void setSystemSid(String systemSid) {
        mSystemSid = systemSid != null ? systemSid : "";
    }

    public String getOauthSid() {
        return mOauthSid;
    }

    public String getXForwardIp() {
        return mXForwardIp;
    }

    public void setXForwardIp(String xForwardIp) {
        mXForwardIp = xForwardIp != null ? xForwardIp : "";
    }
}
