package com.zendavel.qdk.qtshttp.photostation;

/**
 * What QtsHttpServer.openPhotoStation hands out; callers cast it to PhotoStation.
 */
public interface PhotoStationInterface {
    boolean isLogin();
}
