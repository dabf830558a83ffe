package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS redirected a plain HTTP request to another address; the target is kept so the login can
 * retry there.
 */
public class QtsHttpForceSSLRedirectException extends QtsHttpException {
    private String mRedirectIPAddress = "";
    private String mRedirectPort = "";

    public String getRedirectIPAddress() {
        return mRedirectIPAddress;
    }

    public void setRedirectIPAddress(String redirectIPAddress) {
        mRedirectIPAddress = redirectIPAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String redirectPort) {
        mRedirectPort = redirectPort;
    }
}
