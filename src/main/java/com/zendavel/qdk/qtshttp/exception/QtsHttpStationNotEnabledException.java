package com.zendavel.qdk.qtshttp.exception;

/**
 * The photo service is not enabled or not installed on the NAS.
 */
public class QtsHttpStationNotEnabledException extends QtsHttpException {
}
