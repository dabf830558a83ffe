package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * What probing one address of a NAS found: its firmware, CUID and whether it matches the stored
 * one (1 same, 2 not checked), a redirect, and the login kind it supports.
 */
public class QBW_QuickLoginInfo {
    private String mNasFirmware = "";
    private String mCuid = "";
    private int mCheckCuidStatus = 0;
    private String mServerHostName = "";
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private boolean mQNE = false;
    private boolean mSupportNewLogin = false;

    public String getNasFirmware() {
        return mNasFirmware;
    }

    public void setNasFirmware(String nasFirmware) {
        mNasFirmware = nasFirmware;
    }

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid;
    }

    public int getCheckCuidStatus() {
        return mCheckCuidStatus;
    }

    public void setCheckCuidStatus(int checkCuidStatus) {
        mCheckCuidStatus = checkCuidStatus;
    }

    public void setServerHostName(String serverHostName) {
        mServerHostName = serverHostName;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        mRedirectIpAddress = redirectIpAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String redirectPort) {
        mRedirectPort = redirectPort;
    }

    public boolean isQNE() {
        return mQNE;
    }

    public void setQNE(boolean qne) {
        mQNE = qne;
    }

    public boolean isSupportNewLogin() {
        return mSupportNewLogin;
    }

    public void setSupportNewLogin(boolean supportNewLogin) {
        mSupportNewLogin = supportNewLogin;
    }
}
