package com.lanmetro.camera2lib.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras of the device in the order the camera service lists them, each with its lens facing
 * (0 front, 1 back, 2 external).
 */
public class CameraList {
    private final List<String> mIds = new ArrayList<>();
    private final List<Integer> mFacings = new ArrayList<>();

    public void addCamera(String cameraId, Integer lensFacing) {
        mIds.add(cameraId);
        mFacings.add(lensFacing);
    }

    /**
     * The first camera with the given facing, or null when the device has none.
     */
    public String getCameraId(int facing) {
        for (int i = 0; i < mIds.size(); i++) {
            Integer cameraFacing = mFacings.get(i);
            if (cameraFacing != null && cameraFacing == facing) {
                return mIds.get(i);
            }
        }
        return null;
    }
}
