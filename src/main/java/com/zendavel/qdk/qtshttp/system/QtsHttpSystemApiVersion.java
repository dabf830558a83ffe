package com.zendavel.qdk.qtshttp.system;

/**
 * Versions of the system CGI API the client speaks.
 */
public enum QtsHttpSystemApiVersion {
    QTS_HTTP_SYSTEM_API_V1
}
