package com.lanmetro.camera2lib.camera;

import android.util.Size;
import android.view.Surface;

import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;

/**
 * What the camera screen asks of the camera controller. States: 0 not prepared, 1 prepared,
 * 2 opening, 3 opened, 4 preview session.
 */
public interface CameraCtrl {

    void prepare();

    void openCamera(CameraProperties properties, OpenCameraCallback callback);

    void release(boolean releaseController);

    /**
     * property 1: preview settings such as the flash changed, 2: the audio mode changed.
     */
    void updateProperty(CameraProperties properties, int property);

    boolean isState(int state);

    QCamera2.CameraState getCameraState();

    void closeCamera();

    /**
     * eventHandler is registered on the event bus until the preview is left.
     */
    void startPreview(PreviewCallback callback, Object eventHandler);

    void leavePreview();

    /**
     * Posts a session event (focus, photo, video or timelapse) on the event bus.
     */
    void sendCtrlEvent(Object event);

    interface OpenCameraCallback {
        void OnCameraOpened(CameraProperties properties);

        void OnCameraClosed();

        /**
         * errorCode 0: wrong state (the state follows), 1: the camera could not be opened (the
         * controller is back in state 1), 3: storage space is low.
         */
        void OnError(int errorCode, Object... message);
    }

    interface PreviewCallback {
        QCamera2.OpenState getOpenState();

        Size getWindowSize();

        Surface acquireSurface(Size previewSize);

        void OnPreviewStart();

        void OnPreviewClose();

        void OnPropertiesUpdate(CameraProperties properties);

        /**
         * errorCode 4: the camera reports no output size for the mode.
         */
        void OnError(int errorCode, Object... message);
    }
}
