/*
 * Decides, just before a video recording, whether it may start and whether the clip should be kept
 * on the device rather than uploaded. The decision uses free storage, current connectivity and
 * flags stored in "qphoto_preferences". checkVideoRecordAbility shows a toast or a message dialog
 * as a side effect, saves the connection type at record start and returns a VideoRecordableState.
 * checkVideoRecordAbilityWithSession wraps it: for a direct-upload recording it acquires a server
 * session on a new thread, marks login methods 5 and 6, and posts the runnable to the main looper;
 * otherwise it runs the runnable at once on the calling thread.
 */
package com.zendavel.qphoto.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Utils;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.camera2lib.camera.CameraEventManager;
import com.lanmetro.camera2lib.camera.RecordStateRunnable;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

@Deprecated
public class CameraRecordStateControlHelper {
    public static CameraEventManager.VideoRecordableState checkVideoRecordAbility(Context context) {
        boolean storeEnoughSpace = true;
        String toastMessage = null;
        String dialogMessage = null;
        long sizeOfFreeSpace = QCL_StorageHelper.getFreeSDSize(context, true);

        // The threshold is 80 MiB, 83,886,080 bytes; free space of exactly that amount counts as
        // not enough.
        if (sizeOfFreeSpace > 80 * 1024 * 1024) {
            storeEnoughSpace = true;
        } else {
            storeEnoughSpace = false;
        }
        boolean networkAbility = QCL_NetworkCheck.networkIsAvailable(context);
        boolean stillStartRecord = true;
        boolean writeToCameraRoll = false;
        // When this flag is on (the default), a lack of network switches recording to local
        // storage; when it is off, the recording is refused instead.
        boolean preNetworkAbility = Utils.getSharedPreferenceBoolean(context, "qphoto_preferences", "store_video_when_network_speed_lag", true);
        boolean checkNetworkAbilityForCameraRollStore = Utils.getSharedPreferenceBoolean(context, "qphoto_preferences", "wifi_only", false);
        // Defaults to 1 when the camera never stored a network type.
        final int lastNetworkTypeAfterOpenCamera = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("network_type_on_open_camera", 1);
        // true when a network was connected as the camera opened
        boolean notConnectOnOpenCamera = lastNetworkTypeAfterOpenCamera != 1;
        // In this no-network branch, insufficient space leaves stillStartRecord true and
        // writeToCameraRoll false, so the storage check below refuses the recording with its own
        // toast.
        if (!networkAbility) {//Disconnect completely
            if (!preNetworkAbility) {
                dialogMessage = context.getString(R.string.str_nonetwork_stop_record);
                stillStartRecord = false;
            } else {
                if (storeEnoughSpace) {
                    stillStartRecord = true;
                    writeToCameraRoll = true;
                    if (!notConnectOnOpenCamera) {
                        toastMessage = String.format(context.getString(R.string.str_notwork_disconnet_video_store_to_device), context.getString(R.string.app_name));
                    } else {
                        toastMessage = String.format(context.getString(R.string.str_notwork_disconnet_video_store_to_device), context.getString(R.string.app_name));
                    }
                }

            }
        } else if (checkNetworkAbilityForCameraRollStore && QCL_NetworkCheck.is3GConnected() && !QCL_NetworkCheck.isWifiConnected()) {//check Network again when enable wifi only
            if (preNetworkAbility) {
                stillStartRecord = true;
                writeToCameraRoll = true;
                toastMessage = String.format(context.getString(R.string.str_wifi_disconnect_video_will_upload_after_coonect));
            } else {
                stillStartRecord = false;
                dialogMessage = context.getString(R.string.str_wifi_disconnect_unable_to_record_video);
            }
        } else {
            // With a usable network the clip is uploaded directly, and a restore toast is shown
            // only if the camera opened while disconnected.
            stillStartRecord = true;
            if (preNetworkAbility && !notConnectOnOpenCamera) {
                toastMessage = context.getString(R.string.str_nonetwork_connect_has_been_restore);
            }
        }
        // The storage check runs after the network branches and overrides their toast.
        // writeToCameraRoll can stay true even when recording is refused.
        if (stillStartRecord) {
            if (!storeEnoughSpace) {
                stillStartRecord = false;
                toastMessage = String.format(context.getString(R.string.str_insufficient_storeage_space));
            }
        }
        if (toastMessage != null) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        }

        if (dialogMessage != null) {
            // In the shown branches a dialog is only set when recording is refused, and tapping OK
            // asks the camera control interface to stop capture.
            final boolean shouldQuitVideoRecord = !stillStartRecord;
            QBU_DialogManager.showMessageDialog(context, context.getString(R.string.app_name), dialogMessage, R.string.str_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (shouldQuitVideoRecord) {
                                CameraEventManager.ICameraControlInterface listener = CameraEventManager.getInstance().getCameraControlInterface();
                                if (listener != null) {
                                    listener.StopCapture("checkOnRecordingStart", true);
                                }
                            }
                        }
                    });
        }

        // The connection type at record start is written with a synchronous commit before
        // returning.
        context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt("network_type_on_record_start", QCL_NetworkCheck.getConnectiveType()).commit();

        return new CameraEventManager.VideoRecordableState(stillStartRecord, writeToCameraRoll);
    }

    public static void checkVideoRecordAbilityWithSession(final Context context, final RecordStateRunnable postRunnable) {

        final CameraEventManager.VideoRecordableState state = checkVideoRecordAbility(context);

        // The state is attached before the runnable can run, so the runnable always sees it, even
        // on the direct path at the end.
        postRunnable.setState(state);

        // A session lookup is needed only when the clip will upload directly; refused or local
        // recordings skip it.
        if (state.canStartRecord && !state.isWriteToCameraRoll()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    QCL_Server mServer = QPhotoManager.getInstance().getCurrentServer();

                    QBW_CommandResultController mCtx = new QBW_CommandResultController();
                    QCL_NetworkCheck.networkIsAvailable(context);

                    // This runs on the new thread, and the flag on the shared state is set before
                    // the post below, so the main-thread runnable reads the final value.
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCtx);
                    if (session != null && !session.getSid().isEmpty()) {
                        int loginMethod = session.getLoginMethod();
                        // login methods 5 and 6 are treated as a low-speed TUTK connection
                        if (loginMethod == 5 || loginMethod == 6) {
                            state.isTUTKLowConnectionSpeedEnvironment = true;
                        }
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(postRunnable);
                }
            });

            thread.start();
        } else {
            // This path runs the runnable synchronously on the caller's thread, not on the main
            // looper.
            postRunnable.run();
        }
    }
}
