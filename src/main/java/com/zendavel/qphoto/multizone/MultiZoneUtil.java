/*
 * Static helpers for render devices: mapping base-type strings to DmcDeviceType codes, choosing
 * action-bar icons, comparing devices, testing playback state, converting hour:minute:second
 * strings and track numbers, and showing a confirmation dialog on the main thread.
 */
package com.zendavel.qphoto.multizone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import com.zendavel.qphoto.R;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MultiZoneUtil {

    /**
     * With source retention the annotation is not kept at run time, and the constants are plain
     * ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DmcDeviceType {
        int LocalDevice = 0;
        int DLNA = 1;
        int AirPlay = 2;
        int ChromeCast = 3;
        int Unknown = -1;
    }

    /**
     * Matches whole strings and is case-sensitive; any other string gives Unknown (-1), and a null
     * string throws NullPointerException in the switch.
     */
    public static int getDeviceType(String deviceType){
        switch (deviceType){

            case "The machine device":
                return DmcDeviceType.LocalDevice;
            case "Nas dlna device":
                return  DmcDeviceType.DLNA;
            case "Nas Airplay device":
                return DmcDeviceType.AirPlay;
            case "Nas chromecast device":
                return DmcDeviceType.ChromeCast;
            default:
                return DmcDeviceType.Unknown ;
        }
    }


    public static void menuItemIconChange(MenuItem item, int deviceType, boolean darkTheme){

        if(item == null){
            return ;
        }
        switch (deviceType){

            case DmcDeviceType.ChromeCast:
            case DmcDeviceType.AirPlay:
            // Besides ChromeCast and AirPlay, the value 4 also gets the "on" icon; DLNA,
            // LocalDevice and Unknown fall to the "off" icon.
            case 4:
                if(darkTheme) {
                    DebugLog.log("[Qphoto]---menuItemIconChange on darkIcon == " + darkTheme);
                    item.setIcon(R.drawable.qbu_ic_actionbar_multizone_on);
                }else {
                    DebugLog.log("[Qphoto]---menuItemIconChange on darkIcon == " + darkTheme);
                    item.setIcon(R.drawable.ic_action_multizone_on_light);
                }

                break;


            default:
                if(darkTheme) {
                    DebugLog.log("[Qphoto]---menuItemIconChange off darkIcon == " + darkTheme);
                    item.setIcon(R.drawable.qbu_ic_actionbar_multizone_off);
                }else {
                    DebugLog.log("[Qphoto]---menuItemIconChange off darkIcon == " + darkTheme);
                    item.setIcon(R.drawable.ic_action_multizone);
                }
                break;

        }

    }

    /**
     * A null on either side gives false, so two nulls are not the same device; otherwise name, ID
     * and base type must all be equal, and a null one of these on d1 throws NullPointerException.
     */
    public static boolean isSameDevice(QCL_RenderDeviceInfo d1, QCL_RenderDeviceInfo d2){
        if(d1 == null || d2 == null ){
            return false;
        }

        return d1.getDeviceName().equals(d2.getDeviceName())
                && d1.getDeviceID().equals(d2.getDeviceID())
                && d1.getBaseDeviceType().equals(d2.getBaseDeviceType());
    }

    /**
     * Only the base type is checked, so the "Device not found" placeholder, whose type is the same
     * string, also counts as local; a null d throws.
     */
    public static boolean isLocalDevice(QCL_RenderDeviceInfo d){
       if(d.getBaseDeviceType().equals("The machine device")){
           return true;
       }

       return false;
    }

    /**
     * Needs an active flag of "true" (any case) and PhotoStation playback; a null device gives
     * false.
     */
    public static boolean isActive(QCL_RenderDeviceInfo d){
        if(d != null && d.getActive().equalsIgnoreCase("true")) {
            if(isPlayingWithPhotoStation(d)){
                return true;
            }
        }
        return false;
    }


    //remote device play photoStation file
    public static boolean isPlayingWithPhotoStation(QCL_RenderDeviceInfo device){
        // Any state other than STOP counts, so a paused player also passes; a null device throws
        // here.
        QCL_DmcPlayerStatus dmcPlayerStatus = device.getDmcPlayerStatus();
        if(dmcPlayerStatus != null &&
                !dmcPlayerStatus.getPlayerState().equalsIgnoreCase("STOP") &&
                dmcPlayerStatus.getAppType().equalsIgnoreCase("PhotoStation")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Stricter than isPlayingWithPhotoStation: only the PLAY state counts.
     */
    public static boolean hasContentPlaying(QCL_RenderDeviceInfo target) {
        QCL_DmcPlayerStatus dmcPlayerStatus = target.getDmcPlayerStatus();
        if(dmcPlayerStatus != null &&
                dmcPlayerStatus.getPlayerState().equalsIgnoreCase("PLAY") &&
                dmcPlayerStatus.getAppType().equalsIgnoreCase("PhotoStation")){
            return true;

        }else {
            return false;
        }

    }

    /**
     * The dialog cannot be cancelled. Off the main thread it is posted through runOnUiThread or a
     * main-looper Handler, so it may appear after this method returns.
     */
    public static void showDeviceSelectConditionDialog(final Context context, final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.check_playback_now_playing_list_on_the_selected_device))
                        .setCancelable(false)
                        .setPositiveButton(R.string.str_yes, positive)
                        .setNegativeButton(R.string.no,negative);
                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {

            if(context instanceof Activity){
                Activity act = (Activity) context;
                act.runOnUiThread(runnable);
            }else {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(runnable); // Run the task
            }
        }
    }

    /**
     * "1:02:03" gives 3600 + 120 + 3 = 3723. Strings without a colon, or without exactly three
     * parts, give 0, and a non-numeric part throws NumberFormatException.
     */
    public static int parseTimeToSec(String time)
    {
        int sec = 0, hour =0, min = 0;
        if(time.contains(":")) {
            String timeArr[] = time.split(":");

            if (timeArr.length == 3) {
                hour = Integer.parseInt(timeArr[0]);
                min = Integer.parseInt(timeArr[1]);
                sec = Integer.parseInt(timeArr[2]);
                DebugLog.log("[DmcController] parseTimeToSec time = " +time + " hour = " + hour + " min = " + min + " sec = " + sec);
                sec = (hour * 3600) + (min * 60) + sec;
            }
        }
        return sec;
    }

    /**
     * 3723 gives tempMin 62, so hour 1, min 2, sec 3 and the string "1:2:3"; there is no zero
     * padding, and parseTimeToSec reads it back as 3723.
     */
    public static String parseSecToTime(int sec){
        int tempSec = sec;
        int tempMin = sec / 60;

        int hour = tempMin / 60;
        int min = tempMin % 60;
        sec = sec % 60;

        String time = hour + ":" + min + ":" + sec;
        DebugLog.log("[DmcController] parseSecToTime time = " +tempSec + " hms = " + time);
        return time;
    }

    /**
     * Turns the one-based track string into a zero-based index: "3" gives 2, "0" is held at 0, a
     * null status gives 0, and a non-numeric track throws NumberFormatException.
     */
    public static int getDmcListIndex(QCL_DmcPlayerStatus dmcPlayerStatus){
        int index = 0;
        if(dmcPlayerStatus != null){
            int result = Integer.parseInt(dmcPlayerStatus.getCurrTrack()) -1;
            index = (result >= 0)?result: index;
        }

        return index;
    }

    /**
     * Only LocalDevice maps to the "off" icon; every other type, including Unknown and DLNA, maps
     * to "on".
     */
    public static int getIconRes(int deviceType){
        int iconRes = 0 ;
        if(deviceType == DmcDeviceType.LocalDevice){
            iconRes = R.drawable.qbu_ic_actionbar_multizone_off;
        }else {
            iconRes = R.drawable.qbu_ic_actionbar_multizone_on;
        }


        return iconRes;
    }
}
