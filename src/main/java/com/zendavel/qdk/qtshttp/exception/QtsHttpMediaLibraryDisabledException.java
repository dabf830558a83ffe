package com.zendavel.qdk.qtshttp.exception;

/**
 * The photo service answered that the media library of the NAS is disabled.
 */
public class QtsHttpMediaLibraryDisabledException extends QtsHttpException {
}
