package com.lanmetro.camera2lib;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions shared by the capture sessions and the camera screen.
 */
public class CameraHelper {

    /**
     * True when the lens can focus, that is when it offers any auto-focus mode besides OFF.
     */
    public static boolean checkHasAFSupport(int[] afModes) {
        if (afModes == null) return false;
        for (int mode : afModes) {
            if (mode != CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a touch on the portrait preview view to a focus area on the sensor, which is turned by
     * sensorOrientation against the view. focusSize is the side of the focus ring in view pixels.
     */
    public static MeteringRectangle getFocusMeteringRect(int sensorOrientation, Rect sensorRect, int touchX, int touchY,
                                                         int viewWidth, int viewHeight, int focusSize) {
        float x = touchX / (float) viewWidth;
        float y = touchY / (float) viewHeight;
        float sensorX, sensorY;
        switch (sensorOrientation) {
            case 90:
                sensorX = y;
                sensorY = 1 - x;
                break;
            case 180:
                sensorX = 1 - x;
                sensorY = 1 - y;
                break;
            case 270:
                sensorX = 1 - y;
                sensorY = x;
                break;
            default:
                sensorX = x;
                sensorY = y;
                break;
        }
        boolean turned = sensorOrientation == 90 || sensorOrientation == 270;
        int halfSize = (int) (focusSize / 2f * sensorRect.width() / (turned ? viewHeight : viewWidth));
        int centerX = sensorRect.left + (int) (sensorX * sensorRect.width());
        int centerY = sensorRect.top + (int) (sensorY * sensorRect.height());
        int left = Math.max(sensorRect.left, centerX - halfSize);
        int top = Math.max(sensorRect.top, centerY - halfSize);
        int right = Math.min(sensorRect.right, centerX + halfSize);
        int bottom = Math.min(sensorRect.bottom, centerY + halfSize);
        return new MeteringRectangle(left, top, right - left, bottom - top, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * Clockwise turn that makes a frame of the sensor upright, for a device held at
     * surfaceRotation (0 to 3, as Surface.ROTATION_0 to ROTATION_270). Facing 0 is the front lens,
     * which turns the other way. Example: back lens, sensor 90, portrait gives 90.
     */
    public static int getRotationDegree(int surfaceRotation, int sensorOrientation, int facing) {
        int deviceDegree = (360 - surfaceRotation * 90) % 360;
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            deviceDegree = -deviceDegree;
        }
        return (sensorOrientation + deviceDegree + 360) % 360;
    }

    /**
     * Base name of a new capture, down to the millisecond so that quick shots never share one.
     */
    public static String getFileNameStringByCurrentTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String getRecordTime(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The auto timelapse status line, left with one %s for the length of the processed video.
     */
    public static String getTimeLapseStatusStringTemplate(Context context, String totalTime, String speed, String interval) {
        return context.getString(R.string.str_time_lapse_status, totalTime, speed, interval, "%s");
    }
}
