package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS refused the user name, password, token or session id.
 */
public class QtsHttpAuthorizationFailedException extends QtsHttpException {
}
