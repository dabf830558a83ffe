package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS accepted the user but the password has expired.
 */
public class QtsHttpPasswordExpiryException extends QtsHttpException {
}
