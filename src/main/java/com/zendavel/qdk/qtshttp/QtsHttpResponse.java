package com.zendavel.qdk.qtshttp;

import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;

/**
 * Result of one request: the code QtsHttpConnection gives (0 or the HTTP status when the body was
 * read, else its own failure codes such as 84 timeout or 96 I/O), the body and its content type.
 */
public class QtsHttpResponse {
    private int mResponseCode;
    private String mContent;
    private String mContentType;

    public QtsHttpResponse(int responseCode, String content) {
        this(responseCode, content, "");
    }

    public QtsHttpResponse(int responseCode, String content, String contentType) {
        mResponseCode = responseCode;
        mContent = content != null ? content : "";
        mContentType = contentType != null ? contentType : "";
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Throws unless the body was read (code 0, or HTTP 200 from the POST helpers): 112 is a plain
     * HTTP request redirected to "ip:port", 101 an unreachable server, 102 a refused certificate,
     * anything else (timeout, I/O error, cancel, HTTP error) a general failure.
     */
    public void checkTransport() throws QtsHttpException {
        switch (mResponseCode) {
            case 0:
            case 200:
                return;
            case 112:
                QtsHttpForceSSLRedirectException redirect = new QtsHttpForceSSLRedirectException();
                String[] address = mContent.split(":");
                if (address.length == 2) {
                    redirect.setRedirectIPAddress(address[0]);
                    redirect.setRedirectPort(address[1]);
                }
                throw redirect;
            case 101:
                throw new QtsHttpServerNotExistException();
            case 102:
                throw new QtsHttpSSLCertificateException();
            default:
                throw new QtsHttpException("response code " + mResponseCode + ": " + mContent);
        }
    }
}
