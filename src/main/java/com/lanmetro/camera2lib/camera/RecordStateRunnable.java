package com.lanmetro.camera2lib.camera;

/**
 * Work to run once the camera's environment check has decided whether a video may be recorded;
 * the check hands its result in as state before the run.
 */
public abstract class RecordStateRunnable implements Runnable {
    protected CameraEventManager.VideoRecordableState state = new CameraEventManager.VideoRecordableState();

    public void setState(CameraEventManager.VideoRecordableState state) {
        this.state = state;
    }
}
