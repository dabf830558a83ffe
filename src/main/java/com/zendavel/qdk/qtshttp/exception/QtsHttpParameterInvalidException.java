package com.zendavel.qdk.qtshttp.exception;

/**
 * A value handed to a client call is out of range or missing.
 */
public class QtsHttpParameterInvalidException extends QtsHttpException {
}
