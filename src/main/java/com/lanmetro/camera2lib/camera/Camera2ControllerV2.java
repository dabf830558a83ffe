/*
 * Drives Android Camera2 for a UI through an integer state machine guarded by mStateTransitLock.
 * prepare() enumerates cameras and starts a background handler thread; openCamera() then reopens
 * the device, swaps the mode's session controller, or only forwards a property change;
 * startPreview() sizes the preview and asks the session controller to build a capture session.
 * Device open and close are paired through a one-permit semaphore: the permit is taken before
 * CameraManager.openCamera and given back by the device state callbacks or by the close path.
 * Photo, video and timelapse work (modes 0, 1, 2) go to a per-mode session controller that reuses
 * one recorder per mode, while capture results and UI control events travel over the Otto bus.
 */
package com.lanmetro.camera2lib.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.camera.CaptureSession.CaptureSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.PhotoSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.TimelapseSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.VideoSessionCtrl;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.lanmetro.camera2lib.recorder.CaptureListener;
import com.lanmetro.camera2lib.recorder.PhotoRecord;
import com.lanmetro.camera2lib.recorder.photo.PhotoGlRecorder;
import com.lanmetro.camera2lib.recorder.video2.VideoRecorder;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Controller interface is the implementation of UI and QCamera Library behavior <br/>
 * Library hand over CameraDevice to Controller for low level communication,
 * and Controller switches sessionController to handle the camera operations. <br/>
 * Controller's state machine is responsible of starting or stopping opening/operating task <br/>
 * <p/>
 * Photo/Video/Timelapse is handled in the corresponding SessionController <br/>
 */
public class Camera2ControllerV2 implements CameraCtrl {
    /**
     * Upper bounds for the chosen preview size; chooseOptimalSize only accepts a candidate whose
     * width and height both fit, so an oversize option is returned only as a last-resort fallback.
     */
    public static final int MAX_PREVIEW_WIDTH = 1920;
    public static final int MAX_PREVIEW_HEIGHT = 1080;
    static final boolean VERBOSE = true;

    CameraList mCameraList;              //< Camera info
    CameraProperties mProperties;        //< The properties of current using camera

    Context mContext;
    Bus mBus;                           //< Otto for activity communication
    Handler mUIHandler;                 //< Handler for UI update
    Handler mBackgroundHandler;        //< dispatch the capture and session operation in this handler thread
    HandlerThread mBackgroundThread;      //< The thread that handle all the camera command

    CameraManager mCameraManager;
    CameraDevice mCameraDevice;          //< Device instance, from mCameraManager, camera communication
    /**
     * Characteristics of the device last reported by onOpened, or null; compareProperties treats a
     * non-null value as a sign the device is open enough to switch modes without reopening.
     */
    CameraCharacteristics mOpenCameraCharacteristics;

    /**
     * One saver thread handed to all three recorders in prepare().
     */
    QCL_EasyHandlerThread mDataSaverThread;

    /**
     * Set on each openCamera call and cleared after OnCameraClosed in closeCameraInternal;
     * receives open and close notices and error codes such as 1 when the open cannot be started
     * and 3 when storage runs low.
     */
    OpenCameraCallback mOpenCallback;
    PreviewCallback mPreviewCallback;

    /**
     * Stays null until the first open and becomes null when the mode is not 0, 1 or 2; otherwise
     * it is replaced on every open or mode switch.
     */
    CaptureSessionCtrl mSessionCtrl = null;
    Surface mSurface;

    Object mCtrlEventHandle;            //< The request come from the UI, and we must register it for receiving recipient

    //< Indicate the camera is doing what: 0 not prepared, 1 prepared, 2 opening, 3 opened, 4 preview session
    int mState = 0;
    /**
     * Guards mState transitions; open, preview, leave and the first half of close synchronize on
     * it, and because Java monitors are reentrant openCameraInternal can take it again from inside
     * openCamera.
     */
    Object mStateTransitLock = new Object();

