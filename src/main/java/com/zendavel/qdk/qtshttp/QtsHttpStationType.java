package com.zendavel.qdk.qtshttp;

/**
 * The NAS services QtsHttpServer can log in to.
 */
public enum QtsHttpStationType {
    QTS_HTTP_STATION_TYPE_SYSTEM,
    QTS_HTTP_STATION_TYPE_PHOTO_STATION
}
