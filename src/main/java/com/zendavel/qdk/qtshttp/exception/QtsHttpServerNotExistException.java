package com.zendavel.qdk.qtshttp.exception;

/**
 * The host did not answer or could not be resolved.
 */
public class QtsHttpServerNotExistException extends QtsHttpException {
}