    /**
     * Single permit pairing device open with close: openCameraInternal takes it before
     * CameraManager.openCamera, and onOpened, onDisconnected or onError return it;
     * closeCameraInternal takes it so a close can wait for a pending open.
     */
    private Semaphore mOpenCloseSemaphore = new Semaphore(1);

    /**
     * Milliseconds either side waits for the semaphore; after that the code goes on whether or not
     * it got the permit.
     */
    private static final int OPEN_CLOSE_WAIT_TIME = 2000;

    /**
     * One recorder per mode, built once and handed to every session controller of that mode, so
     * recorder state outlives controller swaps.
     */
    private PhotoRecord mPhotoRecordController = null;
    private VideoRecorder mVideoRecordController = null;
    private PhotoGlRecorder mTimelpaseRecorder = null;

    /**
     * Outcomes of compareProperties that select the branch taken in openCamera.
     */
    private final int RESULT_DO_OPEN_CAMERA = 0;
    private final int RESULT_MODE_CHANGE = 1;
    private final int RESULT_UPDATE_PROPERTIES = 2;




    /**
     * Only builds objects; the recorders are initialised and the background thread started in
     * prepare(), which supplies the handler that openCameraInternal passes to CameraManager.
     */
    public Camera2ControllerV2(Context context, Bus bus) {
        mContext = context;
        mBus = bus;

        mUIHandler = new Handler(Looper.getMainLooper());

        mDataSaverThread = new QCL_EasyHandlerThread();

        mPhotoRecordController = new PhotoRecord();
        mVideoRecordController = new VideoRecorder();
        mTimelpaseRecorder = new PhotoGlRecorder();
    }

    @Override
    public void prepare() {
        // Bus registration and camera enumeration happen once, on the move from state 0 to 1; a
        // later prepare() skips them but still re-runs recorder init and restarts the background
        // thread.
        synchronized (mStateTransitLock){
            if(mState == 0) {
                mCameraList = getCameraIdList();

                mBus.register(this);

                mState = 1;
            }
        }

        mVideoRecordController.init(mCaptureListener, mDataSaverThread);
        mPhotoRecordController.init(mCaptureListener, mDataSaverThread);
        mTimelpaseRecorder.init(mCaptureListener, mDataSaverThread);

        startBackgroundThread();
    }

    /**
     * Called by the recorders when a capture ends: the event goes to the bus first, then free
     * storage is checked so the UI learns of a full card through OnError(3).
     */
    private CaptureListener mCaptureListener = new CaptureListener() {
        @Override
        public void OnCaptureFinish(CaptureEvent event) {
            //notify the activity
            mBus.post(event);

            //check if there is more than 80 MB free space
            boolean hasSpace = QCL_StorageHelper.getFreeSDSize(mContext, true) > 83886080L;
            if(!hasSpace) {
                //no space
                if(mOpenCallback != null) {
                    mOpenCallback.OnError(3);
                }
            }
        }
    };

    /**
     * Lazily fetches the system CameraManager and caches it for every later call.
     */
    private CameraManager CameraManager() {
        if(mCameraManager == null) {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }
        return mCameraManager;
    }

