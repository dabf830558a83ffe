package com.zendavel.qdk.qtshttp.exception;

/**
 * The user has no right to use the photo service.
 */
public class QtsHttpPermissionDeniedException extends QtsHttpException {
}
