package com.zendavel.qdk.qtshttp;

/**
 * What the second login step sends: the answer to the security question or the one-time code.
 */
public enum QtsHttpVerifyType {
    QTS_HTTP_VERIFY_TYPE_ANSWER,
    QTS_HTTP_VERIFY_TYPE_CODE
}
