package com.zendavel.qdk.qtshttp.exception;

/**
 * A station was opened before a successful login.
 */
public class QtsHttpNotAuthorizedException extends QtsHttpException {
}
