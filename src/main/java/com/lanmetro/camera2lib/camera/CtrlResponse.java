package com.lanmetro.camera2lib.camera;

/**
 * Bus event type for a controller answer to the camera screen. CameraFragmentV2 subscribes to it.
 */
public class CtrlResponse {
}
