/*
 * Drives a camera2 capture session for video: first a preview-only session, then, on request, a
 * session that feeds both the preview surface and the recorder surface, and back to preview when
 * recording stops. Commands arrive as Otto bus events (video actions and focus taps); results go
 * back as VideoResponseEvent or FocusResponseEvent posts. The volatile mode field picks the branch
 * taken by the shared session callback, so it must be set before each createCaptureSession call.
 * The session codes passed to setStateChange gate the steps: startPreview sets code 4, and
 * createVideoRecordSession only runs once that code is set.
 */
package com.lanmetro.camera2lib.camera.CaptureSession;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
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
import com.lanmetro.camera2lib.recorder.video2.RecordConfig;
import com.lanmetro.camera2lib.recorder.video2.VideoRecorder;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Response codes posted back: 0 recorder state, 1 elapsed milliseconds, 2 transfer info, 3 audio
 * mode.
 */
public class VideoSessionCtrl extends CaptureSessionCtrl {
    public static final int MODE_PREVIEW = 0;
    public static final int MODE_RECORD_VIDEO = 1;

    /**
     * Action codes handled in handleVideoEvent: 0 start recording, 1 pause, 2 resume, 3 stop;
     * rotation is used only for action 0.
     */
    public static class VideoEvent{
        public int action;
        public int rotation;
        public Object obj;
        public VideoEvent(int action, int rotation, Object obj) {
            this.action = action;
            this.rotation = rotation;
            this.obj = obj;
        }
    }

    public static class VideoResponseEvent{
        public int response;
        public Object obj;
        public VideoResponseEvent(int response, Object obj) {
            this.response = response;
            this.obj = obj;
        }
    }

    /**
     * Device, handler, properties and the current builder are stored by createPreviewSession and
     * reused by every later request, so that call must come first.
     */
    CameraProperties            mProperties;
    CaptureRequest.Builder      mRequestBuilder;
    Handler                     mRuningHandler;
    CameraCaptureSession        mSession;

    /**
     * Volatile so a write in one thread is seen by code that reads it in another.
     */
    volatile int mode = MODE_PREVIEW;
    /**
     * Last state reported by the recorder listener; returned by getStateCode.
     */
    int mRecordState = 0;
    VideoRecorder               mVideoRecordRef;
    CameraDevice                mCameraDevice = null;
    MeteringRectangle mTouchedFocusArea = null;
    QCamera2.OpenState          mCameraOpenState = null;
    /**
     * Reset on each createPreviewSession, so the unsupported-resolution toast appears at most once
     * per preview session.
     */
    boolean showNotDesireResoFlag = true;


    public VideoSessionCtrl(Context context, Bus eventBus, VideoRecorder recorder) {
        super(context, eventBus);
        mVideoRecordRef = recorder;
    }

