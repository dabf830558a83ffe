/*
 * Static helpers for the media player screens. They check an entry's MIME subtype against the
 * Chromecast photo and video lists, build confirmation and volume dialogs that pass each choice
 * back to caller-supplied listeners, and derive the prev/next panel state from a playlist
 * position. They also tag local 360 photos and videos by probing XMP metadata, and open other apps
 * through an ACTION_VIEW chooser whose intents all come from createActionViewIntent.
 * BaseChromecastListener turns cast callbacks into messages for a waiting-dialog handler, and the
 * static helpers keep no state between calls.
 */
package com.zendavel.qphoto.fragment.mediaplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.MediaPlayerPannelPrevNexStatus;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.QphotoMediaType;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.projectiontypechecker.jpegXmp.jpegXmpUtil;
import com.lanmetro.projectiontypechecker.mp4Xmp.mp4XmpUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackUtils {


    /**
     * Lowercase substrings matched against an entry's MIME string in fillLocalFileProjectionType
     * to decide which local files are probed for 360 metadata.
     */
    public static final String LOCAL_360_VR_IMAGE_SUPPORT_TYPE = "jpeg";
    public static final String LOCAL_360_VR_VIDEO_SUPPORT_TYPE = "mp4";

    /**
     * MediaPlayerDefineValue repeats these same numbers 0 to 5, and MediaPlayerTypeHelper converts
     * them to and from PlaybackStatus.
     */
    public static final int PLAYER_STATE_NONE = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_STOP = 5;
    /**
     * OUTPUTMODE_NONE is the only negative value, so it can never collide with one of the real
     * output targets numbered from 0.
     */
    public static final int OUTPUTMODE_NONE = -1;
    public static final int OUTPUTMODE_STREAMING = 0;
    public static final int OUTPUTMODE_CHROMECAST = 1;
    public static final int OUTPUTMODE_DMC_DEVICE_DLNA = 2;
    public static final int OUTPUTMODE_DMC_DEVICE_AIRPLAY = 3;
    public static final int OUTPUTMODE_NAS_CHROMECAST = 4;


    /**
     * Callback from showVolumeCtrlDialog, receiving the progress the user settled on together with
     * the slider maximum the dialog was given.
     */
    public interface OnVolumeChaneListener {
        void onVolumeChange(int progress, int max);
    }

    public static boolean checkChomeCastSupportType(QCL_MediaEntry qclMediaEntry, boolean isLocalMode) {
        String mime = qclMediaEntry.getMime();
        String mimeType = "";
        if (mime != null) {
            if(mime.equalsIgnoreCase("*/*")){
                return false;
            }else{
                mimeType = mime.substring(mime.indexOf('/') + 1);
            }
        }
        if(qclMediaEntry.getMediaType().equals("photo")){
            return MimeHelper.CHROMECAST_SUPPORT_PHOTO_TYPE_LIST.get(mimeType) != null ? true : false;
        }else{
            if(isLocalMode) {
                return  MimeHelper.CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.get(mimeType) != null ? true : false;
            }else {
                return MimeHelper.CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.get(mimeType) != null ? true : false;
            }
        }
    }

    /**
     * The dialog is not cancelable, so the user must press continue, switch to streaming or
     * cancel. Each button runs the matching caller listener, and a null listener only dismisses
     * the dialog.
     */
    public static void showChromecastNotSupportMessage(Activity activity, boolean isPlayListListMode, DialogInterface.OnClickListener onContinuePlayListener,
                                                       DialogInterface.OnClickListener onSwitchToStreamListener, DialogInterface.OnClickListener onCancelListener) {
        DebugLog.log("showChromecastNotSupportMessage()");

        String message;
        message = activity.getResources().getString(R.string.check_chromecast_format_message);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.check_chromecast_format_waring);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.check_chromecast_continue_play, onContinuePlayListener)
                .setNeutralButton(R.string.check_chromecast_switch_to_stream, onSwitchToStreamListener)
                .setNegativeButton(R.string.cancel, onCancelListener).show();
    }

    /**
     * Compares the entry's media type string exactly and case-sensitively. A null entry, or any
     * value other than "photo" and "video", gives UNSUPPORTED.
     */
    @Deprecated
    public static QphotoMediaType geQphotoSupportedType(QCL_MediaEntry qclMediaEntry) {

        if (qclMediaEntry != null) {
            if(qclMediaEntry.getMediaType().equals("photo")){
                return QphotoMediaType.PHOTO;
            }else if (qclMediaEntry.getMediaType().equals("video")){
                return QphotoMediaType.VIDEO;
            }else{
                return QphotoMediaType.UNSUPPORTED;
            }
        }
        return QphotoMediaType.UNSUPPORTED;
    }

    /**
     * Follows the same position rules as getPanelPrevNextState but returns the enum. At pos 0, a
     * count of 0 gives NO_ITEM, 1 gives SINGLEITEM and more gives AT_BEGIN. A pos equal to count -
     * 1 gives AT_END, and any other position, including a negative one, falls through to NORMAL.
     */
    @Deprecated
    public static MediaPlayerPannelPrevNexStatus getCurrentPrevNextStatus(int currentPos, int totalPlaylistCount) {
        if (currentPos == 0) {
            if (totalPlaylistCount == 0) {
                return MediaPlayerPannelPrevNexStatus.NO_ITEM;
            } else if (totalPlaylistCount == 1) {
                return MediaPlayerPannelPrevNexStatus.SINGLEITEM;
            } else {
                return MediaPlayerPannelPrevNexStatus.AT_BEGIN;
            }
        } else if (currentPos == totalPlaylistCount - 1) {
            return MediaPlayerPannelPrevNexStatus.AT_END;
        } else {
            return MediaPlayerPannelPrevNexStatus.NORMAL;
        }
    }

    // Panel states: 0 = none, 1 = prev and next, 2 = next only, 3 = prev only, 4 = single item
    public static int getPanelPrevNextState(int currentPos, int totalPlaylistCount){
        // Pos 0 is tested first, so a single item (count 1, where 0 is also count - 1) reports 4
        // rather than 3. For example, pos 2 of 3 returns 3, pos 1 of 3 returns 1, and a negative
        // pos that is not count - 1 returns 0.
        if (currentPos == 0) {
            if (totalPlaylistCount == 0) {
                return 0;
            } else if (totalPlaylistCount == 1) {
                return 4;
            } else {
                return 2;
            }
        } else if (currentPos == totalPlaylistCount - 1) {
            return 3;
        } else {
            if(currentPos > 0) {
            return 1;
            }else {
                return 0;
            }
        }
    }

    /**
     * Builds the warning with the app name in the message and a themed context, but shows it only
     * when context is an Activity; otherwise the dialog is created and never shown. The show call
     * is posted to the main looper, so it runs on the UI thread even when this method is called
     * from another thread.
     */
    public static void showCannotPlayLocalFileWithMultizone_LookPlayerStatus(final Context context, DialogInterface.OnClickListener onClickOkListener, DialogInterface.OnClickListener onClickCancelListener) {
        DebugLog.log("showCannotPlayLocalFileWithMultizone_LookPlayerStatus()");
        String appName = context.getString(R.string.app_name);
        String message = context.getString(R.string.str_cannot_play_local_file_on_this_multizone_devices__view_the_status, appName);
        final android.app.AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.qbu_DefaultTheme_With_Toolbar))
                .setTitle(R.string.warning)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, onClickOkListener)
                .setNegativeButton(R.string.cancel, onClickCancelListener).create();


        if (context instanceof Activity) {
            Window window = alert.getWindow();
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    alert.show();
                }
            });
        }

    }

    /**
     * This variant uses the activity's own theme and shows the dialog at once on the calling
     * thread, so it has to be called on the UI thread.
     */
    public static void showCannotPlayLocalFileWithMultizone_PlayAtLocal(Activity activity, DialogInterface.OnClickListener onClickOkListener, DialogInterface.OnClickListener onClickCancelListener) {
        DebugLog.log("showCannotPlayLocalFileWithMultizone_PlayAtLoca()");
        String appName = activity.getString(R.string.app_name);
        String message = activity.getString(R.string.str_cannot_play_local_file_on_this_multizone_devices__play_at_local, appName);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, onClickOkListener)
                .setNegativeButton(R.string.cancel, onClickCancelListener).show();
    }

    /**
     * Returns the name up to the last dot, so "clip.v2.mp4" gives "clip.v2" and ".nomedia" gives
     * an empty string. A name with no dot also gives an empty string rather than the name itself,
     * and null gives null.
     */
    public static String getFileNameFilterExtension(String fileName) {
        if (fileName == null) return null;
        int pos = fileName.lastIndexOf(".");

        if (pos >= 0) {
            return fileName.substring(0, pos);
        }

        return "";
    }

    /**
     * Only local entries are probed, because the XMP helpers read the file at the entry's path.
     * The projection type is set only when the helper returns 1 and is otherwise left as it was,
     * so an earlier value is never cleared. Media types other than "photo" and "video" pass
     * through the switch untouched.
     */
    public static void fillLocalFileProjectionType(QCL_MediaEntry qclMediaEntry) {
        if(!qclMediaEntry.isLocalFile())
            return;
        switch (qclMediaEntry.getMediaType()){
            case "photo":
                if(qclMediaEntry.getMime().toLowerCase().contains(LOCAL_360_VR_IMAGE_SUPPORT_TYPE)) {
                    if (jpegXmpUtil.getPanoramaType(qclMediaEntry.getPath()) == 1) {
                        qclMediaEntry.setProjectionType("1");
                    }
                }
                break;
            case "video":
                if(qclMediaEntry.getMime().toLowerCase().contains(LOCAL_360_VR_VIDEO_SUPPORT_TYPE)) {
                    if (mp4XmpUtil.getSphericalType(qclMediaEntry.getPath()) == 1) {
                        qclMediaEntry.setProjectionType("1");
                    }
                }
                break;
        }
    }


    /**
     * The listener fires only when a touch drag ends, with the last progress the user set. Changes
     * that do not come from the user still swap the mute or volume icon but are not reported. The
     * dialog closes on an outside touch and is returned already shown, so the caller can dismiss
     * it.
     */
    public static AlertDialog showVolumeCtrlDialog(Activity activity, final int progress, final int max, final OnVolumeChaneListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.widget_volume_ctrol, null);
        final ImageView volume_img = (ImageView) view.findViewById(R.id.volume_img);
        SeekBar volumeSeekBar = (SeekBar) view.findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setMax(max);
        volumeSeekBar.setProgress(progress);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the initial progress, so a drag that ends without moving reports that
            // value unchanged.
            int currentProgress = progress;
            boolean isDragging;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    currentProgress = progress;
                }
                volume_img.setImageResource(progress > 0 ? R.drawable.ic_audio_vol_am : R.drawable.ic_audio_vol_mute_am);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDragging = false;
                listener.onVolumeChange(currentProgress, max);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOwnerActivity(activity);
        dialog.show();

        return dialog;
    }

    /**
     * The new intent is passed to QCL_Uri.parse along with the path, and setDataAndType then puts
     * both the parsed data and the MIME type on the returned intent.
     */
    public static Intent createActionViewIntent(Context context, String path, String mimeType) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri uri = QCL_Uri.parse(path, context, intent);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Each matching activity of another package gets its own intent, pinned with setPackage, while
     * this app's own entries are skipped. If nothing else matches, no chooser is started.
     */
    public static void doActionSendExcludeQphoto(Activity activity, String path, String mimeType) {
        List<Intent> intentList = new ArrayList<>();
        // Create the intent and find the activity to handler this data
        List<ResolveInfo> resolveList =
                activity.getPackageManager().queryIntentActivities(
                        createActionViewIntent(activity, path, mimeType), PackageManager.MATCH_DEFAULT_ONLY);

        if (!resolveList.isEmpty()) {
            // Create an intent for each match; other apps get an explicit package
            for (ResolveInfo resolveInfo : resolveList) {
                // A fresh intent is built for each match because setPackage changes the intent it
                // is called on; reusing one intent would pin every entry to the last package.
                Intent shareIntent =
                        createActionViewIntent(activity, path, mimeType);
                if (!resolveInfo.activityInfo.packageName.equalsIgnoreCase(activity.getPackageName())) {
                    shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    intentList.add(shareIntent);
                }
            }

            if (intentList.isEmpty()) {
                return;
            }

            // The first collected intent becomes the chooser's target and the rest go into
            // EXTRA_INITIAL_INTENTS. With three other apps, one becomes the target and two become
            // initial entries. The null title leaves the chooser's default title.
            Intent chooserIntent = Intent.createChooser(intentList.remove(0), null);
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    intentList.toArray(new Parcelable[]{}));

            activity.startActivity(chooserIntent);
        }
    }

    /***************
     * inner class *
     **************/
    public static class BaseChromecastListener extends MediaCastListenerImpl {
        /**
         * Created in the constructor, so it exists before any cast callback arrives.
         * onRemoteMediaInvoke sends it message 2 and onDeviceConnected sends message 1, while a
         * disconnect only logs.
         */
        protected Handler mBaseChromeCastProgressHandler;

        public BaseChromecastListener(Activity activity, String msg, DialogInterface.OnKeyListener onKeyListener) {
            mBaseChromeCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(activity, msg, false, onKeyListener);
        }

        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log("[Qphoto]--- BaseChromecastListener: onChromecastInvoke()");
            mBaseChromeCastProgressHandler.sendEmptyMessage(2);
        }

        @Override
        public void onDeviceConnected(CastDevice castDevice) {
            DebugLog.log("[Qphoto]--- BaseChromecastListener: onDeviceConnected() -" + castDevice.getFriendlyName());
            mBaseChromeCastProgressHandler.sendEmptyMessage(1);
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("[Qphoto]--- BaseChromecastListener: onDeviceDisconnected()");
        }


    }

    /**
     * Parses the duration string as a whole number and multiplies it by 1000, so "90" returns
     * 90000. Null or empty returns 0, and non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public static long getPlayableDuration(QCL_MediaEntry qclMediaEntry){
        String duration = qclMediaEntry.getDuration();
        if (duration!= null && ! duration.equals("")) {
            long longDuration = Long.valueOf(duration);
            return longDuration * 1000;
        } else {
            return 0;
        }
    }

}
