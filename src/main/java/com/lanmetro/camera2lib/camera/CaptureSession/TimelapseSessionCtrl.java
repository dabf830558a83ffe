/*
 * Runs one camera2 capture session that switches between plain preview and timelapse recording
 * into a photo recorder. createPreviewSession opens a preview-only session, and once it is
 * configured, startPreview sets a repeating preview request. A TimelapseEvent that starts
 * recording replaces it with a session whose record-template request targets both the preview and
 * the recorder surfaces; when that session is configured, startRecordRequest starts the recorder.
 * A stop event, or the recorder reporting time up, runs stopRecord, which closes that session and
 * reopens a preview-only one. The shared mode field decides which branch the single state callback
 * takes, so it is set before each createCaptureSession call.
 */
package com.lanmetro.camera2lib.camera.CaptureSession;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.Toast;

import com.lanmetro.camera2lib.CameraHelper;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.R;
import com.lanmetro.camera2lib.camera.CameraCtrl;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.lanmetro.camera2lib.recorder.photo.PhotoGlRecorder;
import com.lanmetro.camera2lib.recorder.photo.RecordConfig;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TimelapseSessionCtrl extends CaptureSessionCtrl {
    /**
     * Start or stop request from the bus: action 0 starts a recording and 2 starts an auto-mode
     * recording, in which case obj must be a QCamera2.OpenState; action 1 stops. rotation is the
     * device orientation handed to createVideoRecordSession.
     */
    public static class TimelapseEvent {
        public int action;
        public int rotation;
        public Object obj;

        public TimelapseEvent(int action, int rotation, Object object) {
            this.action = action;
            this.rotation = rotation;
            obj = object;
        }
    }

    /**
     * Response codes as posted by this class: 0 carries a recorder state as a boxed Integer, 1
     * carries the timer values and 2 carries a QCamera2.CameraTransferInfo.
     */
    public static class TimelapseResponseEvent {
        public int response;
        public Object obj;
        /**
         * With the object constructor all four times stay 0, since remainTime and
         * minVideoRecordSpeed get Java's default and the other two are set to 0.
         */
        public long passTime = 0, remainTime, totalTime = 0, minVideoRecordSpeed;

        public TimelapseResponseEvent(int response, Object object) {
            this.response = response;
            obj = object;
        }

        public TimelapseResponseEvent(int response, long passTime, long remainTime, long totalTime, long minVideoRecordSpeed) {
            this.response = response;
            this.passTime = passTime;
            this.remainTime = remainTime;
            this.totalTime = totalTime;
            this.minVideoRecordSpeed = minVideoRecordSpeed;
        }
    }

    public static final int MODE_PREVIEW = 0;
    public static final int MODE_RECROD_TIMELAPSE = 1;
    /**
     * Volatile so a write made on one thread is seen by the state callback when it runs on the
     * camera handler; it must hold the target mode before createCaptureSession is called.
     */
    volatile int mode = MODE_PREVIEW;

    /**
     * Last state reported by the recorder listener; returned by getStateCode.
     */
    int mRecordState = 0;
    CameraDevice mCameraDevice = null;
    MeteringRectangle mTouchedFocusArea = null;
    QCamera2.OpenState mCameraOpenState = null;
    /**
     * Limits the unsupported-resolution toast to once per createPreviewSession call.
     */
    boolean showNotDesireResoFlag = true;
    /**
     * Set from the start event's action; startRecordRequest uses it to pick the auto-mode record
     * time and frame interval.
     */
    boolean isAutoMode = false;

    PhotoGlRecorder mPhotoRecordRef;
    CameraProperties mProperties;
    CameraCaptureSession mSession;
    CaptureRequest.Builder mRequestBuilder;
    Handler mRuningHandler;
    int mTempOrientation;
    int mMinVideoSpeed;

    /**
     * One callback serves every session this class creates. In preview mode it reports state 1 and
     * joins the bus; in recording mode it reports state 5 and starts the record request at once.
     */
    private CameraCaptureSession.StateCallback mStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            if (mode == MODE_PREVIEW) {
                setStateChange(1);
                attachBus(TimelapseSessionCtrl.this);
            } else {
                setStateChange(5);
                startRecordRequest();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Clearing mSession makes the focus handler and closeSession skip all later work.
            mSession = null;
            detachBus(TimelapseSessionCtrl.this);
            setStateChange(3);
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
        }
    };

    /**
     * The recorder is owned outside this class; release leaves it untouched.
     */
    public TimelapseSessionCtrl(Context context, Bus bus, PhotoGlRecorder recorder) {
        super(context, bus);
        mPhotoRecordRef = recorder;

    }

    @Override
    public void release() {
    }

    @Override
    public void createPreviewSession(final CameraProperties properties, final CameraDevice cameraDevice, final CameraCtrl.PreviewCallback previewCallback, final CaptureSessionCtrl.SessionStateListener listener, Handler handler) {
        mCameraDevice = cameraDevice;
        mRuningHandler = handler;
        mProperties = properties;
        mPreviewCallback = previewCallback;
        mListener = listener;
        // Re-armed so a new session can show the resolution toast again.
        showNotDesireResoFlag = true;
        if (mCameraDevice != null) {
            try {
                Surface preSurface = mPreviewCallback.acquireSurface(mProperties.previewSize);
                mRequestBuilder = createPurePreviewRequestBuilder(mCameraDevice, preSurface);
                List<Surface> list = new ArrayList<>();
                if (preSurface != null)
                    list.add(preSurface);
                mCameraDevice.createCaptureSession(list, mStateCallback, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the device is null.
     */
    private CaptureRequest.Builder createPurePreviewRequestBuilder(CameraDevice cameraDevice, Surface preSurface) throws CameraAccessException {
        CaptureRequest.Builder builder = null;
        if (cameraDevice != null) {
            builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(preSurface);
        }
        return builder;
    }

    @Override
    public void startPreview() {
        // Runs only once the session is configured (1) or already previewing (4); state 4 lets
        // notifyPropertiesChange re-issue the request with new settings.
        if (mSession != null && (mSessionState == 1 || mSessionState == 4)) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            CameraProperties.TimelapseProperties properties = mProperties.getModeProperties(CameraProperties.Timelapse);
            //顯示分辨率不支援訊息
            if (properties.settingDesireSize != null && properties.settingDesireSize.equals(properties.outputSize) == false) {
                if (showNotDesireResoFlag) {
                    showNotDesireResoFlag = false;
                    String outputSize = properties.outputSize.getHeight() + "p";
                    if (outputSize != null) {
                        final String message = mContext.getString(R.string.str_youe_camera_does_not_support_the_selected_resolution, outputSize);
                        // A Toast needs the main looper, so the message is posted there rather
                        // than shown on the calling thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            //flash
            if (mProperties.flash == 1) {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            setStateChange(4);
            try {
                mSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only runs from the previewing state with an open device. It configures and prepares the
     * recorder, builds a record-template request with both surfaces, stops and closes the old
     * session, then sets mode before creating the new one so onConfigured starts recording. On
     * CameraAccessException the mode goes back to preview.
     */
    private void createVideoRecordSession(int orientation) {
        if (mSessionState == 4 && mCameraDevice != null) {
            try {
                mTempOrientation = orientation;
                Log(getClass(), "createVideoRecordSession orientation :" + orientation);
                final CameraProperties.TimelapseProperties properties = mProperties.getModeProperties(CameraProperties.Timelapse);
                mMinVideoSpeed = properties.minVideoSpeed;
                // Combines the device rotation with the sensor orientation and lens facing into
                // the angle the recorder applies to its output.
                int relativeOrientation = CameraHelper.getRotationDegree(orientation,
                        properties.sensorOrientation, mProperties.facing);
                mPhotoRecordRef.updateProperties(properties.outputSize.getWidth(), properties.outputSize.getHeight(),
                        relativeOrientation, properties.sensorOrientation, mProperties.facing);
                // updateProperties and prepare run before getSurface is read below.
                mPhotoRecordRef.prepare(mRuningHandler);
                mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                List<Surface> list = new ArrayList<>();
                Surface preSurface = mPreviewCallback.acquireSurface(mProperties.previewSize);
                Log(getClass(), "createVideoRecordSession preview Surface :" + preSurface);
                if (preSurface != null) {
                    mRequestBuilder.addTarget(preSurface);
                    list.add(preSurface);
                }
                Surface recoderSurface = mPhotoRecordRef.getSurface();
                Log(getClass(), "createVideoRecordSession recorder Surface :" + recoderSurface);
                if (recoderSurface != null) {
                    mRequestBuilder.addTarget(recoderSurface);
                    list.add(recoderSurface);
                }
                // The old session is stopped and closed before the new one is requested on the
                // same device.
                mSession.stopRepeating();
                mSession.close();
                mode = MODE_RECROD_TIMELAPSE;
                mCameraDevice.createCaptureSession(list, mStateCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                mode = MODE_PREVIEW;
            }
        }
    }


    /**
     * Called by onConfigured in recording mode and needs mCameraOpenState, which
     * handleTimelapseEvent sets. Auto mode uses recordTime and autoModeFrameInterval; manual mode
     * passes a time of 0 and the regular frameInterval. The output folder depends on whether the
     * open state reports a network connection.
     */
    public void startRecordRequest() {
        if (mode == MODE_RECROD_TIMELAPSE) {
            String title = CameraHelper.getFileNameStringByCurrentTime();
            CameraProperties.TimelapseProperties properties = mProperties.getModeProperties(CameraProperties.Timelapse);
            int groupId = CameraPreference.getNewCaptureGroup(mContext);
            int time = isAutoMode ? properties.recordTime : 0;
            int frameInterval = isAutoMode ? properties.autoModeFrameInterval : properties.frameInterval;
            RecordConfig config = null;
            if (mCameraOpenState.hasNetworkConnection) {
                config = new RecordConfig(1, groupId, frameInterval, time, title, properties.outputRootFolder, properties.videoSpeed, properties.showFrameAlbum);
            } else {
                config = new RecordConfig(1, groupId, frameInterval, time, title, properties.offlineOuputRootFolder, properties.videoSpeed, properties.showFrameAlbum);
            }

            // The recorder is started before the repeating request that feeds its surface.
            mPhotoRecordRef.start(config, mPhotoRecordListener);
            //flash
            if (mProperties.flash == 1) {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            //AF
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // The builder may still hold AF_MODE_AUTO from a focus tap, so the AF and AE modes are
            // set again here.
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            try {
                mSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and aborts in-flight captures, then closes the session even if those calls threw. The
     * recorder is stopped and mode returns to preview before the new preview-only session is
     * created, so onConfigured takes the preview branch and reports state 1.
     */
    public void stopRecord() {
        if (mode == MODE_RECROD_TIMELAPSE) {
            try {
                mSession.stopRepeating();
                mSession.abortCaptures();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            mSession.close();
            mPhotoRecordRef.stop();
            mode = MODE_PREVIEW;
            try {
                Surface preSurface = mPreviewCallback.acquireSurface(mProperties.previewSize);
                mRequestBuilder = createPurePreviewRequestBuilder(mCameraDevice, preSurface);
                List<Surface> list = new ArrayList<>();
                if (preSurface != null)
                    list.add(preSurface);
                mCameraDevice.createCaptureSession(list, mStateCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private PhotoGlRecorder.PhotoRecordListener mPhotoRecordListener = new PhotoGlRecorder.PhotoRecordListener() {
        // Last whole second for which a tick was posted.
        long mTimeSecond = 0;

        @Override
        public void OnTimeChange(long timeMillis, long remainTime, long totalTime) {
            // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. Ticks at 1400 ms
            // and 1450 ms both round to 1, so only the first one posts an event.
            long currSec = (timeMillis + 500) / 1000;
            if (mTimeSecond != currSec) {
                mTimeSecond = currSec;
                postEvent(new TimelapseResponseEvent(1, timeMillis, remainTime, totalTime, mMinVideoSpeed));
            }
        }

        @Override
        public void OnRecordStateChange(int photoRecordState) {
            mRecordState = photoRecordState;
            postEvent(new TimelapseResponseEvent(0, photoRecordState));

        }

        @Override
        public void OnPreStartRecord(RecordConfig config) {
            // Both size strings come from 0 bytes, so the free and total fields carry the same
            // text.
            String freeSize = QCL_FileSizeConvert.convertToStringRepresentation(mContext, 0L);
            QCamera2.CameraTransferInfo info = new QCamera2.CameraTransferInfo(config.captureGroup, freeSize, freeSize);
            postEvent(new TimelapseResponseEvent(2, info));
        }

        @Override
        public void OnRecordTimeUp() {
            // The mode check stops a time-up from running stopRecord again after a manual stop has
            // already switched back to preview.
            if (mode == MODE_RECROD_TIMELAPSE) {
                stopRecord();
            }
        }
    };

    @Override
    public void closeSession() {
        // Does nothing without a session; otherwise it resets the recorder, forces preview mode,
        // leaves the bus and reports state 2.
        if (mSession != null) {
            mPhotoRecordRef.reset();
            mode = MODE_PREVIEW;
            mSession.close();
            mSession = null;
            detachBus(this);
            setStateChange(2);
        }
    }

    @Override
    public int getStateCode() {
        return mRecordState;
    }

    @Override
    public void notifyPropertiesChange(int action) {
        // Action 1 restarts preview so new settings such as flash take effect; it is ignored while
        // recording.
        if (action == 1 && mode == MODE_PREVIEW) {
            startPreview();
        }
    }

    @Subscribe
    public void HandleFocusEvent(FocusEvent event) {
        if (mSession == null) {
            return;
        }
        if (event.action == 0) {
            FocusPara para = (FocusPara) event.obj;
            if (mProperties != null) {
                CameraProperties.TimelapseProperties properties = mProperties.getModeProperties(CameraProperties.Timelapse);
                mTouchedFocusArea = CameraHelper.getFocusMeteringRect(
                        properties.sensorOrientation, properties.sensorRect,
                        para.touchX, para.touchY,
                        para.viewWidth, para.viewHeight,
                        para.focusSize
                );
                runFocusSequence();
                postEvent(new FocusResponseEvent(0, new Point(para.touchX, para.touchY)));
            } else {
                mTouchedFocusArea = null;
            }
        }
    }

    /**
     * Sends one capture that cancels any running AF scan; every exception is swallowed. The
     * builder keeps the CANCEL trigger until runFocusSequence overwrites it.
     */
    private void cancelFocus() {
        //cancel any ongoing autofocus scan
        try {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mSession.capture(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception ignored) {

        }
    }

    /**
     * Cancels first, then sets the touched region, an AF start trigger and AF_MODE_AUTO, and sends
     * them as a single capture. The trigger is set back to IDLE afterwards so requests built later
     * from the same builder do not fire it again. The repeating request is not rebuilt here, so
     * the region and AUTO mode reach it only when startPreview or startRecordRequest builds again.
     */
    private void runFocusSequence() {
        cancelFocus();
        try {
            if (mRequestBuilder == null)
                return;
            if (mTouchedFocusArea != null) {
                MeteringRectangle[] arr = {mTouchedFocusArea};
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, arr);
            }
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            mSession.capture(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (IllegalArgumentException e) {

        } catch (CameraAccessException e) {

        } catch (IllegalStateException e) {

        }
    }

    /**
     * Both methods are empty; this object only fills the callback argument of the capture calls.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }


        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }
    };

    @Subscribe
    public void handleTimelapseEvent(TimelapseEvent event) {
        switch (event.action) {
            case 0:
            case 2:
                isAutoMode = event.action == 2;
                if (mode == MODE_PREVIEW) {
                    mCameraOpenState = (QCamera2.OpenState) event.obj;
                    createVideoRecordSession(event.rotation);
                }
                break;
            case 1:
                if (mode == MODE_RECROD_TIMELAPSE) {
                    stopRecord();
                }
                break;
        }
    }

    @Subscribe
    public void handleTransferInfo(QCamera2.CameraTransferInfo info) {
        if (CameraPreference.getCaptureGroup(mContext) == info.captureGroup) {
            postEvent(new TimelapseResponseEvent(2, info));
        }
    }
}
