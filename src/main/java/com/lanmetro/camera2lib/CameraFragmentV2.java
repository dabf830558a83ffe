/*
 * Runs a camera screen on top of a shared controller from QCamera2, with setup driven by the
 * fragment lifecycle. onAttach reads the mode, app version and open state from the arguments and
 * prepares the controller. onStart then runs a permission check, and its callback opens the camera
 * with the mode's default properties. The open callback starts preview at once if the texture view
 * already has a surface; otherwise it sets a flag that control event 3 consumes later. UI controls
 * arrive in onCtrlEvent as integer IDs and become focus, photo, video or timelapse events sent to
 * the controller. onPause closes the camera and records whether to reopen it on resume and whether
 * to restart a running capture once preview starts again.
 */
package com.lanmetro.camera2lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.camera2lib.camera.CameraCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.CaptureSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.PhotoSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.TimelapseSessionCtrl;
import com.lanmetro.camera2lib.camera.CaptureSession.VideoSessionCtrl;
import com.lanmetro.camera2lib.camera.CheckRecordStateRunnable;
import com.lanmetro.camera2lib.camera.CtrlResponse;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.lanmetro.camera2lib.sensor.CameraLocationHelper;
import com.lanmetro.camera2lib.sensor.OrientationDetector;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Permission denials reported by EasyPermissions are forwarded to mPermissionChecker. The grant
 * path runs through that checker's own callback instead of onPermissionsGranted here.
 */
public class CameraFragmentV2 extends CameraBaseFragmentV2 implements EasyPermissions.PermissionCallbacks{

    // fragment argument keys
    public final static String CAMERA_MODE     = "START_MODE";
    public final static String STATION_VERSION = "PhotoStationVersion";
    /**
     * Written only when newInstance gets a non-null state, so reading it back can yield null.
     */
    public final static String OPEN_STATE      = "CAMERA_OPEN_STATE";

    private static final int REQUEST_CAMERA_PERMISSION = 1024;

    /**
     * Assigned and prepared in onAttach; every lifecycle method and control case below
     * dereferences it, so they all rely on onAttach having run first.
     */
    private CameraCtrl mCamera;
    /**
     * Starts at -1 until the arguments are read, and control 0 replaces it. It chooses the default
     * properties and the replay branch in OnPreviewStart, where 0 uses photo, 1 video and 2
     * timelapse properties.
     */
    int mBundleMode = -1;
    String mBundleAppVersion = "";
    /**
     * May be null. It is handed to the preview callback and to the start events, and control 321
     * checks it for null before reading hasNetworkConnection.
     */
    QCamera2.OpenState mCameraOpenState;
    /**
     * Shared, mutable property object: controls 4, 321 and 325 edit it in place before pushing it
     * to the controller, and handleOnPermissionGranted does nothing while it is still null.
     */
    private CameraProperties mProperties;
    /**
     * Set when the camera opens before the texture view has a surface; control 3 clears it and
     * starts the preview that was put off.
     */
    private boolean mFlagWaitSurfaceAvailable = false;
    /**
     * Set just before preview is restarted for low-resolution recording, so that the next
     * OnPreviewStart sends the video start event exactly once.
     */
    private boolean waitAndStart = false;
    /**
     * Set in onPause only when a capture is running and the resume preference is on;
     * OnPreviewStart clears it after replaying the matching start control.
     */
    private boolean mAutoResumeFlag = false;
    /**
     * Becomes true only after handleOnPermissionGranted has opened the camera, and onStart resets
     * it, so it tells onPause whether there is an open to repeat.
     */
    private boolean mPermissionHandled = false;
    /**
     * If the fragment is only paused, onStart is skipped and onResume reopens the camera directly.
     * If it was stopped, onStart clears this flag and the permission check reopens the camera, so
     * the camera is not opened twice.
     */
    private boolean mReopenOnResume = false;
    /**
     * Rebuilt on every onStart. The permission result methods below use it only when it is
     * non-null.
     */
    QBU_DynamicPermission mPermissionChecker = null;

