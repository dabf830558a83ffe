/*
 * Drives a Camera2 photo session: it builds the preview and still-capture requests, runs the
 * repeating preview, and handles single shots, manual bursts and timed auto bursts. Bus events
 * come in through the two subscriber methods and set the mode field. The still request then goes
 * out through stopRepeating plus capture or a repeating burst, and each capture callback puts the
 * preview back. Capture results go to the focus helper. Its state callbacks run the AF and AE
 * precapture triggers on the preview builder and can fire a deferred single shot. Calls must
 * follow this order: createPreviewSession, onConfigured, startPreview, then capture events.
 */
package com.lanmetro.camera2lib.camera.CaptureSession;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.lanmetro.camera2lib.CameraHelper;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.camera.CameraCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.Focus.BaseFocusHelperV2;
import com.lanmetro.camera2lib.camera.CaptureSession.Focus.FocusHelperV2;
import com.lanmetro.camera2lib.camera.CaptureSession.Focus.SamsungFocusHelper;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.lanmetro.camera2lib.recorder.PhotoRecord;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Each camera call goes to mRuningHandler, while auto-burst ticks run on the main looper, so mode
 * and the builders are touched from both threads.
 */
public class PhotoSessionCtrl extends CaptureSessionCtrl {
    public static final int MODE_PREVIEW = 0;
    public static final int MODE_TAKE_SINGLE_PICTURE = 1;
    public static final int MODE_BURST_MANUAL = 2;
    public static final int MODE_BURST_AUTO = 3;

    /**
     * Volatile because camera callbacks on the running handler and burst ticks on the main looper
     * both read and write it.
     */
    volatile int mode = MODE_PREVIEW;
    PhotoRecord mPhotoRecordRef = null;
    CameraDevice mCameraDevice = null;


    private Surface mPreviewSurface = null;

    FocusHelperV2 mFocusHelper = null;

    PhotoRequestHelper mRequestHelper = null;

    PhotoEvent mEvent = null;

    CaptureRequest.Builder mPreviewRequest;
    CaptureRequest.Builder mStillRequest;

    CameraCaptureSession mSession;
    Handler mRuningHandler;
    /**
     * Null means no touch region is set, so runFocusSequence leaves CONTROL_AF_REGIONS as it is in
     * the builder.
     */
    MeteringRectangle mTouchedFocusArea = null;
    CameraProperties mProperties;

    /**
     * Last exposure compensation, set by changeEV and resetEv and refreshed from capture results;
     * a nonzero value locks AE and turns off the flash path for stills.
     */
    int mEV = 0;
    CameraProperties.EvParameter mEvParameter = null;

    /**
     * Owns the main-looper timer that spaces auto-burst shots; closeSession stops it without the
     * user flag so that recovery info is posted.
     */
    PhotoAutoBurstCountDownHelper mBurstCount = null;
    public PhotoSessionCtrl(Context context, Bus bus, PhotoRecord RecordRef) {
        super(context, bus);
        mPhotoRecordRef = RecordRef;
        if (mPhotoRecordRef!=null){
            mPhotoRecordRef.reset();
        }
        mRequestHelper = new PhotoRequestHelper();
        mBurstCount = new PhotoAutoBurstCountDownHelper();
    }

