/*
 * Runs on its own thread to ask the photo station API whether on-the-fly video transcoding can be
 * used, and reports the outcome to an IThreadCallback as a ResponseStatus ordinal. run first
 * signals start and checks the network. It then queries the API behind a transparent overlay and
 * maps the integer answer to a status. Failure statuses show an error alert and complete only when
 * the user taps it, while the ready status completes at once. interrupt reports cancellation
 * through the same callback.
 */
package com.zendavel.qphoto.common;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class CayinVideoTransCodeThread  extends Thread {

    private Context mContext;
    /**
     * Optional listener whose every use is null-checked, so passing null still runs the check and
     * its alerts, just without any notifications.
     */
    private IThreadCallback mCallback;

    public CayinVideoTransCodeThread (Context context, IThreadCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public void run() {
        super.run();
        // Stays 0 when no API instance is available or the query throws, which later selects the
        // TRANSCODE_NOT_READY alert.
        int result = 0;
        CayinVideoTransCodeThread.ResponseStatus status = CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_NOT_READY;
        try {
            if (mCallback != null)
                mCallback.onThreadStart();

            // Without a network no API call is made; the user sees the connection-failed alert,
            // and after the tap completion carries SESSION_INVALID, which is ordinal 0.
            if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
                showDialog(CayinVideoTransCodeThread.ResponseStatus.SESSION_INVALID, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mCallback != null)
                            mCallback.onThreadCompleted(null, CayinVideoTransCodeThread.ResponseStatus.SESSION_INVALID.ordinal(),0);
                    }
                });
            } else {
                try {
                    // The overlay stays up only for the API call; the finally block removes it
                    // even when the query throws, so it is gone before any alert is shown.
                    QBU_DialogManagerV2.showTransparentDialogBackground(mContext, true, true, "");
                    PhotoStationAPI api = CommonResource.getPhotoStationAPI();
                    if (api != null) {
                        QtsHttpCancelController httpCancelCtl = new QtsHttpCancelController();
                        result = api.isCanVideoTranscode(httpCancelCtl);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                } finally {
                    QBU_DialogManagerV2.closeTransparentDialogBackground();
                }

                // Negative codes tell why transcoding is unavailable, 0 means not ready, anything else is ready
                if(result == -4){
                    // Each failure branch delays onThreadCompleted until the alert's button is
                    // clicked, so the caller's completion depends on user input, not on the thread
                    // ending.
                    showDialog(CayinVideoTransCodeThread.ResponseStatus.VIDEO_DISABLED_FW_LOWER_451, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null)
                                mCallback.onThreadCompleted(null, CayinVideoTransCodeThread.ResponseStatus.VIDEO_DISABLED_FW_LOWER_451.ordinal(),0);
                        }
                    });
                }else if(result == -3){
                    showDialog(CayinVideoTransCodeThread.ResponseStatus.VIDEO_DISABLED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null)
                                mCallback.onThreadCompleted(null, CayinVideoTransCodeThread.ResponseStatus.VIDEO_DISABLED.ordinal(),0);
                        }
                    });
                }else if (result == -2) {
                    showDialog(CayinVideoTransCodeThread.ResponseStatus.CAYIN_DISABLED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null)
                                mCallback.onThreadCompleted(null, CayinVideoTransCodeThread.ResponseStatus.CAYIN_DISABLED.ordinal(),0);
                        }
                    });
                } else if (result == -1) {
                    showDialog(CayinVideoTransCodeThread.ResponseStatus.CAYIN_LICENSE_INVALID, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null)
                                mCallback.onThreadCompleted(null, CayinVideoTransCodeThread.ResponseStatus.CAYIN_LICENSE_INVALID.ordinal(),0);
                        }
                    });
                } else if (result == 0) {
                    showDialog(CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_NOT_READY, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null)
                                mCallback.onThreadCompleted(null, CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_NOT_READY.ordinal(),0);
                        }
                    });
                } else {
                    // Any other code, for example 1, lands here with no dialog; the callback gets
                    // TRANSCODE_READY.ordinal(), which is 6, with null data and position 0.
                    result = CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_READY.ordinal();
                    if (mCallback != null)
                        mCallback.onThreadCompleted(null, result,0);
                }

            }
        } catch (Exception e) {
            // An exception reaching here is only printed, and no completion callback is made for
            // it.
            e.printStackTrace();
        }
    }

    @Override
    public void interrupt() {
        // onCancelled runs on every interrupt call, whether or not run has already finished, so a
        // caller may see it after a completion.
        super.interrupt();
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    /**
     * Callers receive ordinal() values, so reordering or inserting constants changes the numbers
     * they get; run never produces FW_NOT_SUPPORT.
     */
    public enum ResponseStatus {
        SESSION_INVALID,
        FW_NOT_SUPPORT,
        VIDEO_DISABLED,
        CAYIN_DISABLED,
        CAYIN_LICENSE_INVALID,
        TRANSCODE_NOT_READY,
        TRANSCODE_READY,
        VIDEO_DISABLED_FW_LOWER_451,
    }

    /**
     * Picks the alert text for a status and shows an alert titled with the error string, whose
     * click goes to clickListener; four failure statuses share one message.
     */
    private void showDialog(ResponseStatus status, DialogInterface.OnClickListener clickListener) {
        String message = "";
        switch (status) {
            case SESSION_INVALID:
                message = mContext.getString(R.string.connection_failed);
                break;
            case VIDEO_DISABLED:
                message = mContext.getString(R.string.transcoding_and_playing_video_on_the_fly_requires_video_station);
                break;
            case CAYIN_DISABLED:
                message = mContext.getString(R.string.transcoding_and_playing_video_on_the_fly_requires_video_station);
                break;
            case CAYIN_LICENSE_INVALID:
                message = mContext.getString(R.string.transcoding_and_playing_video_on_the_fly_requires_video_station);
                break;
            case TRANSCODE_NOT_READY:
                message = mContext.getString(R.string.transcoding_and_playing_video_on_the_fly_requires_video_station);
                break;
            case VIDEO_DISABLED_FW_LOWER_451:
                message = mContext.getString(R.string.str_to_transcode_and_play_video_on_the_fly);
                break;
            // FW_NOT_SUPPORT and TRANSCODE_READY end here, so no alert appears and their listener
            // would never fire.
            default:
                return;
        }
        QBU_DialogManagerV2.showAlertDialog3(
                mContext,
                mContext.getString(R.string.error),
                message,
                0, false,
                clickListener,
                null,
                null,
                true,
                false);
    }
}
