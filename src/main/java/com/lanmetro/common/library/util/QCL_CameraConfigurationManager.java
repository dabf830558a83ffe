package com.lanmetro.common.library.util;

import android.hardware.Camera;

public class QCL_CameraConfigurationManager {

    public static boolean checkBackFacingCameraExist() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean checkFrontFacingCameraExist() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }
}