    /**
     * Builds a CameraList of every camera id with its LENS_FACING value; returns null if any
     * lookup throws CameraAccessException, in which case pickCamera tries again on the next open.
     */
    private CameraList getCameraIdList() {
        LogInternal("processCameraIdList");
        CameraList cameraInfoList = new CameraList();
        try {
            String[] cameraIdList = CameraManager().getCameraIdList();
            for(String cameraId : cameraIdList) {
                LogInternal("Camera id:" + cameraId);
                CameraCharacteristics characteristics = CameraManager().getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                LogInternal("Camera facing:" + facing);
                cameraInfoList.addCamera(cameraId, facing);
            }

            return cameraInfoList;

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares the new properties with the ones in use to choose one of three paths. The same
     * object only forwards a property change; the same facing on an open device swaps the session
     * controller; anything else closes and reopens the device. mProperties is replaced before the
     * branch, so every path works on the new object.
     */
    @Override
    public void openCamera(CameraProperties properties, OpenCameraCallback callback) {
        try {
            mOpenCallback = callback;
            //keep the requested properties
            int result = compareProperties(mProperties, properties);
            mProperties = properties;
            //pick the camera id matching the requested facing
            mProperties.cameraId = pickCamera(properties.facing);

            synchronized (mStateTransitLock) {

                switch (result) {
                    case RESULT_MODE_CHANGE:
                        // compareProperties read mState outside the lock, so the state is checked
                        // again here. A previewing session is torn down back to the opened state.
                        // A device still opening returns without notifying; onOpened later builds
                        // the controller from mProperties, which was already updated above.
                        if (mState >= 4) {
                            if (mSessionCtrl != null) {
                                mSessionCtrl.closeSession();
                            }

                            if (mCtrlEventHandle != null) {
                                mBus.unregister(mCtrlEventHandle);
                                mCtrlEventHandle = null;
                            }

                            mState = 3;
                        } else {
                            if (mState == 2) {
                                return;
                            }
                        }

                        // A fresh controller is built even when the mode is unchanged, and the
                        // cached characteristics refill the new properties because no device
                        // callback will run for this path.
                        mSessionCtrl = prepareSessionController(mProperties.mode);

                        //finish open action
                        if (mOpenCameraCharacteristics != null) {
                            CameraProperties.fillPropertiesWithCameraCharacteristics(mOpenCameraCharacteristics, mProperties);
                        }

                        // Unlike onOpened, this notifies synchronously on the caller's thread
                        // while the state lock is held.
                        if (mOpenCallback != null) {
                            mOpenCallback.OnCameraOpened(mProperties);
                        }
                        break;
                    case RESULT_UPDATE_PROPERTIES:
                        // Forwards property index 0; updateProperty notifies because mProperties
                        // is now the very object passed in.
                        updateProperty(mProperties, 0);
                        break;
                    case RESULT_DO_OPEN_CAMERA:
                        //in the preview state, reopen camera, close capture session at first
                        if (mState >= 4) {
                            if (mSessionCtrl != null) {
                                mSessionCtrl.closeSession();
                            }
                            if (mCtrlEventHandle != null) {
                                mBus.unregister(mCtrlEventHandle);
                                mCtrlEventHandle = null;
                            }
                        }

                        // The old device is closed directly, without the semaphore or
                        // closeCameraInternal, so mOpenCallback and mProperties survive for the
                        // new open.
                        if (mCameraDevice != null) {
                            mCameraDevice.close();
                            mCameraDevice = null;
                        }

                        // A false result means the open never started, and the state is already
                        // back to 1 by then.
                        if (!openCameraInternal(mProperties) && mOpenCallback != null) {
                            mOpenCallback.OnError(1);
                        }
                        break;
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LogInternal("Open Fail On Exception :" + e.toString());
        }
    }

    @Override
    public void release(boolean releaseController) {

    }

    /**
     * Forwards the change only when the caller passes the very object in use, so a stale
     * properties instance is ignored; with no session controller nothing happens.
     */
    @Override
    public void updateProperty(CameraProperties properties, int property) {
        //if the state is right and properties the same
        if(mSessionCtrl != null) {
            if(mProperties == properties)
                mSessionCtrl.notifyPropertiesChange(property);
        }
    }

    /**
     * Exact match against the state codes, read under the lock so it sees the latest completed
     * transition.
     */
    @Override
    public boolean isState(int state) {
        synchronized (mStateTransitLock) {
            if(state == mState) {
                return true;
            }
            return false;
        }
    }

    /**
     * Builds a snapshot: isOpen covers both opened (3) and previewing (4), while mode and
     * modeState are left unset when no properties or controller exist.
     */
    @Override
    public QCamera2.CameraState getCameraState() {
        QCamera2.CameraState state = new QCamera2.CameraState();

        state.isOpen = (mState == 3 ||
                mState == 4);

        if(mProperties != null) {
            state.mode = mProperties.mode;
        }

        if(mSessionCtrl != null) {
            state.modeState = mSessionCtrl.getStateCode();
        }

        return state;
    }

    /**
     * Synchronized on the instance so two callers cannot both create threads; when a thread
     * already exists it is stopped, and the recursive call then finds the field null and starts a
     * new one.
     */
    private synchronized void startBackgroundThread() {
        if(mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        else {
            stopBackgroundThread();
            startBackgroundThread();
        }
    }

    /**
     * quitSafely lets messages already due run before the looper exits; clearing both fields makes
     * the next start build a new thread and handler.
     */
    private void stopBackgroundThread() {
        if (mBackgroundThread == null) {
            return;
        }

        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * Maps facing 0 or 1 onto the camera list and returns null for any other facing; it re-runs
     * enumeration when prepare() did not run or its lookup failed.
     */
    private String pickCamera(int facing) {
        if(mCameraList == null) {
            mCameraList = getCameraIdList();
        }

        String cameraId = null;

        if(mCameraList != null) {
            switch (facing) {
                case 0:
                    cameraId = mCameraList.getCameraId(0);
                    break;

                case 1:
                    cameraId = mCameraList.getCameraId(1);
                    break;
            }
        }
        return cameraId;
    }

    /**
     * Identity, not field equality, decides RESULT_UPDATE_PROPERTIES. A mode change needs the same
     * facing, a state of 3 or 4 and cached characteristics; for example old facing 0 with new
     * facing 1 always reopens.
     */
    private int compareProperties(CameraProperties oldProperties, CameraProperties newProperties) {
        //the same props
        if(oldProperties == newProperties) {
            return RESULT_UPDATE_PROPERTIES;
        }

        if(oldProperties != null) {
            //the same facing on an already opened camera only needs a mode change
            if(oldProperties.facing == newProperties.facing && mState >= 3 &&
                    mOpenCameraCharacteristics != null) {
                return RESULT_MODE_CHANGE;
            }
        }

        //otherwise the camera has to be (re)opened
        return RESULT_DO_OPEN_CAMERA;
    }

    /**
     * Moves to state 2, takes the permit and starts the asynchronous open with callbacks on the
     * background handler. It returns true once CameraManager accepts the request, and onOpened or
     * an error callback completes the open later. Any caught exception returns false, with state 1
     * restored by the finally block.
     */
    private boolean openCameraInternal(CameraProperties properties) {
        synchronized (mStateTransitLock) {
            mState = 2;
            boolean opened = false;
            try {
                //Configuration info
                String cameraId = properties.cameraId;

                LogInternal("openCameraInternal - Open Camera id:" + cameraId);

                //check the semaphore to prevent dead lock
                mOpenCloseSemaphore.tryAcquire(OPEN_CLOSE_WAIT_TIME, TimeUnit.MILLISECONDS);

                CameraManager().openCamera(cameraId, mCameraStateCallback, mBackgroundHandler);
                opened = true;
            } catch (SecurityException e) {
                LogInternal("openCameraInternal - Open Fail, SecurityException :" + e.toString());
                return false;
            } catch (CameraAccessException e) {
                LogInternal("openCameraInternal - Open Fail, CameraAccessException :" + e.toString());
                return false;
            } catch (IllegalArgumentException e) {
                // The id is null (no camera has the requested facing) or names no camera.
                LogInternal("openCameraInternal - Open Fail, IllegalArgumentException :" + e.toString());
                return false;
            } catch (InterruptedException e) {
                LogInternal("openCameraInternal - Open Fail, SecurityException" + e.toString());
                return false;
            } finally {
                // This release, and the return to the prepared state, run only when openCamera()
                // did not start the open; otherwise onOpened() and the error callbacks release the
                // permit.
                if (!opened) {
                    mOpenCloseSemaphore.release();
                    mState = 1;
                }
            }
            return true;
        }
    }

    //camera state management
    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {
        // Caches the characteristics, fills mProperties and builds the controller for its mode
        // before releasing the permit, so a close waiting on the semaphore sees a complete
        // controller. A CameraAccessException leaves the characteristics null, which later makes
        // openCamera reopen rather than switch modes.
        @Override
        public void onOpened(CameraDevice camera) {
            LogInternal("CameraDevice.StateCallback onOpened:");
            mCameraDevice = camera;

            mOpenCameraCharacteristics = null;
            try {
                mOpenCameraCharacteristics = CameraManager().getCameraCharacteristics(camera.getId());
                CameraProperties.fillPropertiesWithCameraCharacteristics(mOpenCameraCharacteristics, mProperties);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            mSessionCtrl = prepareSessionController(mProperties.mode);

            //release the close flag
            mOpenCloseSemaphore.release();

            //notify UI thread
            synchronized (mStateTransitLock) {
                // State 3 is set under the lock, then the callback is posted to the main looper so
                // the UI is told on its own thread.
                mState = 3;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOpenCallback != null) {
                            mOpenCallback.OnCameraOpened(mProperties);
                        }
                    }
                });
            }
        }

        // In onDisconnected, the call flow will go to close
        @Override
        public void onDisconnected(CameraDevice camera) {
            LogInternal("CameraDevice.StateCallback onDisconnected:");

            // Returning the permit here lets the tryAcquire in closeCameraInternal succeed at once
            // instead of waiting out OPEN_CLOSE_WAIT_TIME.
            mOpenCloseSemaphore.release();

            closeCameraInternal(false);
        }

        // Also reached when the device fails while opening; closeCameraInternal then returns the
        // state to 1 and reports OnCameraClosed rather than an error code.
        @Override
        public void onError(CameraDevice camera, int error) {
            LogInternal("CameraDevice.StateCallback onError:");

            mOpenCloseSemaphore.release();

            // The device is closed and cleared here, and the close flow resets mState.
            camera.close();
            mCameraDevice = null;

            closeCameraInternal(false);
        }
    };

    /**
     * Shares its path with the device error callbacks, so it also clears mOpenCallback and
     * mProperties.
     */
    @Override
    public void closeCamera() {
        closeCameraInternal(true);
    }

    /**
     * Requires state 3; otherwise OnError(0, state) is sent and nothing changes. It registers the
     * event handler on the bus, lets CameraPreference fill the mode's properties, picks a preview
     * size and hands the session request to the controller, whose progress arrives at
     * mSessionStateListener. State becomes 4 at the end even when the properties are not
     * initialised and no session is requested.
     */
    @Override
    public void startPreview(PreviewCallback callback, Object eventHandler) {
        synchronized (mStateTransitLock) {
            LogInternal("startPreview !");

            //Check the state
            if(mState != 3 ) {
                if(mOpenCallback != null) {
                    mOpenCallback.OnError(0, mState);
                }
                return;
            }

            // Registered before the size checks; the early return for missing output sizes
            // unregisters it again.
            mCtrlEventHandle = eventHandler;
            mBus.register(mCtrlEventHandle);

            //check state for session creation
            if(mProperties != null) {
                //check the properties init or not
                if (mProperties.isInited()) {

                    mPreviewCallback = callback;

                    Size chooseSize = null;
                    Size[] previewSizes = null;
                    Size[] availableMediaSize = null;
                    Size currentMediaSize = null;
                    int orientation = 0;
                    // Mode 1 keeps orientation 0, so only photo and timelapse previews swap the
                    // window dimensions.
                    switch (mProperties.mode) {
                        case 1:
                            CameraProperties.VideoProperties videoProperties = mProperties.getModeProperties(CameraProperties.Video);
                            CameraPreference.fillVideoProperties(mContext, videoProperties);

                            previewSizes = videoProperties.previewAvailableSizes;

                            availableMediaSize = videoProperties.outputSizes;
                            if (availableMediaSize != null) {
                                currentMediaSize = videoProperties.outputSize;
                            } else {
                                // The error goes to the preview callback, and availableMediaSize
                                // stays null, so the check after the switch aborts the preview
                                // with the state left at 3.
                                callback.OnError(4);
                            }

                            break;

                        case 0:
                            CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
                            CameraPreference.fillPhotoProperties(mContext, photoProperties);

                            orientation = photoProperties.sensorOrientation;

                            previewSizes = photoProperties.previewAvailableSizes;
                            availableMediaSize = photoProperties.outputSizes;
                            if (photoProperties.outputSizes != null) {
                                currentMediaSize = photoProperties.outputSize;
                            } else {
                                callback.OnError(4);
                            }
                            break;

                        case 2:
                            CameraProperties.TimelapseProperties timelapseProperties = mProperties.getModeProperties(CameraProperties.Timelapse);
                            CameraPreference.fillTimelapseProperties(mContext, timelapseProperties);

                            orientation = timelapseProperties.sensorOrientation;

                            previewSizes = timelapseProperties.previewAvailableSizes;
                            availableMediaSize = timelapseProperties.outputSizes;
                            if (timelapseProperties.outputSizes != null) {
                                currentMediaSize = timelapseProperties.outputSize;
                            } else {
                                callback.OnError(4);
                            }
                            break;
                    }

                    if (availableMediaSize == null) {
                        mBus.unregister(mCtrlEventHandle);
                        mCtrlEventHandle = null;
                        return;
                    }

                    //filling the camera properties when preview
                    mPreviewCallback.OnPropertiesUpdate(mProperties);

                    if (mPreviewCallback != null) {
                        Size windowSize = mPreviewCallback.getWindowSize();
                        // At 90 or 270 degrees the window is turned so it is compared in the same
                        // orientation as the sizes, for example a 1080x1920 window becomes
                        // 1920x1080.
                        if ((orientation == 90) || (orientation == 270)) {
                            windowSize = new Size(windowSize.getHeight(), windowSize.getWidth());
                        }

                        // The current media output size supplies the preferred aspect ratio, so
                        // the preview matches the shape of the photo or video frame when a size of
                        // that ratio exists.
                        chooseSize = chooseOptimalSize(previewSizes, windowSize.getWidth(), windowSize.getHeight(), MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, currentMediaSize);
                        LogInternal("Preview Pick surface size :" + chooseSize);
                    }
                    mProperties.previewSize = chooseSize;


                    // Reuses the controller when its class already matches the mode, otherwise
                    // replaces it before the session is requested.
                    checkSessionCtrl(mProperties.mode);

                    if (mSessionCtrl != null) {
                        // The background handler and mSessionStateListener are handed over, and
                        // the listener starts the preview once the controller reports state 1.
                        mSessionCtrl.createPreviewSession(mProperties, mCameraDevice, mPreviewCallback, mSessionStateListener, mBackgroundHandler);
                    }
                }
            }

            //just setting state for doing it
            mState = 4;
        }
    }

    /**
     * Photo (0) and video (1) controllers are kept when the existing instance has the right class;
     * mode 2, any other mode and a null controller always get a new one.
     */
    private void checkSessionCtrl(int mode) {
        boolean createSessionCtrl = false;
        //Decide if we need to recreate the session ctrl, or reconfigure it
        if(mSessionCtrl != null) {
            switch (mode) {
                case 0:
                    if(mSessionCtrl instanceof PhotoSessionCtrl) {
                        createSessionCtrl = false;
                    }
                    else {
                        createSessionCtrl = true;
                    }
                    break;
                case 1:
                    if(mSessionCtrl instanceof VideoSessionCtrl) {
                        createSessionCtrl = false;
                    }
                    else {
                        createSessionCtrl = true;
                    }
                    break;
                default:
                    createSessionCtrl = true;
                    break;
            }
        }
        else {
            createSessionCtrl = true;
        }

        if(createSessionCtrl) {
            mSessionCtrl = prepareSessionController(mode);
        }
    }

    /**
     * Tries the requested ratio, then 4:3, 16:9, 5:3 and 1:1, returning the first pick that fits
     * within maxWidth by maxHeight. A pick can be oversize only when pickSizeMatchAspectRation
     * fell back to choices[0], which is why each result is checked; if even the 1:1 pick is
     * oversize it is returned anyway.
     */
    private Size chooseOptimalSize(Size[] choices, int previewWidth, int previewHeight, int maxWidth,
                                   int maxHeight, Size aspectRatio) {
        {
            // With choices 4032x3024, 1920x1080 and 1440x1080, a 1920x1080 window and ratio
            // 4032x3024, only 1440x1080 matches and fits; being narrower than 1920 it lands in
            // notBigEnough and is returned as the largest there.
            Size pickSize = pickSizeMatchAspectRation(choices, previewWidth, previewHeight, maxWidth, maxHeight, aspectRatio);
            LogInternal("chooseOptimalSize: firstPick :" + pickSize.toString());

            //pick size fits max size
            if(pickSize.getHeight() <= maxHeight && pickSize.getWidth() <= maxWidth) {
                return pickSize;
            }

            pickSize = pickSizeMatchAspectRation(choices, previewWidth, previewHeight, maxWidth, maxHeight, new Size(4, 3));
            LogInternal("chooseOptimalSize: 4:3 :" + pickSize.toString());

            //pick size fits max size
            if(pickSize.getHeight() <= maxHeight && pickSize.getWidth() <= maxWidth) {
                return pickSize;
            }

            pickSize = pickSizeMatchAspectRation(choices, previewWidth, previewHeight, maxWidth, maxHeight, new Size(16, 9));
            LogInternal("chooseOptimalSize: 16:9 :" + pickSize.toString());

            //pick size fits max size
            if(pickSize.getHeight() <= maxHeight && pickSize.getWidth() <= maxWidth) {
                return pickSize;
            }

            pickSize = pickSizeMatchAspectRation(choices, previewWidth, previewHeight, maxWidth, maxHeight, new Size(5, 3));
            LogInternal("chooseOptimalSize: 5:3 :" + pickSize.toString());

            //pick size fits max size
            if(pickSize.getHeight() <= maxHeight && pickSize.getWidth() <= maxWidth) {
                return pickSize;
            }

            pickSize = pickSizeMatchAspectRation(choices, previewWidth, previewHeight, maxWidth, maxHeight, new Size(1, 1));
            LogInternal("chooseOptimalSize: 1:1 :" + pickSize.toString());

            if(pickSize.getHeight() <= maxHeight && pickSize.getWidth() <= maxWidth) {
            }

            return pickSize;
        }
    }

    /**
     * Keeps only choices within the max bounds whose height equals width * h / w in integer
     * arithmetic, so 1920x1080 passes for 16:9 (1920 * 9 / 16 = 1080) while 1920x1088 does not.
     * The smallest area that covers the window wins, otherwise the largest smaller one; with no
     * match choices[0] is returned unchecked, and an empty array throws there.
     */
    private Size pickSizeMatchAspectRation(Size[] choices, int previewWidth, int previewHeight, int maxWidth,
                                           int maxHeight, Size aspectRatio) {
        LogInternal("pickSizeMatchAspectRation: viewWidth:" + previewWidth + " ViewHeight:" + previewHeight + " aspectRatio:" + aspectRatio.toString());
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();

        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= previewWidth && option.getHeight() >= previewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            return choices[0];
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    private static class CompareSizesByArea implements Comparator<Size> {

        /**
         * Sign of the area difference: negative when lhs covers fewer pixels, zero for equal
         * areas, positive otherwise.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Receives session state codes from the controller: 1 starts the preview, 4 and 2 only relay
     * start and close to the preview callback, and other codes are ignored. leavePreview clears
     * mPreviewCallback before closing the session, so that close notification is dropped.
     */
    private CaptureSessionCtrl.SessionStateListener mSessionStateListener = new CaptureSessionCtrl.SessionStateListener() {
        @Override
        public void onSessionStateChange(int state) {
            switch(state) {
                case 1:
                    //session created
                    mSessionCtrl.startPreview();
                    break;

                case 4:
                    //preview started, don't invoke start preview again
                    if(mPreviewCallback != null) {
                        mPreviewCallback.OnPreviewStart();
                    }
                    break;

                case 2:
                    //session closed
                    if(mPreviewCallback != null) {
                        mPreviewCallback.OnPreviewClose();
                    }
                    break;
            }
        }
    };

    /**
     * Maps mode 1 to video, 0 to photo and 2 to timelapse, each given the recorder kept for that
     * mode; any other mode yields null.
     */
    private CaptureSessionCtrl prepareSessionController(int mode) {
        CaptureSessionCtrl controller = null;
        switch (mode) {
            case 1:
                controller = new VideoSessionCtrl(mContext, mBus, mVideoRecordController);
                break;

            case 0:
                controller = new PhotoSessionCtrl(mContext, mBus, mPhotoRecordController);
                break;

            case 2:
                controller = new TimelapseSessionCtrl(mContext, mBus, mTimelpaseRecorder);
                break;
        }
        return controller;
    }

    /**
     * Runs from closeCamera and from the device disconnect and error callbacks. It takes the
     * permit, closes the session and device, drops the event handler, returns to state 1 and sends
     * OnCameraClosed once before clearing mOpenCallback. Exceptions inside are swallowed, while
     * the finally block always gives a permit back and clears mProperties, so the next openCamera
     * reopens the device.
     */
    private void closeCameraInternal(boolean bcloseMode) {
        synchronized (mStateTransitLock) {
            if(mState != 3) {
                //the state does not need to wait the semaphore for camera close,
                //however, when SessionController is ongoing to create the session,
                //it need to wait for the semaphore, thus, add this procedure
                mOpenCloseSemaphore.release();
            }
        }

        try {
            long start = System.currentTimeMillis();
            // The wait happens after the state lock is released, so other transitions are not
            // blocked for up to 2000 ms.
            mOpenCloseSemaphore.tryAcquire(OPEN_CLOSE_WAIT_TIME, TimeUnit.MILLISECONDS);
            long end = System.currentTimeMillis();
            LogInternal("closeCameraInternal acquireSemaphoreTime:" + (end - start));

            if (mSessionCtrl != null) {
                mSessionCtrl.closeSession();
            }
            // With no open device there is nothing to close here.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            if(mBus != null) {
                if(mCtrlEventHandle != null) {
                    // Otto throws when the handler is not registered; that is ignored so the close
                    // still reaches state 1 and the callback.
                    try {
                        mBus.unregister(mCtrlEventHandle);
                        mCtrlEventHandle = null;

                    } catch (Exception e) {

                    }
                }
            }

            mState = 1;

            // Clearing the callback after notifying means a second close or a later device error
            // reports nothing until openCamera sets a new one.
            if(mOpenCallback != null) {
                mOpenCallback.OnCameraClosed();
                mOpenCallback = null;
            }

        } catch (Exception e) {

        } finally {
            mOpenCloseSemaphore.release();
            mProperties = null;

        }
    }

    /**
     * Acts only in state 4: drops the preview callback and event handler and closes the capture
     * session but keeps the device open, returning to state 3 so startPreview can run again. In
     * any other state it does nothing.
     */
    @Override
    public void leavePreview() {
        synchronized (mStateTransitLock) {
            //check session close
            if(mState == 4) {
                mPreviewCallback = null;
                if(mBus != null) {
                    if(mCtrlEventHandle != null) {
                        mBus.unregister(mCtrlEventHandle);
                        mCtrlEventHandle = null;
                    }
                }

                if(mSessionCtrl != null) {
                    mSessionCtrl.closeSession();
                }

                mState = 3;
            }
        }
    }

    /**
     * Posts the UI's control object on the bus, where registered objects such as the handler from
     * startPreview can receive it.
     */
    @Override
    public void sendCtrlEvent(Object eventAction) {
        if(mBus != null) {
            mBus.post(eventAction);
        }
    }

    /**
     * Every log line uses the tag CameraCtrlV2 at info level with a [QCamera] prefix.
     */
    private void LogInternal(String msg) {
        Log.i("CameraCtrlV2", "[QCamera]: " + msg);
    }
}
