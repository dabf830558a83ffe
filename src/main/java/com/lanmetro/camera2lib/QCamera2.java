/*
 * Launches the camera screen and links it with the host app through a process-wide singleton built
 * on the application context. openCamera asks the host's CameraStateCheckCallback for free space
 * and network state, may ask the user to confirm local storage, and starts CameraActivity2 with
 * the mode, an OpenState and the server as extras. While that activity is started it registers
 * itself here, so tryCloseCamera and sendNotifyMessage can reach it. An Otto bus, shared with the
 * lazily created camera controller, carries CaptureEvents to the capture listener and also carries
 * notification messages. Set the callback before openCamera: without it, openCamera launches with
 * no checks and no OpenState.
 */
package com.lanmetro.camera2lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.preference.fix.PreferenceFragmentCompat;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.camera2lib.camera.Camera2ControllerV2;
import com.lanmetro.camera2lib.camera.CameraCtrl;
import com.lanmetro.camera2lib.camera.CheckRecordStateRunnable;
import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.lanmetro.camera2lib.recorder.CaptureListener;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QCamera2 {
    public static final boolean CAMERA_GLOBAL_DEBUG_INFO = true;
    private static final String TAG="QCamera2";
    private static QCamera2 mInstance = null;

    /**
     * Created with ThreadEnforcer.ANY, so posts are accepted from any thread and handlers run on
     * the posting thread. The controller made in getCameraController posts on this same bus.
     */
    private Bus mBus;
    private Context mCtx;
    private CaptureListener mListener;
    private CameraCtrl mCameraController;
    private CameraStateCheckCallback mStateCallback = null;

    boolean isRegisted = false;
    /**
     * Set when a capture event reaches the listener, then reported and cleared in
     * notifyActivityClosed, so it covers one camera session.
     */
    boolean hasTaskSubmit = false;

    QCL_EasyHandlerThread mAsyncThread;
    CameraActivity2 mCameraActivity = null;

    public QCamera2(Context context){
        mCtx = context;
        mBus = new Bus(ThreadEnforcer.ANY);
        mAsyncThread = new QCL_EasyHandlerThread();
        // Registering makes handleCaptureEvent receive every CaptureEvent posted on the bus.
        mBus.register(this);
    }

    /**
     * Forwards to the host callback, and returns null when none is set.
     */
    public PreferenceFragmentCompat getSettingFragment()
    {
        if(mStateCallback != null)
            return mStateCallback.getSettingFragment();
        return null;
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Only the first caller's
     * context is used, reduced to its application context so that no activity is held.
     */
    public static synchronized QCamera2 getInstance(Context context){
        if(mInstance == null){
            mInstance = new QCamera2(context.getApplicationContext());
        }

        return mInstance;
    }

    void registerCameraActivity(CameraActivity2 activity)
    {
        mCameraActivity = activity;
    }

    void unRegisterCameraActivity()
    {
        mCameraActivity = null;
    }

    /**
     * Null events are dropped rather than posted.
     */
    public void postEvent(Object object){
        if(mBus != null && object != null)
        {
            mBus.post(object);
        }
    }

    /**
     * Needs mStateCallback for any check. Without it the activity starts at once with no OpenState
     * or server extras.
     */
    public void openCamera(final Activity activity ,int mode, final QCL_Server currentServer) {

        if(mStateCallback != null){

            int netType = mStateCallback.getCurrentNetworkType();
            boolean isWifiOnly = mStateCallback.isWifiOnly();
            // The host's free-space value must reach 150*1024*1024 = 157,286,400. For example,
            // 100*1024*1024 fails, so only a warning dialog is shown and nothing is launched.
            boolean isSpaceEnough = (mStateCallback.getCameraAvailableFreeSpace() >= 150*1024*1024);
            final OpenState openState;

            String title = null;
            String message = null;
            boolean hasNetwork = true;

            // network type 1: no connection, 3: connected but not usable when Wi-Fi only is set
            if(netType == 1){
                title = mCtx.getString(R.string.str_network_disconnected);
                message = mCtx.getString(R.string.str_store_camera_output_on_local_device_no_network);
                hasNetwork = false;
            }else if(netType == 3 && isWifiOnly){
                title = mCtx.getString(R.string.str_wifi_disconnected);
                message = mCtx.getString(R.string.str_store_camera_output_on_local_device_no_wifi);
                hasNetwork = false;
            }

            final int finalMode = mode;
            if(isSpaceEnough){
                openState = new OpenState(netType,hasNetwork,isWifiOnly);
                // With no usable network the user must confirm storing output locally: Yes
                // launches with hasNetworkConnection false, and No leaves everything as it is.
                // With network type 3 and Wi-Fi only off, hasNetwork stays true and the launch is
                // direct.
                if(!hasNetwork) {
                    final String finalTitle = title;
                    final String finalMessage = message;
                    DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openCameraInternal(activity, finalMode, openState,currentServer);
                        }
                    };

                    DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing because we don't do anything.
                        }
                    };

                    QBU_DialogManagerV2.showMessageDialog2(activity, finalTitle, finalMessage, false,"",null,activity.getResources().getString(R.string.str_yes), yesClick,activity.getResources().getString(R.string.str_no),noClick);
                }else{
                    openCameraInternal(activity,mode,openState,currentServer);
                }
            }else{
               String message_hint = mCtx.getString(R.string.str_insufficient_storeage_space);
                QBU_DialogManagerV2.showMessageDialog(activity, mCtx.getString(R.string.warning), message_hint, R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing because we don't do anything.
                    }
                });
            }
        }else{
            openCameraInternal(activity,mode,null,currentServer);
        }
    }


    /**
     * Does nothing unless a camera activity is registered. Otherwise the controller is closed
     * before the activity shows its dialog, and showing that dialog also marks the coming close as
     * failed.
     */
    public void tryCloseCamera(String message)
    {
        if(mCameraActivity != null) {
            mCameraController.closeCamera();
            mCameraActivity.closeActivityWithDialog(message);
        }
    }

    /**
     * Posts only while the registered activity is still running. Only the first of args is kept as
     * the message's extra, and any further args are dropped.
     */
    public void sendNotifyMessage(@DisplayType int displayType, @MessageType int messageType, String msg, Object... args){
        if(mCameraActivity != null && !mCameraActivity.isFinishing()) {
            Log("sendNotifyMessage", "displayType :" + displayType + " messageType:" + messageType + " msg:" + msg);
            if(args != null && args.length > 0)
            {
                postEvent(new CameraNotificationMessage(displayType, messageType, msg, args[0]));
            }else{
                postEvent(new CameraNotificationMessage(displayType, messageType, msg));
            }
        }
    }

    /**
     * Reads the extra back from the registered activity's intent. It is null when no activity is
     * started or the camera was opened without a state callback.
     */
    public OpenState getCameraOpenState(){
        if(mCameraActivity != null)
            return mCameraActivity.getIntent().getParcelableExtra(CameraActivity2.OPEN_STATE);
        return null;
    }

    /**
     * Decides whether the runnable may start a capture in recordMode, and does nothing at all
     * without mStateCallback. A session opened offline, or without a state, runs it at once.
     * Otherwise the current network type decides: type 2, or type 3 in a session that is not Wi-Fi
     * only, passes. Type 1, or type 3 in a Wi-Fi-only session, shows an error dialog whose OK
     * finishes the activity.
     */
    public void checkModeStartRecordState(final Activity activity, int recordMode, OpenState state, final CheckRecordStateRunnable runnableAfterCheck) {
        if(mStateCallback != null) {
            if (state == null || !state.hasNetworkConnection) {
                runnableAfterCheck.run();
            } else {
                int netType = mStateCallback.getCurrentNetworkType();
                boolean needSendError = true;
                String errorString = null;
                // Any network type other than 1, 2 or 3 leaves needSendError true, so the dialog
                // path is taken.
                switch (netType) {
                    case 1:
                        //Network disconnect
                        errorString = ((recordMode == 1 || recordMode == 2))?mCtx.getString(R.string.str_nonetwork_stop_record):mCtx.getString(R.string.str_no_connection_unable_to_record_photo);
                        break;
                    case 2:
                        //network is connected.
                        needSendError = false;
                        break;
                    case 3:
                        if (state.isWifiOnly) {
                            errorString = ((recordMode == 1 || recordMode == 2))?mCtx.getString(R.string.str_wifi_disconnect_unable_to_record_video):mCtx.getString(R.string.str_no_wifi_connection_unable_to_record_photo);
                        } else {
                            needSendError = false;
                        }
                        break;
                }
                //if no any error. ==> just do runnable.
                if (!needSendError) {
                    if(state.hasNetworkConnection) {
                        // In recordMode 1 the host first resolves the login method asynchronously.
                        // Other modes run the runnable immediately.
                        if (recordMode == 1) {
                            //in here --> we have connection --> need to check login mode!

                            mStateCallback.checkLoginType(new CameraStateCheckCallback.LoginMethodCallback() {
                                @Override
                                public void OnGetLoginMethod(int loginMode) {
                                    // For a negative login method the runnable never runs.
                                    // Otherwise it is posted to the main looper, so it runs on the
                                    // main thread whichever thread delivers the callback.
                                    if(loginMode >= 0) {
                                        runnableAfterCheck.setLoginMethod(loginMode);
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(runnableAfterCheck);
                                    }
                                }
                            });
                        } else {
                            runnableAfterCheck.run();
                        }
                    }else{
                        //no connection. --> just do runnable.
                        runnableAfterCheck.run();
                    }
                } else {
                    QBU_DialogManagerV2.showMessageDialog(activity, mCtx.getString(R.string.app_name), errorString, R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the explicit intent for CameraActivity2. The server travels only together with a
     * state, so a launch without the callback carries the mode alone.
     */
    private void openCameraInternal(Activity activity, int mode, OpenState state,QCL_Server currentServer){
        Intent intent = new Intent(activity, CameraActivity2.class);
        intent.putExtra(CameraActivity2.START_MODE, mode);
        if(state != null) {
            intent.putExtra(CameraActivity2.OPEN_STATE, state);
            intent.putExtra(CameraActivity2.CONNECT_SERVER,currentServer);
        }
        activity.startActivity(intent);
    }

    /**
     * Created lazily on the first call and kept for the singleton's life. tryCloseCamera uses this
     * instance, and getCameraState returns null until it exists.
     */
    public CameraCtrl getCameraController(){
        if(mCameraController == null)
            mCameraController = new Camera2ControllerV2(mCtx, mBus);
        return mCameraController;
    }

    public void setCaptureListener(CaptureListener listener){
        mListener = listener;
    }

    public void setStateCheckCallback(CameraStateCheckCallback callback){ mStateCallback = callback; }
    public CameraStateCheckCallback getCameraStateCallback(){ return mStateCallback;  }

    /**
     * Called by Otto for each CaptureEvent posted on mBus. Without a listener the event is ignored
     * and hasTaskSubmit is not set.
     */
    @Subscribe
    public void handleCaptureEvent(CaptureEvent event){
        if(mListener != null) {
            hasTaskSubmit = true;
            mListener.OnCaptureFinish(event);
        }
    }

    private void Log(String methodName, String msg){
        android.util.Log.i(TAG,methodName +" : "+msg);
    }

    /**
     * Passes whether the close was normal and whether any capture was delivered in this session.
     * It then clears the flag so the next session starts from false.
     */
    public void notifyActivityClosed(boolean isNormalClose){
        if(mStateCallback != null)
            mStateCallback.notifyCameraActivityClose(isNormalClose, hasTaskSubmit);
        if(hasTaskSubmit)
            hasTaskSubmit = false;
    }

    public CameraState getCameraState(){
        if(mCameraController != null)
            return mCameraController.getCameraState();
        return null;
    }

    public static class CameraTransferInfo{
        public int captureGroup;
        public String transferredFileSize;
        public String totalFileSize;

        public CameraTransferInfo(int captureGroup, String transferredFileSize, String totalFileSize){
            this.captureGroup = captureGroup;
            this.transferredFileSize = transferredFileSize;
            this.totalFileSize = totalFileSize;
        }
    }

    /**
     * Parcelable so that openCamera can put it in the launch intent and CameraActivity2 can read
     * it back.
     */
    public static class OpenState implements Parcelable{
        //type of connection.
        public int openConnectionType;
        //flag mean the network is connect or not.
        public boolean hasNetworkConnection;
        //is wifi only or not.
        public boolean isWifiOnly;

        public OpenState(int connectionType, boolean hasNetwork, boolean wifiOnly){
            openConnectionType = connectionType;
            hasNetworkConnection = hasNetwork;
            isWifiOnly = wifiOnly;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the int, then the two flags as bytes 1 or 0. The Parcel constructor must read
         * them in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(openConnectionType);
            dest.writeByte(hasNetworkConnection ? (byte) 1 : (byte) 0);
            dest.writeByte(isWifiOnly ? (byte) 1 : (byte) 0);
        }

        /**
         * Leaves the connection type 0 and both flags false.
         */
        public OpenState() {
        }

        /**
         * Any non-zero byte reads as true.
         */
        protected OpenState(Parcel in) {
            this.openConnectionType = in.readInt();
            this.hasNetworkConnection = in.readByte() != 0;
            this.isWifiOnly = in.readByte() != 0;
        }

        public static final Parcelable.Creator<OpenState> CREATOR = new Parcelable.Creator<OpenState>() {
            @Override
            public OpenState createFromParcel(Parcel source) {
                return new OpenState(source);
            }

            @Override
            public OpenState[] newArray(int size) {
                return new OpenState[size];
            }
        };
    }
    public static class CameraState{
        public int mode = -1;
        public int modeState = -1;
        public boolean isOpen = false;
    }

    /**
     * Posted on the bus by sendNotifyMessage. The extra stays null in the three-argument form.
     */
    public static class CameraNotificationMessage{
        final int displayType;
        final int messageType;
        final String textString;
        final Object extra;

        public CameraNotificationMessage(int _displayType, int _messageType, String _textString){
            displayType = _displayType;
            messageType = _messageType;
            textString = _textString;
            extra = null;
        }

        public CameraNotificationMessage(int _displayType, int _messageType, String _textString, Object _extra){
            displayType = _displayType;
            messageType = _messageType;
            textString = _textString;
            extra = _extra;
        }


    }

    /**
     * Implemented by the host app. openCamera reads free space, network type and the Wi-Fi-only
     * setting from it. checkModeStartRecordState reads the network type and asks it for the login
     * method. notifyActivityClosed reports each close to it.
     */
    public interface CameraStateCheckCallback{
        public void notifyCameraActivityClose(boolean isFinish, boolean hasTransfer);
        public long getCameraAvailableFreeSpace();
        public int getCurrentNetworkType();
        public boolean isWifiOnly();
        public PreferenceFragmentCompat getSettingFragment();
        public boolean checkShouldShowShowCase(Activity activity ,int mode, View titleBar);
        public void checkLoginType(final LoginMethodCallback callback);

        interface LoginMethodCallback
        {
            void OnGetLoginMethod(int loginMethod);
        }
    }

    /**
     * Source retention means the IntDef only lets tools check the int arguments of
     * sendNotifyMessage at build time; at run time the values are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DisplayType.Toast, DisplayType.ExtraDebugInfo, DisplayType.Dialog})
    public @interface DisplayType{
        public static final int Toast = 1;
        public static final int ExtraDebugInfo = 2;
        public static final int Dialog = 3;
    }


    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MessageType.UnSpecific, MessageType.NetworkUnstable, MessageType.NetworkRecover, MessageType.TaskDeleted, MessageType.TaskCompleted, MessageType.WARNING})
    public @interface MessageType{
        public static final int UnSpecific = -1;
        public static final int NetworkUnstable = 0;
        public static final int NetworkRecover = 1;
        public static final int TaskDeleted = 2;
        public static final int TaskCompleted = 3;
        public static final int WARNING = 4;
    }
}