    /**
     * The mode and version are always stored. The open state is stored only when it is non-null,
     * so onAttach can read back null for it.
     */
    public static CameraFragmentV2 newInstance(int mode, QCamera2.OpenState state,String appVersion) {
        CameraFragmentV2 fragment = new CameraFragmentV2();
        Bundle bundle = new Bundle();
        bundle.putInt(CAMERA_MODE, mode);
        bundle.putString(STATION_VERSION,appVersion);
        if(state!=null) {
            bundle.putParcelable(OPEN_STATE, state);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the arguments are missing, the NullPointerException is swallowed and the fields keep
        // -1, an empty string and null. A missing mode key inside existing arguments reads as 0.
        try {
            Bundle bundle = getArguments();

            // Get camera open mode from fragment arguments
            mBundleMode = bundle.getInt(CAMERA_MODE);
            mBundleAppVersion = bundle.getString(STATION_VERSION);
            mCameraOpenState = bundle.getParcelable(OPEN_STATE);

        }catch (Exception e){
        }

        // The controller comes from the activity-wide QCamera2 instance and is prepared on every
        // attach, before any open call.
        mCamera = QCamera2.getInstance(getActivity()).getCameraController();
        mCamera.prepare();
    }

    @Override
    protected boolean isSupportBurstAndTimelapse() {
        // Burst and timelapse support is decided only from the app version string passed in the
        // arguments.
        return CameraPreference.isSupportBurstAndTimelapse(mBundleAppVersion);
    }

    @Override
    public CameraProperties getDefaultProperties() {
        // Besides returning the defaults, it stores them in mProperties, so later controls and the
        // permission handler work on the same object.
        mProperties = CameraPreference.getDefaultPropertiesByMode(getActivity(), mBundleMode);
        return mProperties;
    }

    /**
     * IDs with bit 0x100 set are dropped while canUIControl() is false. For example, 289 is 0x121
     * and is ignored, while 0 to 4 always run. A cast of arg in any case throws if the caller
     * passes the wrong type.
     */
    @Override
    protected void onCtrlEvent(int controlId, Object arg) {
        // controls with flag 0x100 are only handled while the UI may be operated
        if ((controlId & 0x100) > 0) {
            if (!canUIControl()) {
                return;
            }
        }
        switch (controlId) {
            /* open camera in the given mode */
            case 0: {
                // arg must be an Integer mode. The properties are rebuilt for that mode and the
                // camera is reopened through the same open callback, which starts preview again.
                mBundleMode = (int) arg;

                mProperties = CameraPreference.getDefaultPropertiesByMode(getActivity(), mBundleMode);
                mCamera.openCamera(mProperties, mOpenCameraCallback);
                break;
            }
            /* switch camera facing */
            case 1: {
                // Any non-zero facing becomes 0 and 0 becomes 1. The value is saved to the
                // CAMERA_FACING preference before the properties for the current mode are reloaded
                // and the camera reopened.
                int currentFacing = mProperties.facing;
                if (currentFacing != 0) {
                    currentFacing = 0;
                } else {
                    currentFacing = 1;
                }
                CameraPreference.updateInt(getActivity(), "CAMERA_FACING", currentFacing);
                mProperties = CameraPreference.getDefaultPropertiesByMode(getActivity(), mBundleMode);
                mCamera.openCamera(mProperties, mOpenCameraCallback);

                break;
            }
            /* restart preview */
            case 2: {
                int action = (int) arg;
                // Only action 0 restarts the preview, leaving the old preview before starting a
                // new one; other values do nothing.
                if (action == 0) {
                    mCamera.leavePreview();
                    mCamera.startPreview(mPreviewSurfaceCallback, this);
                }
                break;
            }
            /* render surface texture became available */
            case 3: {
                // Acts only if the open callback put preview off for lack of a surface, and starts
                // preview only while the controller still reports state 3.
                if (mFlagWaitSurfaceAvailable) {
                    mFlagWaitSurfaceAvailable = false;

                    if (mCamera.isState(3)) {
                        mCamera.startPreview(mPreviewSurfaceCallback, this);
                    }
                }
                break;
            }
            /* update flash property */
            case 4: {
                int flash = (int) arg;
                // Changes the shared properties in place and pushes them with update type 1.
                mProperties.flash = flash;
                mCamera.updateProperty(mProperties, 1);
                break;
            }
            /* Control focus */
            case 257: {
                // Controls 257 and 258 send focus events of type 0 and 1, passing arg through
                // unchanged.
                mCamera.sendCtrlEvent(new CaptureSessionCtrl.FocusEvent(0, arg));
                break;
            }
            case 258: {
                mCamera.sendCtrlEvent(new CaptureSessionCtrl.FocusEvent(1, arg));
                break;
            }
            /* Control photo mode operation */
            case 289: {
                // Orientation is taken when the control fires and captured by the runnable, so the
                // event carries the orientation at the time of the tap, even if the check calls
                // run later.
                int orientation = OrientationDetector.getSurfaceDefineOrientation(mOrientation);
                // The event is sent from the runnable given to checkModeStartRecordState, so it
                // goes out only if that check calls run.
                QCamera2.getInstance(getActivity()).checkModeStartRecordState(getActivity(), mBundleMode, mCameraOpenState, new CheckRecordStateRunnable() {
                    @Override
                    public void run() {
                        mCamera.sendCtrlEvent(new PhotoSessionCtrl.PhotoEvent(0, orientation,mCameraOpenState));
                    }
                });
                break;
            }
            case 290: {
                final int orientation = OrientationDetector.getSurfaceDefineOrientation(mOrientation);
                QCamera2.getInstance(getActivity()).checkModeStartRecordState(getActivity(), mBundleMode, mCameraOpenState, new CheckRecordStateRunnable() {
                    @Override
                    public void run() {
                        mCamera.sendCtrlEvent(new PhotoSessionCtrl.PhotoEvent(1, orientation,mCameraOpenState));
                    }
                });
                // leavingShtterMode is cleared by 290 and 292 and set by 291, tracking whether the
                // continuous photo operation is being left.
                leavingShtterMode = false;
                break;
            }
            case 291:{
                // Stop-type events need no orientation or open state, so 0 and null are passed.
                mCamera.sendCtrlEvent(new PhotoSessionCtrl.PhotoEvent(2,0,null));
                leavingShtterMode = true;
                break;
            }
            case 293: {
                mCamera.sendCtrlEvent(new PhotoSessionCtrl.PhotoEvent(4,0,null));
                break;
            }
            /* burst recovery */
            case 292:{
                leavingShtterMode = false;
                // A null arg sends the plain type 3 event. Otherwise arg must be an
                // AutoBurstRecoverInfo, as OnPreviewStart builds from the saved count and file
                // name.
                final PhotoSessionCtrl.AutoBurstRecoverInfo info = (arg != null ? (PhotoSessionCtrl.AutoBurstRecoverInfo) arg : null);
                final int orientation = OrientationDetector.getSurfaceDefineOrientation(mOrientation);
                QCamera2.getInstance(getActivity()).checkModeStartRecordState(getActivity(), mBundleMode, mCameraOpenState, new CheckRecordStateRunnable() {
                    @Override
                    public void run() {
                        if(info != null) {
                            mCamera.sendCtrlEvent(new PhotoSessionCtrl.PhotoEvent(3, orientation,mCameraOpenState,info) );
                        }else{
                            mCamera.sendCtrlEvent(new PhotoSessionCtrl.PhotoEvent(3, orientation,mCameraOpenState) );
                        }
                    }
                });
                break;
            }
            /* Control video mode operation */
            case 321: {
                {
                    final int orientation = OrientationDetector.getSurfaceDefineOrientation(mOrientation);
                    // With a network connection, UI control stays disabled until the check runs
                    // the runnable. Without one, recording starts at once with no check.
                    if(mCameraOpenState != null && mCameraOpenState.hasNetworkConnection) {
                        setAllowUIControl(false);
                        QCamera2.getInstance(getActivity()).checkModeStartRecordState(getActivity(), mBundleMode, mCameraOpenState, new CheckRecordStateRunnable() {
                            @Override
                            public void run() {
                                setAllowUIControl(true);
                                CameraProperties.VideoProperties videoProperties = mProperties.getModeProperties(CameraProperties.Video);

                                // Login methods 5 and 6 force the low-resolution flag. If the
                                // current output size differs from TUTK_SIZE, recording cannot
                                // start yet: waitAndStart is set and preview is restarted, so the
                                // size changes before OnPreviewStart sends the start event.
                                int loginMethod = getLoginMethod();
                                // login methods 5 and 6 record in low resolution
                                if (loginMethod == 5 || loginMethod == 6) {
                                    videoProperties.isTUTK_LowResolutionMode = true;
                                    if (!videoProperties.outputSize.equals(CameraPreference.Video.TUTK_SIZE)) {
                                        // The warning dialog appears only while its preference
                                        // allows it. The checkbox stores the inverse of its
                                        // checked state, OK restarts preview as in the else
                                        // branch, and Cancel finishes the activity.
                                        if (CameraPreference.showTUTKConnectionWarning(getActivity())) {
                                            String message = getActivity().getString(R.string.str_video_record_under_tutk_support_message, "240P");
                                            QBU_DialogManagerV2.showMessageDialog2WithVersionCheck(getActivity(),
                                                    getActivity().getString(R.string.app_name),
                                                    message,
                                                    true,
                                                    getActivity().getString(R.string.str_do_not_show_this_message_again),
                                                    new CompoundButton.OnCheckedChangeListener() {
                                                        @Override
                                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                            CameraPreference.setTUTKConnectionWarningDisplaySetting(getActivity(), !isChecked);
                                                        }
                                                    },
                                                    getActivity().getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            waitAndStart = true;
                                                            mCamera.leavePreview();
                                                            mCamera.startPreview(mPreviewSurfaceCallback, CameraFragmentV2.this);
                                                        }
                                                    },
                                                    getActivity().getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            getActivity().finish();
                                                        }
                                                    });
                                        } else {
                                            waitAndStart = true;
                                            mCamera.leavePreview();
                                            mCamera.startPreview(mPreviewSurfaceCallback, CameraFragmentV2.this);
                                        }
                                    } else {
                                        // The output size already matches, so recording can start
                                        // without restarting preview.
                                        mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(0, orientation,mCameraOpenState));
                                    }
                                } else {
                                    // Other login methods clear the flag so that an earlier
                                    // low-resolution setting does not carry over.
                                    videoProperties.isTUTK_LowResolutionMode = false;
                                    mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(0, orientation,mCameraOpenState));
                                }
                            }
                        });
                    }else {
                        mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(0, orientation,mCameraOpenState));
                    }
                    // This break sits inside the nested block but still leaves the switch, so 321
                    // does not fall through into 322.
                    break;
                }
            }
            case 322: {
                // Cases 322 to 324 send video events of types 1 to 3 without orientation or open
                // state.
                mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(1, 0, null));
                break;
            }

            case 323: {
                mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(2, 0, null));
                break;
            }
            case 324: {
                mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(3, 0, null));
                break;
            }
            /* toggle audio mute */
            case 325:{

                // Only acts when the properties are in mode 1. audioMode 0 becomes 1 and any other
                // value becomes 0, then the update is pushed with type 2.
                if(mProperties.mode == 1){
                    CameraProperties.VideoProperties videoProperties = mProperties.getModeProperties(CameraProperties.Video);
                    if(videoProperties.audioMode == 0){
                        videoProperties.audioMode = 1;
                    }
                    else{
                        videoProperties.audioMode = 0;
                    }
                    mCamera.updateProperty(mProperties,2);
                }
                break;
            }
            /* Control timelapse mode operation */
            case 353:{
                // arg must be a non-null Boolean, since a null would throw while unboxing. Auto
                // mode sends timelapse event type 2 and manual sends type 0.
                final boolean isAutoMode = (Boolean) arg;
                final int orientation = OrientationDetector.getSurfaceDefineOrientation(mOrientation);
                QCamera2.getInstance(getActivity()).checkModeStartRecordState(getActivity(), mBundleMode, mCameraOpenState, new CheckRecordStateRunnable() {
                    @Override
                    public void run() {
                        if(isAutoMode){
                            mCamera.sendCtrlEvent(new TimelapseSessionCtrl.TimelapseEvent(2, orientation,mCameraOpenState));
                        }
                        else{
                            mCamera.sendCtrlEvent(new TimelapseSessionCtrl.TimelapseEvent(0, orientation,mCameraOpenState));
                        }
                    }
                });
                break;
            }
            case 354: {
                // Sends timelapse event type 1 with no orientation or open state.
                mCamera.sendCtrlEvent(new TimelapseSessionCtrl.TimelapseEvent(1,0,null));
                break;
            }

            default:
                break;
        }
    }

    @Override
    @Subscribe
    public void handleFocusResponse(CaptureSessionCtrl.FocusResponseEvent event) {
        super.handleFocusResponse(event);
    }

    @Override
    @Subscribe
    public void handlePhotoResponseEvent(PhotoSessionCtrl.PhotoResponseEvent event) {
        super.handlePhotoResponseEvent(event);
    }

    @Override
    @Subscribe
    public void handleVideoResponseEvent(VideoSessionCtrl.VideoResponseEvent event) {
        super.handleVideoResponseEvent(event);
    }

    @Override
    @Subscribe
    public void handleTimelapseResponse(TimelapseSessionCtrl.TimelapseResponseEvent event) {
        super.handleTimelapseResponse(event);
    }

    @Override
    @Subscribe
    public void handleNotificationMessageEvent(QCamera2.CameraNotificationMessage event) {
        super.handleNotificationMessageEvent(event);
    }

    // ------------------------------------------------------------------------
    // Lifecycle of fragment
    // ------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        // The flags are cleared so that any reopen comes from the new permission check and not
        // from onResume.
        super.onStart();
        mReopenOnResume = false;
        mPermissionHandled = false;

        //set permission checker
        mPermissionChecker = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                handleOnPermissionGranted();
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedCode) {
                // The result counts as granted only when exactly one code, 160, was denied. For
                // example, a denied list of [160] opens the camera, while [160, 150] or [130]
                // shows a toast and finishes the activity.
                if(deniedCode.size()==1 && deniedCode.get(0) == 160) { //only permission 160 denied, accept
                    handleOnPermissionGranted();
                }else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                    getActivity().finish();//if deny other permission, kill.
                }
            }
        });

        //check permission
        ArrayList<Integer> permissionList = new ArrayList<>();
        // The requested codes depend on the Android version: Tiramisu and later add 240 and 250,
        // earlier versions add 200. Codes 130, 160 and 150 are always included, and 160 and 150
        // are also passed as a second list.
        permissionList.add(130);
        if(QCL_AndroidVersion.isTiramisuOrLatter()){
            permissionList.add(240);
            permissionList.add(250);
        }else
            permissionList.add(200);

        permissionList.add(160);
        permissionList.add(150);
        mPermissionChecker.checkPermission(permissionList,new ArrayList<Integer>(){{
            add(160);
            add(150);
        }});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens only after a pause that did not stop the fragment, because onStart would
        // otherwise have cleared this flag.
        if (mReopenOnResume) {
            mReopenOnResume = false;
            handleOnPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward results to EasyPermissions
        if(mPermissionChecker!=null) {
            // EasyPermissions takes mPermissionChecker as the receiver, so the checker's
            // callbacks, not this fragment's, receive the parsed result.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mPermissionChecker);
        }
    }

    /**
     * Left empty; the grant is handled by the checker's onPermissionsGranted callback set up in
     * onStart.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denials that reach the fragment directly are passed on to the checker so its callback
        // decides what to do.
        if(mPermissionChecker!=null){
            mPermissionChecker.onPermissionsDenied(requestCode,perms);
        }
    }

    /**
     * Does nothing while mProperties is null, and then mPermissionHandled stays false. Otherwise
     * it shows the showcase for the current mode, starts location detection, checks the cache
     * folder, marks permissions handled and opens the camera.
     */
    public void handleOnPermissionGranted(){
        if(mProperties==null){
            return;
        }
        QCamera2.getInstance(getActivity()).getCameraStateCallback().checkShouldShowShowCase(getActivity(),mProperties.mode,mTopPanel.settingBtn);
        CameraLocationHelper.getInstance().startLocationDetect(getActivity());
        CameraPreference.checkInstantCacheFolder(getActivity());
        mPermissionHandled = true;
        mCamera.openCamera(mProperties, mOpenCameraCallback);
    }

    @Override
    public void onPause() {
        // Auto-resume is considered for video in mode state 1 or 2, timelapse in mode state 1, and
        // photo in mode state 2. For example, mode 2 with mode state 2 does not qualify. The
        // preference defaults to false.
        QCamera2.CameraState state = mCamera.getCameraState();
        if(state!=null){
            // remember to resume an ongoing capture when the fragment comes back
            if((state.mode == 1 && (state.modeState == 1|| state.modeState==2))
                    || (state.mode == 2 && state.modeState == 1)
                    || (state.mode == 0 && state.modeState == 2) ){

                boolean enable = CameraPreference.getAppPreference(getActivity()).getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_PHONE_CALL_RESUME", false);
                Log.i("CameraFragmentV2","AutoResume:"+enable);
                if(enable) {
                    mAutoResumeFlag = true;
                }
            }
        }
        // Taken before the camera closes, so onResume after a plain pause can reopen without a new
        // permission check.
        mReopenOnResume = mPermissionHandled;
        // Closing here means each resume must go through an open again, through onResume or the
        // onStart permission path.
        mCamera.closeCamera();

        //stop location detect
        CameraLocationHelper.getInstance().endLocationDetect();

        // The base onPause runs only after the camera is closed and location detection has ended.
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------------------
    // CaptureSessionCtrl controller callback interface
    // ------------------------------------------------------------------------
    @Subscribe
    public void HandleCtrlResponse(CtrlResponse event) {
    }

    // ------------------------------------------------------------------------
    // Camera callback method interfaces
    // ------------------------------------------------------------------------
    private CameraCtrl.PreviewCallback mPreviewSurfaceCallback = new CameraCtrl.PreviewCallback() {
        // Callback the controller uses during preview. It reads the shared fields for the open
        // state and view, and switches UI control on and off as preview starts and closes.
        @Override
        public QCamera2.OpenState getOpenState() {
            return mCameraOpenState;
        }

        @Override
        public Size getWindowSize() {
            // Returns null when there is no texture view; otherwise it returns the view's current
            // measured size.
            if (mTextureView != null) {
                int width = mTextureView.getWidth();
                int height = mTextureView.getHeight();
                return new Size(width, height);
            } else {
                return null;
            }
        }

        @Override
        public android.view.Surface acquireSurface(Size previewSize) {
            android.view.Surface surface = null;
            if (mTextureView != null) {

                // The aspect ratio change is posted to the main looper so the view is touched on
                // the main thread. Width and height are swapped, so a 1920x1080 preview sets a
                // 1080 by 1920 ratio.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        int temp_value = previewSize.getHeight();
                        int temp_value1 = previewSize.getWidth();
                        mTextureView.setAspectRatio(temp_value, temp_value1);
                    }
                });


                SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    // The buffer size is set before the Surface is built from the texture, so the
                    // surface gets the preview dimensions.
                    surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                }
                surface = new android.view.Surface(mTextureView.getSurfaceTexture());
            }
            // Null when there is no texture view.
            return surface;
        }

        @Override
        public void OnPreviewStart() {
            // Runs once per pause. It replays the start control for mBundleMode on the UI thread
            // and re-enables controls after each replay.
            if(mAutoResumeFlag){
                Log.i("CameraFragmentV2","OnPreviewStart: autoResume"+mAutoResumeFlag);
                mAutoResumeFlag = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (mBundleMode) {
                            case 0: {
                                CameraProperties.PhotoProperties photoProperties = mProperties.getModeProperties(CameraProperties.Photo);
                                Bundle bundle = getArguments();
                                int index = 0;
                                String name = null;
                                if (bundle != null) {//check if this activity support burst re-cover
                                    Bundle bundle1 = getArguments();
                                    // The argument keys are used exactly as spelled here; the
                                    // count defaults to 0 and the name to null when absent.
                                    index = bundle1.getInt("busrt_recorver_state_count");
                                    name = bundle1.getString("busrt_recorver_state_file_name");
                                    Log.i("CameraFragmentV2","OnPreviewStart: autoResume Burst recorver idx"+index);
                                    // The stored count is reset to 0 so that a later resume does
                                    // not recover the same burst again.
                                    bundle1.putInt("busrt_recorver_state_count", 0);
                                    setArguments(bundle1);
                                }
                                // Goes through onCtrlEvent, so ID 292's 0x100 bit makes it depend
                                // on canUIControl() at that moment.
                                onCtrlEvent(292, new PhotoSessionCtrl.AutoBurstRecoverInfo(index, name));
                                setAllowUIControl(true);
                            }
                            break;
                            case 1: {
                                // A null arg is fine for 321, which ignores arg.
                                onCtrlEvent(321, null);
                                setAllowUIControl(true);
                            }
                            break;
                            case 2: {
                                CameraProperties.TimelapseProperties timelapseProperties =  mProperties.getModeProperties(CameraProperties.Timelapse);
                                // Passes the saved auto flag as the Boolean that case 353 unboxes.
                                onCtrlEvent(353, timelapseProperties.isAutoTimelapse);
                                setAllowUIControl(true);
                            }
                            break;
                        }
                    }
                });
            }
            // After the low-resolution restart from control 321, the video start event is sent
            // here once with the current orientation. Otherwise the preview start just re-enables
            // UI control.
            if(waitAndStart){
                waitAndStart = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAllowUIControl(true);
                        final int orientation = OrientationDetector.getSurfaceDefineOrientation(mOrientation);
                        mCamera.sendCtrlEvent(new VideoSessionCtrl.VideoEvent(0, orientation,mCameraOpenState));
                    }
                });
            } else {
                setAllowUIControl(true);
            }
        }

        @Override
        public void OnPreviewClose() {
            // Controls gated by the 0x100 bit stay blocked from the moment preview closes until it
            // starts again.
            setAllowUIControl(false);
        }

        @Override
        public void OnPropertiesUpdate(CameraProperties cameraProperties) {
            // Property changes reported by the controller are shown through the base refreshUI.
            refreshUI(cameraProperties);
        }

        @Override
        public void OnError(int errorId, Object... message) {

        }
    };

    private CameraCtrl.OpenCameraCallback mOpenCameraCallback = new CameraCtrl.OpenCameraCallback() {
        @Override
        public void OnCameraOpened(CameraProperties cameraProperties) {
            // Without a surface texture, preview waits for control 3, which checks the flag set
            // here.
            if (mTextureView.getSurfaceTexture() != null) {
                mCamera.startPreview(mPreviewSurfaceCallback, CameraFragmentV2.this);
            } else {
                mFlagWaitSurfaceAvailable = true;
            }
        }

        @Override
        public void OnCameraClosed() {

        }

        @Override
        public void OnError(int errorCode, Object... message) {

            // error code 3: insufficient storage space
            if (errorCode == 3) {
                if(!getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.str_insufficient_storeage_space, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            LogInternal("OpenCallback - OnError : errorCode :"+errorCode);
        }
    };

    @Override
    protected void LogInternal(String message) {
        // All internal logging uses this tag with a fixed prefix, at info level.
        Log.i( "CameraFragmentV2","[QCamera]: " + message);
    }
}