    @Override
    public void createPreviewSession(CameraProperties properties,
                                     CameraDevice cameraDevice,
                                     CameraCtrl.PreviewCallback previewCallback,
                                     SessionStateListener listener,
                                     Handler handler
    ) {
        mCameraDevice = cameraDevice;
        mRuningHandler = handler;
        mProperties = properties;
        mPreviewCallback = previewCallback;
        mListener = listener;
        showNotDesireResoFlag =true;

        // With no device nothing is stored in mRequestBuilder and no session is requested, so
        // onConfigured never fires.
        if(mCameraDevice!= null) {
            try {
                Surface surface = mPreviewCallback.acquireSurface(mProperties.previewSize );
                mRequestBuilder = createPurePreviewRequestBuilder(mCameraDevice, surface);
                List<Surface> targetSurface = new ArrayList<>();
                if(surface != null)
                    targetSurface.add(surface);
                mCameraDevice.createCaptureSession(targetSurface, mStateCallback, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private CaptureRequest.Builder createPurePreviewRequestBuilder(CameraDevice camera, Surface previewSurface) throws CameraAccessException {
        CaptureRequest.Builder requestBuilder = null;
        if (camera != null) {
            requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
        }
        return requestBuilder;
    }

    @Override
    public void startPreview() {
        // Runs only after onConfigured (code 1) or a previous startPreview (code 4); anything else
        // is ignored silently.
        if (mSession != null && (mSessionState == 1 || mSessionState == 4)) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

            CameraProperties.VideoProperties videoProperty = mProperties.getModeProperties(CameraProperties.Video);
            // The toast fires when the chosen size differs from the size actually used, e.g. a
            // desired 1920x1080 with output 1280x720 shows "720p".
            if (videoProperty.settingDesireSize != null &&
                    !videoProperty.settingDesireSize.equals(videoProperty.outputSize)) {
                if(showNotDesireResoFlag == true) {
                    showNotDesireResoFlag = false;
                    String cameraSupportSize = videoProperty.outputSize.getHeight() + "p";
                    if (cameraSupportSize != null) {
                        final String message = mContext.getString(R.string.str_youe_camera_does_not_support_the_selected_resolution, cameraSupportSize);
                        // Posted to the main looper so the toast is shown on the UI thread
                        // whichever thread calls startPreview.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }


            // Flash value 1 keeps the torch on continuously; any other value turns it off.
            if(mProperties.flash == 1)
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            else
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);

            // Code 4 is what createVideoRecordSession checks before it will switch sessions.
            setStateChange(4);

            try {
                mSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches from preview to a recording session; the new session's onConfigured then calls
     * startRecordRequest because mode is set to record.
     */
    private void createVideoRecordSession(int orientation){
        if( mSessionState == 4 && mCameraDevice!= null) {
            try {
                Log(getClass(),"createVideoRecordSession orientation :"+orientation);

                CameraProperties.VideoProperties videoProperty = mProperties.getModeProperties(CameraProperties.Video);
                // The recorder rotation is derived from the device orientation, the sensor
                // orientation and the lens facing.
                int rotateOrientation = CameraHelper.getRotationDegree(orientation, videoProperty.sensorOrientation, mProperties.facing);

                mVideoRecordRef.updateProperties(videoProperty.outputSize.getWidth(),
                                                 videoProperty.outputSize.getHeight(),
                                                 rotateOrientation, videoProperty.bitrate, videoProperty.recordFrameRate, videoProperty.sensorOrientation);

                // Recorder properties are pushed and prepare is run before getSurface is read
                // below.
                mVideoRecordRef.prepare(mRuningHandler);

                // The builder is replaced by a record template; later focus and flash changes
                // apply to this builder until stopRecord rebuilds a preview one.
                mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                List<Surface> targetSurface = new ArrayList<>();

                Surface previewSurfce = mPreviewCallback.acquireSurface(mProperties.previewSize);
                Log(getClass(),"createVideoRecordSession preview Surface :"+previewSurfce);
                if(previewSurfce != null) {
                    mRequestBuilder.addTarget(previewSurfce);
                    targetSurface.add(previewSurfce);
                }

                Surface recordSurface = mVideoRecordRef.getSurface();
                Log(getClass(),"createVideoRecordSession preview Surface :"+recordSurface);
                if(recordSurface != null) {
                    mRequestBuilder.addTarget(recordSurface);
                    targetSurface.add(recordSurface);
                }

                // The old preview session is stopped and closed before the combined
                // preview-plus-recorder session is requested.
                mSession.stopRepeating();
                mSession.close();
                // onConfigured reads mode to choose between the preview branch and starting the
                // recording, so it must be MODE_RECORD_VIDEO by the time that callback runs.
                mode = MODE_RECORD_VIDEO;
                mCameraDevice.createCaptureSession(targetSurface, mStateCallback, mRuningHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
                // Restoring preview mode keeps handleVideoEvent accepting a new start action after
                // a failed switch.
                mode = MODE_PREVIEW;
            }
        }
    }

    /**
     * Called from onConfigured of the recording session; ignored in preview mode.
     */
    public void startRecordRequest(){
        if( mode == MODE_RECORD_VIDEO) {
            String currentDateandTime = CameraHelper.getFileNameStringByCurrentTime();

            CameraProperties.VideoProperties videoProperty = mProperties.getModeProperties(CameraProperties.Video);
            // Audio is recorded only when audioMode is 1.
            boolean audioEnabled = (videoProperty.audioMode == 1)?true:false;
            // A fresh capture group is taken here; handleTransferInfo later forwards only info
            // matching the current group.
            int captureGroup = CameraPreference.getNewCaptureGroup(mContext);

            RecordConfig config = null;
            // Online: type 1, channel 5, outputRootFolder. Offline: type 0, channel 0,
            // offlineOuputRootFolder.
            if(mCameraOpenState.hasNetworkConnection) {
                int onlineRecordChannel = 5;
                config = new RecordConfig(1, captureGroup, onlineRecordChannel, currentDateandTime, videoProperty.outputRootFolder, audioEnabled);
            }else{
                config = new RecordConfig(0, captureGroup, 0, currentDateandTime, videoProperty.offlineOuputRootFolder, audioEnabled);
            }

            // The recorder starts before the repeating request, so frames reach a recorder that
            // has already started.
            mVideoRecordRef.start(config, mVideoListener);

            if(mProperties.flash == 1)
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            else
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);

            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            try {
                mSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: capture stops and the session closes before the recorder stops, then mode
     * returns to preview before the new session is requested so onConfigured takes the preview
     * branch.
     */
    public void stopRecord(){
        if(mode == MODE_RECORD_VIDEO ) {
            try {
                mSession.stopRepeating();
                mSession.abortCaptures();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            mSession.close();
            mVideoRecordRef.stop();
            mode = MODE_PREVIEW;
            try {
                // Rebuilds a preview-only session; startPreview still has to be called once it is
                // configured before frames flow.
                Surface surface = mPreviewCallback.acquireSurface(mProperties.previewSize);
                mRequestBuilder = createPurePreviewRequestBuilder(mCameraDevice, surface);
                List<Surface> targetSurface = new ArrayList<>();
                if (surface != null)
                    targetSurface.add(surface);

                mCameraDevice.createCaptureSession(targetSurface, mStateCallback, mRuningHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void closeSession() {
        // Does nothing when no session exists, so calling it twice is harmless.
        if(mSession!= null) {
            // The recorder is reset and the bus detached, so no more commands reach this object
            // until a new preview session attaches it again.
            mVideoRecordRef.reset();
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

    private CameraCaptureSession.StateCallback mStateCallback = new CameraCaptureSession.StateCallback(){
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            // Preview branch only reports code 1 and attaches the bus; no repeating request starts
            // here, startPreview does that.
            if( mode == MODE_PREVIEW) {
                setStateChange(1);
                attachBus(VideoSessionCtrl.this);

            }else{
                // Recording branch reports code 5 and starts recording right away on the new
                // session.
                setStateChange(5);
                startRecordRequest();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Clearing the session makes focus events and closeSession no-ops; the bus is detached
            // so commands stop arriving.
            mSession = null;
            detachBus(VideoSessionCtrl.this);
            setStateChange(3);
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            super.onClosed(session);
        }
    };

    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback(){

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    private VideoRecorder.VideoRecordListener mVideoListener = new VideoRecorder.VideoRecordListener() {
        // Last whole second reported, so time events are throttled to one per second.
        long mTimeSecond = 0;

        @Override
        public void OnTimeChange(long miliseconds) {
            // E.g. 1500 ms gives 1; if 1 was already reported nothing is posted, 2000 ms gives 2
            // and posts 2000.
            long second = miliseconds / 1000;
            if(mTimeSecond!=second) {
                mTimeSecond = second;
                postEvent(new VideoResponseEvent(1,miliseconds));
            }
        }

        @Override
        public void OnRecordStateChange(int state) {
            mRecordState = state;
            postEvent(new VideoResponseEvent(0,state));
        }

        @Override
        public void OnPreStartRecord(RecordConfig config) {
            // Both size strings come from 0 bytes, so the info starts with empty totals for the
            // new capture group.
            String totalSpace = QCL_FileSizeConvert.convertToStringRepresentation(mContext, 0L);
            QCamera2.CameraTransferInfo info = new QCamera2.CameraTransferInfo(config.captureGroup, totalSpace, totalSpace);
            postEvent(new VideoResponseEvent(2, info));
        }
    };

    @Override
    public void notifyPropertiesChange(int tag) {
        // Tag 1 reapplies preview settings only while previewing; tag 2 reports audioMode as
        // response 3; other tags are ignored.
        switch (tag){
            case 1:
                if( mode == MODE_PREVIEW)
                    startPreview();
                break;

            case 2:
                CameraProperties.VideoProperties videoProperty = mProperties.getModeProperties(CameraProperties.Video);
                postEvent(new VideoResponseEvent(3, videoProperty.audioMode));
                break;
        }
    }

    @Subscribe
    public void HandleFocusEvent(final FocusEvent event) {
        // Taps are ignored when no session is configured.
        if( mSession == null)
            return;

        // Only action 0 (tap to focus) is handled; the tap is mapped from view coordinates to a
        // sensor-space metering rectangle.
        if( event.action == 0) {
            FocusPara obj = (FocusPara)event.obj;

            if( mProperties != null) {
                CameraProperties.VideoProperties videoProperty = mProperties.getModeProperties(CameraProperties.Video);
                mTouchedFocusArea = CameraHelper.getFocusMeteringRect(videoProperty.sensorOrientation, videoProperty.sensorRect,
                                                                       obj.touchX, obj.touchY, obj.viewWidth, obj.viewHeight, obj.focusSize);
                runFocusSequence();
                // The tap point is echoed back after the focus capture is issued, e.g. to draw a
                // focus indicator.
                postEvent(new FocusResponseEvent(0, new Point(obj.touchX, obj.touchY)));
            }else{
                mTouchedFocusArea = null;
            }
        }
    }

    /**
     * Sends a one-shot cancel so a focus scan already running stops before a new one is triggered.
     */
    private void cancelFocus(){
        try {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mSession.capture(mRequestBuilder.build(), mCaptureCallback, mRuningHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception ex){

        }
    }

    /**
     * Cancel first, then a single capture with the tapped region, AF trigger START and AF mode
     * AUTO.
     */
    private void runFocusSequence() {
        cancelFocus();

        try{
            // With no builder the cancel above has already failed inside its own catch, and
            // nothing more is sent.
            if( mRequestBuilder == null )
                return;

            if( mTouchedFocusArea != null ){
                MeteringRectangle[] rectangles = {mTouchedFocusArea};
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);

            }

            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
            mSession.capture(mRequestBuilder.build(), mCaptureCallback, mRuningHandler );
            // The trigger goes back to IDLE because the builder is shared; requests built from it
            // later would otherwise send START again.
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        }catch (IllegalArgumentException e ){

        } catch (CameraAccessException e) {

        }catch(IllegalStateException e){

        }
    }

    @Subscribe
    public void handleVideoEvent(final VideoEvent event) {

        // Each action is ignored unless mode matches: start only while previewing, pause, resume
        // and stop only while recording.
        switch (event.action) {
            case 0:
                if (mode == MODE_PREVIEW) {
                    // startRecordRequest, called from onConfigured of the new session, reads
                    // hasNetworkConnection from this field, so it is set before the session is
                    // created.
                    mCameraOpenState = (QCamera2.OpenState)event.obj;
                    createVideoRecordSession(event.rotation);
                }
                break;

            case 1:
                if (mode == MODE_RECORD_VIDEO)
                    mVideoRecordRef.pause();
                break;

            case 3:
                if( mode == MODE_RECORD_VIDEO)
                    stopRecord();

                break;

            case 2:
                if( mode == MODE_RECORD_VIDEO )
                    mVideoRecordRef.resume();
                break;
        }
    }

    @Subscribe
    public void handleTransferInfo(final QCamera2.CameraTransferInfo info){
       // Transfer info from an older capture group is dropped; only the group saved by the last
       // recording is forwarded as response 2.
       if( CameraPreference.getCaptureGroup(mContext) == info.captureGroup) {
           postEvent(new VideoResponseEvent(2,info));
       }
    }

    @Override
    public void release() {

    }
}
