package com.lanmetro.camera2lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void shotRotationFollowsDeviceAndLens() {
        // back lens, sensor 90: portrait, landscape, reverse portrait, reverse landscape
        assertEquals(90, CameraHelper.getRotationDegree(0, 90, 1));
        assertEquals(0, CameraHelper.getRotationDegree(1, 90, 1));
        assertEquals(270, CameraHelper.getRotationDegree(2, 90, 1));
        assertEquals(180, CameraHelper.getRotationDegree(3, 90, 1));
        // front lens, sensor 270, turns the other way
        assertEquals(270, CameraHelper.getRotationDegree(0, 270, 0));
        assertEquals(0, CameraHelper.getRotationDegree(1, 270, 0));
        assertEquals(180, CameraHelper.getRotationDegree(3, 270, 0));
    }

    @Test
    public void tapOnPortraitPreviewFocusesTurnedSensorArea() {
        Rect sensor = new Rect(0, 0, 4000, 3000);
        // top right corner of a 1000x2000 view: sensor (turned 90) top left, clipped to the sensor
        MeteringRectangle corner = CameraHelper.getFocusMeteringRect(90, sensor, 1000, 0, 1000, 2000, 200);
        assertEquals(new Rect(0, 0, 200, 200), corner.getRect());
        MeteringRectangle center = CameraHelper.getFocusMeteringRect(90, sensor, 500, 1000, 1000, 2000, 200);
        assertEquals(new Rect(1800, 1300, 2200, 1700), center.getRect());
    }
}