    /**
     * On success the session is stored and state 1 is set, which is one of the two states
     * startPreview accepts; on failure the bus is detached so no capture events arrive for a
     * session that does not exist.
     */
    private CameraCaptureSession.StateCallback mStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            setStateChange(1);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            mSession = null;
            detachBus(PhotoSessionCtrl.this);
        }

        @Override
        public void onClosed(CameraCaptureSession session) {

        }
    };

    /**
     * Stores the collaborators and picks a focus helper, which is done before the null-device
     * check, so a null device leaves the helper set but no requests built. It then sets up the
     * photo record and asks for a session whose outputs are the preview surface and the recorder
     * surface; each is added only when non-null.
     */
    @Override
    public void createPreviewSession(CameraProperties properties, CameraDevice device, CameraCtrl.PreviewCallback callback, SessionStateListener listener, Handler runningHandler) {
        mCameraDevice = device;
        mPreviewCallback = callback;
        mRuningHandler = runningHandler;
        mProperties = properties;
        mListener = listener;
        mFocusHelper = getSuitableFocusHelper();
        mFocusHelper.setStateChangeLisetner(mFocusStateListener);

        if (mCameraDevice != null) {
            try {
                mode = MODE_PREVIEW;
                // The mode is reset to preview here so a session rebuilt after a capture does not
                // start in a capture mode.
                mPreviewSurface = mPreviewCallback.acquireSurface(mProperties.previewSize);

                mPreviewRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mStillRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);

                boolean hasAFSupport = CameraHelper.checkHasAFSupport(photoProperties.AF_Modes);
                mFocusHelper.setAFSupportState(hasAFSupport);

                // Holds the EV range and step for this mode; closeSession clears it, and it is
                // sent with focus-complete responses.
                mEvParameter = new CameraProperties.EvParameter(photoProperties.evLower, photoProperties.evUpper, photoProperties.evStep);

                QCamera2.OpenState openState = mPreviewCallback.getOpenState();

                // The save folder depends on connectivity: outputRootFolder when the open state
                // reports a network connection, otherwise offlineOuputRootFolder.
                mPhotoRecordRef.updateProperties(photoProperties.outputSize.getWidth(), photoProperties.outputSize.getHeight(),
                        openState.hasNetworkConnection? photoProperties.outputRootFolder: photoProperties.offlineOuputRootFolder);
                mPhotoRecordRef.prepare(mRuningHandler);

                List<Surface> outputSurface = new ArrayList<>();

                // The still request also targets the preview surface, so the preview keeps getting
                // frames during a capture, while preview requests never write to the recorder
                // surface.
                if ( mPreviewSurface!=null){
                    outputSurface.add(mPreviewSurface);
                    mPreviewRequest.addTarget(mPreviewSurface);
                    mStillRequest.addTarget(mPreviewSurface);
                }

                Surface photoRecordSurface = mPhotoRecordRef.getOutputSurface();
                if ( photoRecordSurface!=null){
                    outputSurface.add(photoRecordSurface);
                    mStillRequest.addTarget(photoRecordSurface);
                }


                // Completion comes through mStateCallback on the running handler; until
                // onConfigured sets mSession, startPreview does nothing.
                mCameraDevice.createCaptureSession(outputSurface, mStateCallback, mRuningHandler);
                Log(getClass(), "createPreviewSession Success");
            } catch (CameraAccessException ex) {

                Log(getClass(), "createPreviewSession got Exception:" + ex.toString());
            }
        }
    }

    /**
     * Runs only when a session exists and mSessionState is 1 or 5; this class sets 1 on
     * configuration and 5 after each capture. resetBuilder clears the AF trigger, the AE lock, the
     * AF regions and the flash before the request is made repeating, so each return from a capture
     * resumes a neutral preview.
     */
    @Override
    public void startPreview() {
        if (mSession != null &&
                (mSessionState == 1 || mSessionState == 5)) {
            mRequestHelper.resetBuilder(mPreviewRequest);

            try {
                mSession.setRepeatingRequest(mPreviewRequest.build(), mCaptureCallback, mRuningHandler);
                setStateChange(4);
                attachBus(PhotoSessionCtrl.this);
            } catch (CameraAccessException ex) {
                Log(getClass(), "createPreviewSession got Exception:" + ex.toString());
            }
        }
    }

    /**
     * Does nothing without a session. It stops any auto burst with the non-user flag, which posts
     * recovery info if a burst was running, then detaches the bus and drops the request builders
     * so they are rebuilt with the next session.
     */
    @Override
    public void closeSession() {
        if ( mSession!=null) {
            mBurstCount.stop(false);
            detachBus(PhotoSessionCtrl.this);
            mSession.close();
            mSession = null;
            mEvParameter = null;
            mPreviewRequest = null;
            mStillRequest = null;
            setStateChange(2);
            mPhotoRecordRef.reset();
        }
    }


    /**
     * Feeds both partial and total results to the focus helper, whose state machine calls back
     * into mFocusStateListener, and tracks the reported exposure compensation.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            mFocusHelper.updateCaptureResult(partialResult);
            updateParaFromCaptureResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mFocusHelper.updateCaptureResult(result);
            updateParaFromCaptureResult(result);
        }
    };

    /**
     * Maps the mode to an external code: 1 for a single picture, 2 for either burst kind, and 0
     * for preview or any other value.
     */
    @Override
    public int getStateCode() {
        switch (mode) {
            case MODE_TAKE_SINGLE_PICTURE:
                return 1;
            case MODE_BURST_MANUAL:
            case MODE_BURST_AUTO:
                return 2;
            case MODE_PREVIEW:
            default:
                return 0;
        }
    }

    /**
     * The focus helper asks for the AF and AE trigger sequences through this listener and reports
     * its state changes to it.
     */
    FocusHelperV2.Callback mFocusStateListener = new FocusHelperV2.Callback() {
        @Override
        public void triggerFocusSequence() {
            runFocusSequence();
        }

        @Override
        public void triggerAePreCapture() {
            runPreCaptureSequence();
        }

        @Override
        public void OnStateChange(int previous, int current, FocusHelperV2.StateCtrl context) {
            // A pending single shot fires on the move from state 2 to 6 or from 1 to 3; in
            // preview, reaching state 3 instead posts focus response 1 with the EV range.
            switch (current){
                case 6:
                    if (mode == MODE_TAKE_SINGLE_PICTURE && previous == 2) {
                        if ( mEvent!=null){
                            takeSingleShot(mEvent.rotation);
                        }
                    }
                    break;
                case 3:
                    if (mode == MODE_TAKE_SINGLE_PICTURE && previous == 1){
                        if ( mEvent!=null){
                            takeSingleShot(mEvent.rotation);
                        }
                    }else if (mode == MODE_PREVIEW ){
                        postEvent(new FocusResponseEvent(1,mEvParameter));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Used only in manual burst: the record's image count is posted as progress, and a count of
     * zero or less is posted as -1.
     */
    private PhotoRecord.NewImageNotifyListener mNewImageListener = new PhotoRecord.NewImageNotifyListener() {
        @Override
        public void onNewImage(int ImageCount) {
            if ( mode == MODE_BURST_MANUAL){
                if ( ImageCount > 0)
                    postEvent(new PhotoResponseEvent(3,new BurstCaptureState(ImageCount)));
                else
                    postEvent(new PhotoResponseEvent(3,new BurstCaptureState(-1)));

            }
        }
    };

    /**
     * Logs only when the reported compensation differs from mEV, then stores it, so changes made
     * on the device side also update mEV.
     */
    private void updateParaFromCaptureResult(CaptureResult result) {

        if (result != null) {
            Integer ev = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            if (ev != null && ev != mEV) {
                mEV = ev;
                Log(getClass(), "Ev :" + mEV);
            }
        }
    }


    /**
     * Drops the session and handler references without closing the session; closeSession does the
     * close.
     */
    @Override
    public void release() {
        mSession = null;
        mRuningHandler = null;
        super.release();
    }

    @Override
    public void notifyPropertiesChange(int propertyType) {

    }

    /**
     * Action codes: 0 single shot, 1 start manual burst, 2 stop manual burst, 3 start or resume
     * auto burst, 4 stop auto burst. Any IllegalArgumentException or IllegalStateException from
     * the camera calls ends the handling with no response event.
     */
    @Subscribe
    public void HandlePhotoEvent(PhotoEvent event){
        try {
            mEvent = event;
            switch (mEvent.action) {
                case 0:
                    mode = MODE_TAKE_SINGLE_PICTURE;

                    // With flash set, facing equal to 1 and no EV offset, the shot waits for focus
                    // process 2, and the listener fires it on a state change; otherwise the shot
                    // is taken at once.
                    if (mProperties.flash != 0
                            && mProperties.facing == 1
                            && mEV==0) {
                        mFocusHelper.startFocusProcess(2);
                    } else {
                        takeSingleShot(mEvent.rotation);
                    }
                    break;
                case 1:
                    startBurstRecordManual(mEvent.rotation);
                    break;
                case 2:
                    leaveBurstManual();
                    break;
                case 3:
                    // Recovery info is present when the event carries what an interrupted auto
                    // burst posted as response 4.
                    if ( mEvent.recoverInfo == null){
                        startBurstAuto(mEvent.rotation);
                    }else{
                        startBurstAutoRecover(mEvent.rotation,mEvent.recoverInfo);
                    }
                    break;
                case 4:
                    leaveBurstAuto();
                    break;
                default:
                    break;
            }


        } catch (IllegalArgumentException cancel) {
        } catch (IllegalStateException cancel) {
        }
    }


    /**
     * Touch focus and EV changes are handled only in preview mode, so input during any capture
     * mode is dropped.
     */
    @Subscribe
    public void HandleFocusEvent(FocusEvent event) {
        if ( mode!=MODE_PREVIEW)
            return;
        switch (event.action) {
            case 0:
                FocusPara para = (FocusPara) event.obj;
                if (mProperties != null) {

                    CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
                    // The touch point in view coordinates is mapped to a sensor metering rectangle
                    // using the sensor orientation and active rect, and runFocusSequence later
                    // applies it.
                    mTouchedFocusArea = CameraHelper.getFocusMeteringRect(photoProperties.sensorOrientation, photoProperties.sensorRect,
                            para.touchX, para.touchY, para.viewWidth, para.viewHeight, para.focusSize);

                    // A new touch clears any EV offset and AE lock before focusing again, so the
                    // metering for the new region is not held at the old exposure.
                    resetEv();

                    mFocusHelper.reset();
                    mFocusHelper.startFocusProcess(1);
                    postEvent(new FocusResponseEvent(0, new Point(para.touchX, para.touchY)));

                } else {
                    mTouchedFocusArea = null;
                }
                break;
            case 1:
                changeEV((Integer) event.obj);
                break;
            default:
                break;
        }


    }
    /**
     * Sends one capture with the AF trigger set to cancel, to end any running AF scan before a new
     * start. That trigger stays in the builder until runFocusSequence overwrites it.
     */
    private void cancelFocus() {
        try {
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mSession.capture(mPreviewRequest.build(), mCaptureCallback,
                    mRuningHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the compensation and locks AE whenever it is nonzero: for example, ev 2 gives
     * compensation 2 with the lock on, and ev 0 releases the lock. The updated preview is then
     * made repeating.
     */
    private void changeEV(int ev){

        try {
            mEV = ev;
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mEV);
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_LOCK, mEV!=0);

            mSession.setRepeatingRequest(mPreviewRequest.build(), mCaptureCallback,
                    mRuningHandler);
        } catch (IllegalArgumentException cancel) {
        } catch (CameraAccessException cancel) {
        } catch (IllegalStateException cancel) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * mEV is cleared even when the builder is null, which happens before createPreviewSession or
     * after closeSession, so later stills use zero compensation.
     */
    private void resetEv(){
        mEV = 0;
        if ( mPreviewRequest==null){
            return;
        }
        mPreviewRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        mPreviewRequest.set(CaptureRequest.CONTROL_AE_LOCK, false);
        try {
            mSession.setRepeatingRequest(mPreviewRequest.build(), mCaptureCallback,
                    mRuningHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Order matters: cancel, then set the region, the START trigger and AUTO AF mode in a single
     * capture.
     */
    private void runFocusSequence() {
        cancelFocus();
        try {

            if (mTouchedFocusArea != null) {
                MeteringRectangle[] meteringRectangles = {mTouchedFocusArea};
                mPreviewRequest.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
            }
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            mSession.capture(mPreviewRequest.build(), mCaptureCallback, mRuningHandler);
            // The trigger is one-shot, so the builder goes back to IDLE; otherwise later preview
            // requests would restart AF on every frame.
            mPreviewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (IllegalArgumentException cancel) {
        } catch (CameraAccessException cancel) {
        } catch (IllegalStateException cancel) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a precapture cancel, then a start with the AE and flash mode chosen from the settings,
     * then puts the builder back to idle and plain AE.
     */
    private void runPreCaptureSequence() {
        try {
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
            mSession.capture(mPreviewRequest.build(), mCaptureCallback,
                    mRuningHandler);
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            // Flash codes map as 2 to auto flash, 1 to always flash and 0 to AE on with the flash
            // off; any other code leaves the mode as it was. When facing is not 1, plain AE is
            // used.
            if (mProperties != null && mProperties.facing == 1) {
                switch (mProperties.flash) {
                    case 2:
                        mPreviewRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        mPreviewRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);

                        break;
                    case 1:
                        mPreviewRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        mPreviewRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);

                        break;
                    case 0:
                        mPreviewRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        mPreviewRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                        break;
                    default:

                        break;
                }
            }else{
                mPreviewRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            mSession.capture(mPreviewRequest.build(), mCaptureCallback,
                    mRuningHandler);

            // These restores affect only later builds; the two precapture requests have already
            // been sent.
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mPreviewRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the still request, stops the preview, issues one capture and registers the shot with
     * the photo record under a new group and a time-based name. State 5 lets the callback's
     * startPreview resume the preview.
     */
    private void takeSingleShot(int sensorRotation) {
        try {
            CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
            int rotation = CameraHelper.getRotationDegree(sensorRotation, photoProperties.sensorOrientation, mProperties.facing);

            mStillRequest.set(CaptureRequest.JPEG_ORIENTATION, rotation);

            // A nonzero EV locks AE at that compensation; zero clears both, so values left from an
            // earlier shot do not carry over.
            if (mEV!=0) {
                mStillRequest.set(CaptureRequest.CONTROL_AE_LOCK, true);
                mStillRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mEV);
            }else {
                mStillRequest.set(CaptureRequest.CONTROL_AE_LOCK, false);
                mStillRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            }

            // The flash path is only taken when facing is 1 and EV is 0; a locked EV shot always
            // uses plain AE.
            if (mProperties != null && mProperties.facing == 1
                    && mEV==0) {
                switch (mProperties.flash) {
                    case 2:
                        mStillRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        mStillRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);

                        break;
                    case 1:
                        mStillRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        mStillRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);

                        break;
                    case 0:
                        mStillRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        mStillRequest.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                        break;
                    default:

                        break;
                }
            }else{
                mStillRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            // Both completion and failure return the mode to preview and restart the repeating
            // preview, so a failed capture does not leave the session stopped.
            CameraCaptureSession.CaptureCallback singleShotCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {

                }

                @Override
                public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    mode = MODE_PREVIEW;
                    startPreview();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    mode = MODE_PREVIEW;
                    startPreview();
                }

                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                }

                @Override
                public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                }

                @Override
                public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
                }
            };

            // The preview must stop first so the single still capture is not interleaved with
            // repeating preview frames.
            mSession.stopRepeating();

            mSession.capture(mStillRequest.build(), singleShotCallback, mRuningHandler);

            // Registration happens after capture is queued but before the image can arrive on the
            // recorder surface's handler, so the record knows which group and name to use.
            int GroupId = CameraPreference.getNewCaptureGroup(mContext);
            String fileBaseName = CameraHelper.getFileNameStringByCurrentTime();
            mPhotoRecordRef.notifyIncomingSingleShot(GroupId,fileBaseName);

            postEvent(new PhotoResponseEvent(0,null));
            mFocusHelper.reset();
            setStateChange(5);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Makes the still request repeating, so frames go to the recorder until leaveBurstManual stops
     * it. There is no flash path here; exposure is plain AE with optional EV lock.
     */
    protected void startBurstRecordManual(int sensorRotation) {
        CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
        int rotation = CameraHelper.getRotationDegree(sensorRotation, photoProperties.sensorOrientation, mProperties.facing);

        mStillRequest.set(CaptureRequest.JPEG_ORIENTATION, rotation);
        if ( mEV!=0) {
            mStillRequest.set(CaptureRequest.CONTROL_AE_LOCK, true);
            mStillRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mEV);
        }else{
            mStillRequest.set(CaptureRequest.CONTROL_AE_LOCK, false);
            mStillRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }
        mStillRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        try {
            mSession.stopRepeating();
            // onCaptureSequenceCompleted runs after stopRepeating ends the sequence, which is
            // where the record leaves manual burst and the preview comes back.
            CameraCaptureSession.CaptureCallback singleShotCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {

                    mPhotoRecordRef.leaveManualBurst();
                    mode = MODE_PREVIEW;
                    startPreview();
                }
            };
            // The mode is set to manual burst only after this call succeeds, so a
            // CameraAccessException leaves it unchanged.
            mSession.setRepeatingRequest(mStillRequest.build(), singleShotCallback, mRuningHandler);

            int GroupId = CameraPreference.getNewCaptureGroup(mContext);
            String fileBaseName = CameraHelper.getFileNameStringByCurrentTime();

            mPhotoRecordRef.enterManualBurst(GroupId,fileBaseName,mNewImageListener);
            mFocusHelper.reset();
            mode = MODE_BURST_MANUAL;
            setStateChange(5);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops repeating; the cleanup and the return to preview happen in the sequence-complete
     * callback set up in startBurstRecordManual.
     */
    protected void leaveBurstManual(){
        try {
            mSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }



    /**
     * A second start while an auto burst runs is ignored. Otherwise a new group and base name are
     * made and the timer starts from count 0, so the first shot is numbered 1.
     */
    public void startBurstAuto(int sensorRotation){
        if ( mode == MODE_BURST_AUTO)
            return;
        mode =  MODE_BURST_AUTO;
        CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
        int GroupId = CameraPreference.getNewCaptureGroup(mContext);
        String baseFileName = CameraHelper.getFileNameStringByCurrentTime();
        mBurstCount.start(GroupId, baseFileName,0,photoProperties.autoBurstMax,photoProperties.autoBurstInterval,sensorRotation);
        postEvent(new PhotoResponseEvent(1,null));
    }

    /**
     * Carries how far an interrupted auto burst got and its base file name, so it can be resumed
     * under the same name.
     */
    public static class AutoBurstRecoverInfo{
        public int count;
        public String fileName;
        public AutoBurstRecoverInfo(int count,String fileName){
            this.count = count;
            this.fileName = fileName;
        }
    }
    /**
     * Resumes with the group from getCaptureGroup instead of a new one, and with the saved count
     * and file name, so new shots keep counting within the earlier group.
     */
    public void startBurstAutoRecover(int sensorRotation,AutoBurstRecoverInfo info){

        if (mode == MODE_BURST_AUTO)
            return;
        mode =  MODE_BURST_AUTO;
        CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
        int GroupId = CameraPreference.getCaptureGroup(mContext);

        mBurstCount.start(GroupId, info.fileName, info.count,photoProperties.autoBurstMax,photoProperties.autoBurstInterval,sensorRotation);
        postEvent(new PhotoResponseEvent(1,null));

    }

    /**
     * Also called by the timer after the last shot, when countMax is already 0, so stop(true)
     * sends no second burst-end notice.
     */
    public void leaveBurstAuto(){
        if ( mode!=MODE_PREVIEW) {
            mode = MODE_PREVIEW;
            mBurstCount.stop(true);
            postEvent(new PhotoResponseEvent(2, null));
        }
    }


    /**
     * Same exposure setup as a manual burst, but with one capture per tick. The completion
     * callback restarts the preview without changing the mode, so the burst stays active between
     * shots.
     */
    private void takeSingleShotUnderAutoBurst(int sensorRotation, int GroupId, int ImageOrderId, String capturedPictureName, boolean isLastImage) {
        try {
            CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
            int rotation = CameraHelper.getRotationDegree(sensorRotation, photoProperties.sensorOrientation, mProperties.facing);

            mStillRequest.set(CaptureRequest.JPEG_ORIENTATION, rotation);

            if (mEV != 0){
                mStillRequest.set(CaptureRequest.CONTROL_AE_LOCK, true);
                mStillRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mEV);
            }else{
                mStillRequest.set(CaptureRequest.CONTROL_AE_LOCK, false);
                mStillRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            }
            mStillRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            CameraCaptureSession.CaptureCallback singleShotCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    startPreview();
                }
            };


            // The record is told the order id and whether this is the last image before the
            // capture is issued.
            mPhotoRecordRef.notifyIncomingBurstShot(GroupId, capturedPictureName, ImageOrderId, isLastImage);

            mSession.stopRepeating();
            mSession.capture(mStillRequest.build(), singleShotCallback, mRuningHandler);
            mFocusHelper.reset();
            setStateChange(5);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inbound bus command; action selects the operation in HandlePhotoEvent, rotation is the
     * device rotation used for JPEG orientation, and recoverInfo is only set when resuming an auto
     * burst.
     */
    public static class PhotoEvent{
        public int action,rotation;
        public Object obj;
        public AutoBurstRecoverInfo recoverInfo;

        public PhotoEvent(int action, int rotation, Object obj) {
            this.action = action;
            this.rotation = rotation;
            this.obj = obj;
        }
        public PhotoEvent(int action, int rotation, Object obj, AutoBurstRecoverInfo recoverInfo) {
            this.action = action;
            this.rotation = rotation;
            this.obj = obj;
            this.recoverInfo = recoverInfo;
        }
    }
    /**
     * Outbound bus reply: 0 single shot taken, 1 auto burst started, 2 auto burst left, 3 burst
     * progress with a BurstCaptureState, 4 auto burst interrupted with an AutoBurstRecoverInfo.
     */
    public static class PhotoResponseEvent{
        public int response;
        public Object obj;

        public PhotoResponseEvent(int response, Object obj) {
            this.response = response;
            this.obj = obj;
        }
    }
    /**
     * Puts the preview builder back to neutral AF, AE lock, AWB and flash settings, and clears any
     * touch region.
     */
    private class PhotoRequestHelper{
        public void resetBuilder(CaptureRequest.Builder builder){
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            builder.set(CaptureRequest.FLASH_MODE,CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
        }
    }


    /**
     * Burst progress: the one-argument form is manual with only a count, and the three-argument
     * form is auto with count, max and interval in whole seconds.
     */
    public static class BurstCaptureState{
        public boolean isAutoBurst;
        public int count,max,interval;
        public BurstCaptureState(int count ){
            this.isAutoBurst = false;
            this.count = count;
        }
        public BurstCaptureState(int count ,int max,int interval){
            this.isAutoBurst = true;
            this.count = count;
            this.max = max;
            this.interval = interval;
        }


    }
    /**
     * Timer for auto bursts, with ticks on a main-looper handler. Each tick raises count, takes
     * one shot and schedules the next tick after interval milliseconds, until count reaches
     * countMax.
     */
    private class PhotoAutoBurstCountDownHelper implements Handler.Callback{
        private final int MSG_TAKE_SHOT = 1798;
        private int count = 0,countMax = 0,interval = 0,rotation = 0;
        private String mAutoBurstBaseFileName;
        private int mAutoBurstGroupId=0;

        private Handler handler = new Handler(Looper.getMainLooper(),this);

        /**
         * Any pending tick is removed first so a restart never runs two timers. The first shot is
         * taken right away through an undelayed message.
         */
        public void start(int GroupId,String baseFileName,int count,int max,int interval,int rotation){
            handler.removeMessages(MSG_TAKE_SHOT);
            this.count = count;
            this.countMax = max;
            this.interval = interval;
            this.rotation = rotation;
            this.mAutoBurstGroupId = GroupId;
            this.mAutoBurstBaseFileName = baseFileName;
            handler.sendEmptyMessage(MSG_TAKE_SHOT);
        }
        /**
         * A nonzero countMax means a burst is active. A user stop raises count and reports the end
         * to the record; for example, after three shots it reports 4. A system stop posts response
         * 4 with count-1 for recovery.
         */
        public void stop(boolean isUserStop){
            handler.removeMessages(MSG_TAKE_SHOT);
            if (countMax!=0) {
                Log(getClass(), "stop in auto burst - byUser :" + isUserStop);

                if (isUserStop) {
                    count++;
                    mPhotoRecordRef.notifyBurstShotEnd(mAutoBurstGroupId,mAutoBurstBaseFileName,count);
                    countMax = 0;
                }else{
                    postEvent(new PhotoResponseEvent(4,new AutoBurstRecoverInfo(count-1,mAutoBurstBaseFileName)));
                }
            }
        }

        /**
         * Worked example: max 5, interval 3000. Ticks 1 to 4 take non-last shots and post progress
         * (n, 5, 3), and tick 5 takes the last shot and leaves the burst.
         */
        @Override
        public boolean handleMessage(Message msg) {
                count++;

                if (msg.what == MSG_TAKE_SHOT) {
                    Log(getClass(), "Trigger take one picture!");
                }

                if (count < countMax){
                    takeSingleShotUnderAutoBurst(rotation, mAutoBurstGroupId,count,mAutoBurstBaseFileName,false);
                    // interval/1000 gives whole seconds for the UI; for example, 3000 gives 3 and
                    // 1500 gives 1.
                    postEvent(new PhotoResponseEvent(3,new BurstCaptureState(count,countMax,interval/1000)));

                    handler.sendEmptyMessageDelayed(MSG_TAKE_SHOT,interval);
                }else{

                    takeSingleShotUnderAutoBurst(rotation, mAutoBurstGroupId,count,mAutoBurstBaseFileName,true);
                    postEvent(new PhotoResponseEvent(3,new BurstCaptureState(count,countMax,interval/1000)));
                    // The last shot ends the group, so the leave below queues no second end.
                    countMax = 0;
                    leaveBurstAuto();
                }
            return true;
        }
    }

    /**
     * The focus helper is chosen once for each session. With the debug flag on, the stored
     * preference "0" decides; otherwise the stored focus pattern does.
     */
    private FocusHelperV2 getSuitableFocusHelper() {
        FocusHelperV2 helper;
        String mode;
        if (CameraPreference.getPreferences(mContext).getBoolean("DEBUG_PREFERENCE_SHOW_HIDE", false)) {
            mode = CameraPreference.getPreferences(mContext).getString("0", "0");

        } else {
            mode = CameraPreference.getFocusPattern();
        }


        // The value "1" selects the alternate focus helper class, and any other value selects
        // BaseFocusHelperV2.
        switch (mode) {
            case "1":
                helper = new SamsungFocusHelper();
                break;
            default:
                helper = new BaseFocusHelperV2();
                break;
        }
        return helper;
    }
}
