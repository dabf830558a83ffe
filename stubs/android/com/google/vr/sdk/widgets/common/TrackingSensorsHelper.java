/*
 * Stand-in for the VR SDK's TrackingSensorsHelper (com.google.vr sdk-common, which the registry
 * does not serve): head tracking needs a gyroscope and an accelerometer, so it asks the package
 * manager for both.
 */
package com.google.vr.sdk.widgets.common;

import android.content.pm.PackageManager;

public class TrackingSensorsHelper {
    private final PackageManager mPackageManager;

    public TrackingSensorsHelper(PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    public boolean areTrackingSensorsAvailable() {
        return mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                && mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }
}
