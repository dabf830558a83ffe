/*
 * Runs the camera screen. It loads a saved CameraConfig when attached, checks camera and audio
 * permissions on resume, and opens the camera through a CameraControllerInterface once the preview
 * TextureView has a surface. UI events reach handleEvent and become controller calls for focus,
 * capture, recording, lens switch and config updates. The controller reports back through
 * mCameraCallback, which sizes and binds the preview surface, starts preview and posts recording
 * UI updates to the main thread. mRemoteControlCallback is registered with the CameraEventManager
 * singleton after initialization and cleared on close; onPause closes the camera and saves the
 * config back to shared preferences.
 */
package com.lanmetro.camera2lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.camera2lib.camera.CameraConfig;
import com.lanmetro.camera2lib.camera.CameraControlWrapper;
import com.lanmetro.camera2lib.camera.CameraControllerInterface;
import com.lanmetro.camera2lib.camera.CameraEventManager;
import com.lanmetro.camera2lib.camera.RecordStateRunnable;
import com.lanmetro.camera2lib.sensor.OrientationDetector;

import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CameraFragment extends CameraBaseFragment {
    private static final String TAG = "CameraFragment";

    /**
     * Argument key holding the start mode; onAttach reads it back into mUiMode.
     */
    public static final String CAMERA_START_MODE = "CAMERA_START_MODE";

    private final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Fetched from CameraControlWrapper on the first startInitCamera and reused after that; it is
     * null until then, so many paths check it first.
     */
    private CameraControllerInterface mCameraControl;

    /**
     * Written on the main thread in OnDeterminePreviewViewSize and returned by
     * getCurrentPreviewSize; null until the controller reports a size.
     */
    private Size mPreviewSize = null;

    /**
     * True once the TextureView has a SurfaceTexture; set by the preview-available event or by the
     * check in onResume, and cleared in onPause.
     */
    private boolean isPreviewSurfaceAvailable = false;

    /**
     * Set when openCamera runs before the surface exists; the preview-available event then opens
     * the camera and clears it, so a deferred open happens once.
     */
    private boolean waitPreviewSurfaceAvailable = false;

    /**
     * Loaded in onAttach, replaced by the controller's config in OnCameraInitialized, and saved in
     * onPause.
     */
    private CameraConfig mCameraConfig = null;

    /**
     * Set by StopCapture just before it stops recording; OnStopRecordingVideo reads it to skip the
     * preview restart and then clears it.
     */
    private boolean closeCommandNotFromUser = false;

    /**
     * Blocks a second start-video event while the environment check is still pending; the
     * RecordStateRunnable clears it when it ends.
     */
    private boolean recordStateEnterFlag = false;

    /**
     * Set when recording has to wait for the switch to the low-speed output size; OnPreviewStart
     * consumes it and starts recording on the reconfigured preview.
     */
    private boolean waitConfigChangeAndStartRecord = false;

    /**
     * The start mode goes into the arguments Bundle, which the framework keeps across fragment
     * recreation, and onAttach reads it back.
     */
    public static Fragment newInstance(int startWith){
        Fragment f = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt(CAMERA_START_MODE, startWith);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no arguments, mUiMode keeps the value the base class gave it.
        if(getArguments() != null)
            mUiMode = getArguments().getInt(CAMERA_START_MODE);
        // The app's external cache folder and the public DCIM folder go into the config, which is
        // handed to the controller when the camera opens.
        String cachePath = context.getExternalCacheDir().getPath();
        String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

        // Saved settings are loaded first, then overwritten with this launch's mode and paths; the
        // capture group count rises once per attach, and UpdateTransferStatus compares against
        // that group.
        mCameraConfig = CameraConfig.getConfigFromSharePreference(context);
        mCameraConfig.setRecordMode(mUiMode);
        mCameraConfig.setCacheFolderPath(cachePath);
        mCameraConfig.setCameraAlbumPath(albumPath);
        mCameraConfig.increaseCaptureGroupCount(getActivity());

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // onAttach runs before onViewCreated, so the flash button and facing UI start from the
        // saved config.
        if(mCameraConfig != null) {
            if(mflashButton != null) {
                mflashButton.setFlashMode(mCameraConfig.getFlashMode());
            }
            updateUIFacing(mCameraConfig.getLensFacing());
        }
    }

    @Override
    protected void handleEvent(int event, Object data){

        // Events are routed by bit. 1029 is 0x405, so it has the 0x400 bit and goes to this
        // switch; 2048 is exactly 0x800. An event with both bits set would reach only this first
        // branch.
        if((event & 0x400) > 0) { // camera notification event

            switch(event){
                case 1029: // focus touched
                    // Ignored while the camera is closed; data must be a Point, and it is passed
                    // with the focus indicator's width and the preview view's size.
                    if(mCameraControl != null && mCameraControl.isCameraOpened()) {
                        Point touchCenter = (Point) data;
                        mCameraControl.doTouchFocus(touchCenter.x, touchCenter.y, focusEffectImageView.getWidth(),
                                mPreviewTextureView.getWidth(), mPreviewTextureView.getHeight());
                    }
                    break;
                case 1032: // single tap capture
                    if(mCameraControl != null && mCameraControl.isCameraOpened()) {
                        if(mCameraConfig != null){
                            // The current device orientation is converted by OrientationDetector
                            // before it is passed to the capture call.
                            mCameraControl.takeSinglePicture(OrientationDetector.getSurfaceDefineOrientation(mOrientation));
                        }
                    }
                    break;
                case 1035: // start video
                    // If no environment check is registered, nothing happens and the flag stays
                    // false. Otherwise the check receives a RecordStateRunnable, and the state
                    // fields of that runnable pick the recording path.
                    if(!recordStateEnterFlag) {
                        CameraEventManager.ICameraEnvironmentCheck cameraOperationCallback = CameraEventManager.getInstance().getEnvironmentCheck();
                        if(cameraOperationCallback != null) {
                            recordStateEnterFlag = true;
                            cameraOperationCallback.isVideoRecordable(new RecordStateRunnable() {

                                @Override
                                public void run() {
                                    // There are three paths: record with first argument 1 when the
                                    // state says to write to the camera roll; record with 0
                                    // normally; or, in a low-speed environment, make sure the
                                    // output size is lowConnectionSpeedOutputSize before
                                    // recording. If recording is not allowed or the camera is
                                    // closed, the shutter icon is turned back off.
                                    if (state.isCanStartRecord() && mCameraControl.isCameraOpened() && mCameraConfig != null) {
                                        if (state.isWriteToCameraRoll()) {
                                            mCameraControl.startRecordVideo(1,
                                                    OrientationDetector.getSurfaceDefineOrientation(mOrientation));
                                        } else {
                                            if(!state.isTUTKLowConnectionSpeedEnvironment) {
                                                mCameraControl.startRecordVideo(0,
                                                        OrientationDetector.getSurfaceDefineOrientation(mOrientation));
                                            }else{
                                                // The dialog appears only when the output is not yet
                                                // the low-speed size and the warning setting is on.
                                                // OK switches the config and defers the start;
                                                // Cancel finishes the activity.
                                                if(!mCameraConfig.getOutputSize().equals(CameraConfig.lowConnectionSpeedOutputSize) &&
                                                        CameraConfig.showTUTKConnectionWarning(getActivity())){
                                                    String message = getActivity().getString(R.string.str_video_record_under_tutk_support_message, "240P");
                                                    QBU_DialogManager.showMessageDialog2WithVersionCheck(getActivity(),
                                                            getActivity().getString(R.string.app_name),
                                                            message ,
                                                            true,
                                                            getActivity().getString(R.string.str_do_not_show_this_message_again),
                                                            new CompoundButton.OnCheckedChangeListener() {
                                                                @Override
                                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                    // Checking "do not show again" stores the inverse,
                                                                    // so the warning setting becomes false.
                                                                    CameraConfig.setTUTKConnectionWarningDisplaySetting(getActivity(), !isChecked);
                                                                }
                                                            },
                                                            getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Recording does not start here; OnPreviewStart
                                                                    // starts it after the controller applies the updated
                                                                    // config and preview runs again.
                                                                    mCameraConfig.setLowConnectionSpeedFlag(true);
                                                                    waitConfigChangeAndStartRecord = true;
                                                                    mCameraControl.updateCameraConfig(mCameraConfig);
                                                                }
                                                            },
                                                            getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Activity activity = getActivity();
                                                                    if(activity != null)
                                                                        activity.finish();
                                                                }
                                                            }
                                                    );
                                                }else{ // start record
                                                    // When the warning is suppressed, recording starts
                                                    // at once if the output is already the low-speed
                                                    // size. Otherwise the config is switched silently
                                                    // and the start is deferred, as in the dialog's OK
                                                    // path.
                                                    if(mCameraConfig.getOutputSize().equals(CameraConfig.lowConnectionSpeedOutputSize)) {
                                                        mCameraControl.startRecordVideo(0,
                                                                OrientationDetector.getSurfaceDefineOrientation(mOrientation));
                                                    }else{
                                                        mCameraConfig.setLowConnectionSpeedFlag(true);
                                                        waitConfigChangeAndStartRecord = true;
                                                        mCameraControl.updateCameraConfig(mCameraConfig);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        getShutterButton().updateIconOnOff(false);
                                    }
                                    // Cleared on every path so the next start-video event is
                                    // accepted.
                                    recordStateEnterFlag = false;
                                }
                            });
                        }
                    }
                    break;

                case 1036: // stop video
                    if(mCameraControl != null && mCameraControl.isCameraOpened()) {
                        if (mCameraConfig != null) {
                            mCameraControl.stopRecordVideo();
                        }
                    }
                    break;

                case 1028: // switch camera
                    // data must be an Integer facing value. The config is updated first, so the
                    // reopen, or the deferred open if the surface is not ready, uses the new lens.
                    int facing = (Integer)data;

                    mCameraConfig.setLensFacing(facing);
                    openCamera(); // reopen camera
                    break;

                case 1031: // config changed
                    int settingCode = (Integer) data;
                    // Only setting code 0 pushes the whole config to the controller; other codes
                    // are ignored here.
                    if(settingCode == 0){
                        if(mCameraControl.isCameraOpened() && mCameraConfig != null){
                            mCameraControl.updateCameraConfig(mCameraConfig);
                        }
                    }
                    break;
                case 1026: // flash button
                    int flashMode = (Integer) data;
                    // Flash and mute are only stored in mCameraConfig. That config is handed to
                    // the controller on the next open or config update, and it is saved in
                    // onPause.
                    if(mCameraControl.isCameraOpened() && mCameraConfig != null){
                        mCameraConfig.setFlashMode(flashMode);
                    }
                    break;
                case 1030: // mute button
                    int muteMode = (Integer) data;
                    if(mCameraControl.isCameraOpened() && mCameraConfig != null){
                        mCameraConfig.setMuteMode(muteMode);
                    }
                    break;
            }
        }else if((event & 0x800) >0){ // preview state event

            switch(event){
                case 2048: // preview surface available
                    // Set even when no open is pending, so a later openCamera proceeds at once.
                    isPreviewSurfaceAvailable = true;
                    if(waitPreviewSurfaceAvailable){
                        Log.i(TAG, "CAMERA_UI_CREATE_EVENT_ON_PREVIEW_SURFACE_AVAILABLE : waitPreviewSurfaceAvailable"+waitPreviewSurfaceAvailable);
                        if(mCameraControl != null) {
                            mCameraControl.openCamera(mCameraConfig, mCameraCallback);
                        }
                        waitPreviewSurfaceAvailable = false;
                    }
                    break;
            }
        }

    }

    @Override
    protected Size getCurrentPreviewSize(){
        return mPreviewSize;
    }

    /***********************************************************
     *  Lifecycle
     **********************************************************/

    @Override
    public void onResume() {
        super.onResume();
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            // Already have permission, do the thing
            if (mPreviewTextureView != null && mPreviewTextureView.getSurfaceTexture() != null) {
                isPreviewSurfaceAvailable = true;
            } else {
                isPreviewSurfaceAvailable = false;
            }
            startInitCamera();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    REQUEST_CAMERA_PERMISSION, perms);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mCameraControl != null){
            // A recording cut off by pause is reported to the event manager; OnPreviewStart later
            // checks showResumeRecord to restart it.
            if(mCameraControl.getCameraState() == 5){ // recording video
                CameraEventManager.getInstance().notifyResumeRecord(true);
            }
            mCameraControl.closeCamera();
        }
        // Reset here so the next resume checks the surface again before opening.
        isPreviewSurfaceAvailable = false;
        if(mCameraConfig != null){
            CameraConfig.saveConfigToSharePreference(getActivity(), mCameraConfig);
        }
    }

    @Override
    public void onDetach() {
        // The warning toast uses the application context and is posted to the main looper, so it
        // can still show after this fragment has detached.
        CameraEventManager.ICameraEnvironmentCheck cameraOperationCallback = CameraEventManager.getInstance().getEnvironmentCheck();

        final Context tContext = getContext().getApplicationContext();
        if(cameraOperationCallback != null && cameraOperationCallback.hasTaskExecuting()){

            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(tContext, tContext.getString(R.string.str_upload_is_not_yet_complete_do_not_close_app), Toast.LENGTH_LONG).show();
                }
            });
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /***********************************************************
     *  Callback from EasyPermissions.
     **********************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding the result lets EasyPermissions call the @AfterPermissionGranted method once
        // permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /***********************************************************
     *  Camera Init and Manage
     **********************************************************/
    @AfterPermissionGranted(REQUEST_CAMERA_PERMISSION) // this handle if permission return after onResume())
    private void startInitCamera() {
        // init Showcase
        CameraEventManager.ICameraEnvironmentCheck cameraOperationCallback = CameraEventManager.getInstance().getEnvironmentCheck();
        // The showcase overlay is requested every time initialization runs, including each resume
        // with permissions.
        if(cameraOperationCallback != null) {
            cameraOperationCallback.overlayShowcaseRequest(mUiMode, getActivity());
        }

        // The controller is reused across resumes, but prepare runs before every open.
        if(mCameraControl == null) {
            mCameraControl = CameraControlWrapper.getControlInterface();
        }
        mCameraControl.prepare(getActivity());

        openCamera();
    }

    /**
     * Used for the first open and for the reopen after a lens switch; it always uses the current
     * mCameraConfig.
     */
    private void openCamera() {
        Log.i(TAG, "createPreviewSession()");
        // open now if the preview surface is ready, otherwise wait until it becomes available
        if (isPreviewSurfaceAvailable) {
            Log.i(TAG, "createPreviewSession() : isPreviewSurfaceAvailable" + isPreviewSurfaceAvailable);
            mCameraControl.openCamera(mCameraConfig, mCameraCallback);
        } else {
            waitPreviewSurfaceAvailable = true;
        }
    }

    /**
     * Controller callbacks; any UI work in them is posted to the main thread.
     */
    private final CameraControllerInterface.ControlStateCallBack mCameraCallback = new CameraControllerInterface.ControlStateCallBack(){

        @Override
        public void OnUseDefaultConfig(CameraConfig defaultConfig) {
        }

        @Override
        public void OnConfigUpdate() {
        }

        @Override
        public void OnPreviewStart() {
            // A pending low-speed start takes priority. Otherwise, a recording interrupted by
            // onPause is resumed only when showResumeRecord and the auto-resume preference both
            // allow it; autoStartRecord prevents a second start.
            boolean autoStartRecord = false;
            if(waitConfigChangeAndStartRecord) {
                mCameraControl.startRecordVideo(0,
                        OrientationDetector.getSurfaceDefineOrientation(mOrientation));
                waitConfigChangeAndStartRecord = false;
                autoStartRecord = true;
            }

            if(!autoStartRecord) {
                if (CameraEventManager.getInstance().showResumeRecord() && CameraConfig.isAutoResumeFromPhotoCall(getActivity())) {
                    mCameraControl.startRecordVideo(0,
                            OrientationDetector.getSurfaceDefineOrientation(mOrientation));
                }
            }
        }

        @Override
        public Size OnDeterminePreviewViewSize(){
            // Returns null before the view exists, so the controller gets the view's current
            // laid-out size.
            return mPreviewTextureView != null ?
                    new Size(mPreviewTextureView.getWidth(), mPreviewTextureView.getHeight()) : null;
        }

        @Override
        public void OnDeterminePreviewViewSize(final Size previewSize) {
            Log.i(TAG, "OnDeterminePreviewViewSize width:"+previewSize.getWidth()+" height:"+previewSize.getHeight());
            if(mPreviewTextureView != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Width and height are swapped for the aspect ratio: a 1920x1080 preview
                        // gives setAspectRatio(1080, 1920), while the texture buffer keeps
                        // 1920x1080.
                        mPreviewSize = previewSize;
                        SurfaceTexture texture = mPreviewTextureView.getSurfaceTexture();
                        if(texture != null) {
                            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                        }
                        mPreviewTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                    }
                });
            }
        }

        @Override
        public Surface OnBindPreviewViewOutputSurface(Size previewSize) {
            Log.i(TAG, "ControlStateCallBack -- OnBindPreviewViewOutputSurface()");
            // Each call wraps the same SurfaceTexture in a new Surface.
            return mPreviewTextureView != null ? new Surface(mPreviewTextureView.getSurfaceTexture()) : null;
        }

        @Override
        public void OnCameraInitialized(CameraConfig currentConfig) {
            Log.i(TAG, "ControlStateCallBack -- OnCameraInitialized()");
            // The controller's config replaces the local one, so later edits and the save in
            // onPause use what the controller reported.
            mCameraConfig = currentConfig;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUIFacing(mCameraConfig.getLensFacing());
                    if (mCameraConfig.getRecordMode() == 1) { // video mode
                        mflashButton.setVisibility(View.GONE);
                    } else {
                        mflashButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The remote interface is registered only after initialization and is set back to null
            // in OnCameraClosed.
            CameraEventManager.getInstance().setCameraControlInterface(mRemoteControlCallback);
            mCameraControl.startPreview();
        }

        @Override
        public void OnCameraClosed() {
            CameraEventManager.getInstance().setCameraControlInterface(null);
        }

        @Override
        public void OnVideoStartRecording() {
            // UI updates are skipped once the fragment is being removed or is no longer added,
            // because getActivity may then return null.
            if(!isRemoving() && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Transfer sizes reset to 0MB when recording starts; UpdateTransferStatus
                        // updates them afterwards.
                        getVideoStatusPanel().updateRecordingFileInfo("0MB", "0MB", true);
                        handleStartRecordingVideo();
                    }
                });
            }
        }

        @Override
        public void OnStopRecordingVideo() {
            // When the stop came from the StopCapture remote command, the preview is not restarted
            // and the UI is not switched back. StopCapture sets this flag and it is cleared after
            // each stop.
            if(mCameraControl != null && !closeCommandNotFromUser) {
                mCameraControl.startPreview();
                handleStopRecordingVideo();
            }
            // Cleared even when the check skipped the restart, so one StopCapture affects only the
            // next stop.
            closeCommandNotFromUser = false;
        }

        @Override
        public Surface getPreviewSurface(Size previewSize) {
            Surface surface = null;
            if(mPreviewTextureView != null){
                SurfaceTexture texture = mPreviewTextureView.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                surface = new Surface(mPreviewTextureView.getSurfaceTexture());
            }
            return surface;
        }

        @Override
        public void UpdateVideoRecordingTime(final boolean show, final long time){
            if(!isRemoving() && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strTimeInfo = null;
                        if (show) { // show information flag
                            // For example, time 3725000 ms gives 1 hour, 62 % 60 = 2 minutes and 5
                            // seconds, so "01:02:05"; hours wrap at 24. When show is false, a null
                            // string is passed.
                            strTimeInfo = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(time) % 24,
                                TimeUnit.MILLISECONDS.toMinutes(time) % 60,
                                TimeUnit.MILLISECONDS.toSeconds(time) % 60);
                        }
                        getVideoStatusPanel().updateRecordingTime(strTimeInfo, show);

                    }
                });
            }
        }

        @Override
        public void ShowDebugMessageOnScreen(final String message){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDebugInfoText(true, message);
                }
            });
        }
    };

    /**
     * Registered with CameraEventManager in OnCameraInitialized so outside code can stop capture
     * and report upload progress.
     */
    private CameraEventManager.ICameraControlInterface mRemoteControlCallback = new CameraEventManager.ICameraControlInterface(){

        @Override
        public boolean StopCapture(String flagAddAt, boolean isClose) {
            // The stop is posted to the UI thread, and the flag is set immediately before
            // stopRecordVideo. The method returns true whether or not the camera was open, and
            // isClose finishes the activity either way.
            if(mCameraControl.isCameraOpened() && mCameraConfig != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeCommandNotFromUser = true;
                        mCameraControl.stopRecordVideo();
                    }
                });
            }
            if(isClose){
                Activity activity = getActivity();
                if(activity != null)
                    activity.finish();
            }
            return true;
        }

        @Override
        public void UpdateTransferStatus(final int groupdId, final String transferredSize, final String totalSize) {
            if(!isRemoving() && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is shown only for the current capture group; reports for other
                        // groups are dropped.
                        if(mCameraConfig.getCaptureGroup() == groupdId) {
                            getVideoStatusPanel().updateRecordingFileInfo(transferredSize, totalSize, true);
                        }
                    }
                });
            }
        }

        @Override
        public void UpdateNetworkStatus(int connectType) {

        }

        @Override
        public int getCameraState() {
            // Returns 0 for state and -1 for record mode before the controller exists.
            return mCameraControl != null? mCameraControl.getCameraState() : 0;
        }

        @Override
        public int getCameraRecordMode() {
            return mCameraControl != null? mCameraControl.getRecordMode() : -1;
        }
    };

    public boolean handleKeyDown(int keyCode, KeyEvent event){
        boolean handled = false;
        // Either volume key acts as the shutter while the camera is open. It is reported as
        // handled even when the camera is closed; other keys return false so the caller can handle
        // them.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if(mCameraControl != null && mCameraControl.isCameraOpened()) {
                if(mUiMode == 0){ // capture image mode
                    mShutterButton.performClick();
                }else{
                    mShutterButton.performClick();
                }
            }
            handled = true;
        }
        return handled;
    }
}
