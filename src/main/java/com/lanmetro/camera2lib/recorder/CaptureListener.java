package com.lanmetro.camera2lib.recorder;

/**
 * Told of every file a recorder has saved, and of the end of a burst, video or timelapse group.
 */
public interface CaptureListener {
    void OnCaptureFinish(CaptureEvent event);
}
