package com.zendavel.qdk.qtshttp.photostation;

/**
 * Versions of the photo service API the client speaks.
 */
public enum PhotoStationApiVersion {
    QTS_HTTP_PHOTO_STATION_API_V1
}
