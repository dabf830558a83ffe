/*
 * Maps integer video quality codes to play URLs, labels, saved preferences and dialogs for playing
 * videos from a photo server. Codes 0 to 4 are resolution tiers from 240p to 1080p, setting bit
 * 0x20 (codes 32 to 36) marks real-time transcoding of a tier, 64 is the original file and 128 is
 * the always-ask setting. Before playback, showVideoDialogOnPlay may chain a high-definition
 * warning into a real-time warning and then calls the caller's OK listener.
 * showVideoQualitySelectDialog lets the user pick from a video's available codes and may save the
 * pick as a preference. Display names and values are cached in static fields, and the names are
 * rebuilt when the device locale changes.
 */
package com.zendavel.qphoto.mediaplayback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CayinVideoTransCodeThread;
import com.zendavel.qphoto.common.IThreadCallback;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.controller.ListController;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.lanmetro.base.ui.widget.dialog.QBU_CustomizedSimpleAdapter;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static (helpers, nested callback interfaces and a view holder), so no instance
 * of this class holds state.
 */
public class VideoPlayBackUtilV2 {
    public interface QualitySelectListener {
        /**
         * isPermanent is true only when the remember flag was set and the chosen code was written
         * to the playback preference.
         */
        void OnQualitySelect(int quality, boolean isPermanent);
    }

    public interface VideoSettingListener{
        /**
         * Item types passed to OnSettingSelect; select is the index the user picked in the list
         * shown for that type.
         */
        int QUALITY = 0;
        int AUDIO_TRACK = 1;
        int SUBTIITLE_TRACK = 2;
        int CHARACTER = 3;
        void OnSettingSelect(int itemType, int select);

    }

    /**
     * The real-time codes for the five tiers, each one 32 (0x20) plus the tier number.
     */
    static int []RT_Qualites = {
            32,
            33,
            34,
            35,
            36
    };

    /**
     * Both maps are keyed by quality code. The name map is cleared on a locale change; the value
     * map is never cleared, since its strings do not depend on locale.
     */
    static HashMap<Integer, String> QualityDisplayNameMap = new HashMap<>();
    static HashMap<Integer, String> QualityDisplayValueMap = new HashMap<>();
    /**
     * Locale string seen on the last getVideoQualityEntries call; an empty value forces the first
     * call to build the names.
     */
    static String locale = "";

    public static String getVideoPlayUrl(QCL_Session session, QCL_MediaEntry mediaEntry, int quality){
        String playUrl;
        // Entries with a server uid get a URL built from their id, code and the quality; any other
        // entry plays from its own stored URL, so the quality is ignored.
        if (mediaEntry.getUid() != null && !mediaEntry.getUid().isEmpty()) {
            // For example, quality 35 gives 35 & 0x20 = 32, so real-time is true, and
            // getPSQualityValue(35) strips the bit to tier 3 and gives "720p".
            boolean isRealTime = (quality & 0x20) > 0;
            String qualityStr = getPSQualityValue(quality);
            playUrl = PSRequestConfig.formatVideoPlayString(session, mediaEntry.getId(), qualityStr, isRealTime, mediaEntry.getCode());
        }else {
            playUrl = mediaEntry.getPlayUrl();
        }
        DebugLog.log("0627 playUrl :" + playUrl);
        return playUrl;
    }

    /**
     * Uses the HLS quality strings, so code 64 or 128 is sent as "original", not the "default"
     * used for the non-HLS URL.
     */
    public static String getVideoHLSUrl(QCL_Session session, QCL_MediaEntry mediaEntry, String tid, int quality) {
        String qualityStr = getHLSQualityValue(quality);
        return PSRequestConfig.formatHLSPlayString(session, mediaEntry.getId(), tid, qualityStr);
    }

    /**
     * The tid is unique only to the millisecond, so two calls in the same millisecond return the
     * same id.
     */
    public static String getHLSTid(){
        return "Photo%20Station-" + Long.toString(System.currentTimeMillis());
    }


    /**
     * Returns the tier (0 to 4) that fits the shorter side of the video. For example, 1920x1080
     * gives min 1080 and tier 4, and 640x480 gives 480 and tier 2.
     */
    public static int getQualityByResolution(QCL_MediaEntry entry){

        // A null entry or a missing or empty dimension becomes "0", which ends in tier 0 below.
        String wStr =(entry == null || entry.getWidth()==null || entry.getWidth().equals("") )?"0":entry.getWidth();
        String hStr =(entry == null || entry.getHeight()==null || entry.getHeight().equals("") )?"0":entry.getHeight();

        int width = 0;
        int height = 0;
        try {
            width = Integer.valueOf(wStr);
            height = Integer.valueOf(hStr);
        }catch (NumberFormatException e){
            // On any parse failure at least height ends as 0, so the minimum is 0 or below and the
            // result is tier 0.
            height = 0;
        }

        int minValue = Math.min(width,height);
        int res = 0;
        // A shorter side under 240 matches no branch and keeps res at 0, so very small videos
        // share the 240p tier.
        if(minValue >=240 && minValue < 360){
            res = 0;
        }else if(minValue >=360 && minValue < 480){
            res = 1;
        }else if(minValue >=480 && minValue < 720){
            res = 2;
        }else if(minValue >=720 && minValue < 1080){
            res = 3;
        }else if(minValue >=1080){
            res = 4;
        }
        return res;
    }

    /**
     * Returns null for anything whose media type is not "video", so callers must check for null.
     */
    public static int [] getAvailableQualityArray(QCL_MediaEntry item, boolean hasRTFiles){
        if(!item.getMediaType().equals("video")){
            return null;
        }

        // Starts at 1 to reserve the last slot for the original-file code 64, so the array always
        // has between 1 and 6 entries.
        int mConvertCount = 1;
        ArrayList<Integer> originConvertArray = new ArrayList<>();
        // For each tier a prebuilt file gives the plain code; without one, a real-time code is
        // offered only if hasRTFiles is true. For example, with only 240p and 720p prebuilt, false
        // gives [0, 3, 64] and true gives [0, 33, 34, 3, 36, 64].
        if(item.hasV240P()) {
            originConvertArray.add(0);
            mConvertCount++;
        }else{
            if(hasRTFiles) {
                originConvertArray.add(32);
                mConvertCount++;
            }
        }

        if(item.hasV360P()) {
            originConvertArray.add(1);
            mConvertCount++;
        }else{
            if(hasRTFiles) {
                originConvertArray.add(33);
                mConvertCount++;
            }
        }

        if(item.hasV480P()) {
            originConvertArray.add(2);
            mConvertCount++;
        }else{
            if(hasRTFiles) {
                originConvertArray.add(34);
                mConvertCount++;
            }
        }

        if(item.hasV720P()) {
            originConvertArray.add(3);
            mConvertCount++;
        }else{
            if(hasRTFiles) {
                originConvertArray.add(35);
                mConvertCount++;
            }
        }

        if(item.hasV1080P()) {
            originConvertArray.add(4);
            mConvertCount++;
        }else{
            if(hasRTFiles) {
                originConvertArray.add(36);
                mConvertCount++;
            }
        }
        // Codes keep ascending tier order, which is the order the selection dialog lists them.
        int[] originalAvailableConvertArray = new int[mConvertCount];
        for (int i = 0; i < originConvertArray.size(); i++) {
            originalAvailableConvertArray[i] = originConvertArray.get(i);
        }
        // last entry is always the original file quality
        originalAvailableConvertArray[originalAvailableConvertArray.length - 1] = 64;
        return originalAvailableConvertArray;
    }

    /**
     * The preference holds the code as a string, with "128" (always ask) as the default.
     * Integer.parseInt throws NumberFormatException if a non-numeric string was stored.
     */
    public static int getQualityFromPreference(Context ctx){
        SharedPreferences pref = SystemConfig.getQphotoPreference(ctx);
        String prefQulity = pref.getString("video_playback_resolution", "128");
        return Integer.parseInt(prefQulity);
    }


    static CharSequence[] qualityEntries;
    /**
     * The array is cached and rebuilt only when it is null or the locale string changed. A change
     * also clears the name map so that getQualityNameMap refills it with the new language.
     */
    public static CharSequence[] getVideoQualityEntries(Context ctx){
        Configuration config = ctx.getResources().getConfiguration();
        String lang = config.locale.toString();
        boolean isLocaleChanged = false;
        if(!VideoPlayBackUtilV2.locale.equals(lang)){
            VideoPlayBackUtilV2.locale = lang;
            isLocaleChanged = true;
            QualityDisplayNameMap.clear();
        }

        if(qualityEntries == null || isLocaleChanged) {
            String rtTag = ctx.getResources().getString(R.string.rt_transcode);
            String originalQuality = ctx.getResources().getString(R.string.str_origin_file_quality);
            String alwaysAskTag = ctx.getResources().getString(R.string.always_ask_me);
            // Index order must match getVideoQualityEntriesValue: index 0 to 4 are the tiers, 5 to
            // 9 the real-time tiers, 10 the original file and 11 always ask.
            qualityEntries = new CharSequence[]{
                    "240p", "360p", "480p", "720p", "1080p", "240p(" + rtTag + ")", "360p(" + rtTag + ")", "480p(" + rtTag + ")", "720p(" + rtTag + ")", "1080p(" + rtTag + ")", originalQuality, alwaysAskTag
            };
        }
        return qualityEntries;
    }

    /**
     * Builds one label per code, in the same order as the input. For example, [0, 33, 64] gives
     * "240p", "360p" followed by the real-time tag in brackets, and the original-file label.
     */
    public static String [] getStringArrayFromAvailableQuality(Context ctx, int [] orignalQuality){
        String[] dispQualityList = new String[orignalQuality.length];

        String RTTag = ctx.getResources().getString(R.string.rt_transcode);
        String originalQuality = ctx.getResources().getString(R.string.str_origin_file_quality);

        for(int i =0;i<orignalQuality.length;i++){
            // Both 128 and 64 show the original-file label here, not the always-ask text that
            // getQualityNameMap gives 128.
            if (orignalQuality[i] == 128 || orignalQuality[i] == 64) {
                dispQualityList[i] = originalQuality;
            } else {
                if ((orignalQuality[i]&0x20) > 0) {
                    dispQualityList[i] = (getPSQualityValue(orignalQuality[i])+ "(" + RTTag + ")");
                } else {
                    dispQualityList[i] = (getPSQualityValue(orignalQuality[i]));
                }
            }
        }
        return dispQualityList;
    }


    static CharSequence[] qualityEntriesValue;
    /**
     * Codes as strings, built once, at the same indexes as the labels in getVideoQualityEntries.
     */
    public static CharSequence[] getVideoQualityEntriesValue(){
        if(qualityEntriesValue == null) {

            qualityEntriesValue = new CharSequence[]{
                    Integer.toString(0),
                    Integer.toString(1),
                    Integer.toString(2),
                    Integer.toString(3),
                    Integer.toString(4),
                    Integer.toString(32),
                    Integer.toString(33),
                    Integer.toString(34),
                    Integer.toString(35),
                    Integer.toString(36),
                    Integer.toString(64),
                    Integer.toString(128)
            };

        }
        return qualityEntriesValue;
    }

    /**
     * Filled while empty, and emptied by a locale change; otherwise later calls return the same
     * names. The pairing of code to index must match the two entry arrays.
     */
    public static final HashMap<Integer, String> getQualityNameMap(Context ctx){
        // Called first on every call so a locale change is noticed and the map is cleared before
        // the size check below.
        CharSequence[] eNames = getVideoQualityEntries(ctx);
        if(QualityDisplayNameMap.size() == 0) {
            QualityDisplayNameMap.put(0, eNames[0].toString());
            QualityDisplayNameMap.put(1, eNames[1].toString());
            QualityDisplayNameMap.put(2, eNames[2].toString());
            QualityDisplayNameMap.put(3, eNames[3].toString());
            QualityDisplayNameMap.put(4, eNames[4].toString());
            QualityDisplayNameMap.put(32, eNames[5].toString());
            QualityDisplayNameMap.put(33, eNames[6].toString());
            QualityDisplayNameMap.put(34, eNames[7].toString());
            QualityDisplayNameMap.put(35, eNames[8].toString());
            QualityDisplayNameMap.put(36, eNames[9].toString());
            QualityDisplayNameMap.put(64, eNames[10].toString());
            QualityDisplayNameMap.put(128, eNames[11].toString());
        }
        return QualityDisplayNameMap;
    }

    /**
     * Used when saving a chosen code to the preference; each value is the decimal text of its own
     * key.
     */
    public static final HashMap<Integer, String> getQualityValueMap(){
        if(QualityDisplayValueMap.size() == 0){
            CharSequence[] values = getVideoQualityEntriesValue();

            QualityDisplayValueMap.put(0,values[0].toString());
            QualityDisplayValueMap.put(1,values[1].toString());
            QualityDisplayValueMap.put(2,values[2].toString());
            QualityDisplayValueMap.put(3,values[3].toString());
            QualityDisplayValueMap.put(4,values[4].toString());
            QualityDisplayValueMap.put(32,values[5].toString());
            QualityDisplayValueMap.put(33,values[6].toString());
            QualityDisplayValueMap.put(34,values[7].toString());
            QualityDisplayValueMap.put(35,values[8].toString());
            QualityDisplayValueMap.put(36,values[9].toString());
            QualityDisplayValueMap.put(64,values[10].toString());
            QualityDisplayValueMap.put(128,values[11].toString());
        }
        return QualityDisplayValueMap;
    }


    /**
     * Does nothing unless playItem.type is 2. The codes come from
     * playItem.vInfo.availableQualities, and the list row at index i stands for qualityList[i].
     */
    public static void showVideoQualitySelectDialog(final Activity activity, final PlayInfo playItem, final QualitySelectListener listener){

        if(playItem.type != 2)
            return;


        final int qualityList[] = playItem.vInfo.availableQualities;

        View.OnClickListener listViewItemClickListener = new  View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Falls back to the first row when the view's tag is not a QBU_UtilViewHolder.
                int position = 0;
                if (view.getTag() instanceof QBU_UtilViewHolder) {
                    QBU_UtilViewHolder holder = (QBU_UtilViewHolder) view.getTag();
                    position = holder.position;
                }
                final int selectQuality = qualityList[position];

                // The play item's quality is changed at once, before any transcoding check and
                // even if the listener is never reached.
                playItem.vInfo.quality = selectQuality;

                DebugLog.log("Select Quality :" + getPSQualityValue(selectQuality));
                // The original file needs no transcoding check. Any other code runs the transcode
                // thread, and the selection completes only if that thread reports TRANSCODE_READY
                // or FW_NOT_SUPPORT.
                if(selectQuality == 64){
                    showOnTheFlyTranscodingDialog(selectQuality);
                }else {
                    CayinVideoTransCodeThread thread = new CayinVideoTransCodeThread(activity, new IThreadCallback() {
                        @Override
                        public void onThreadStart() {

                        }

                        @Override
                        public void onThreadCompleted(Object result, int responseStatus, int responseCode) {
                            // Any other status ends here, so the listener is not called and no
                            // preference is saved.
                            if(responseStatus == CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_READY.ordinal() || responseStatus == CayinVideoTransCodeThread.ResponseStatus.FW_NOT_SUPPORT.ordinal()) {
                                showOnTheFlyTranscodingDialog(selectQuality);
                            }
                        }

                        @Override
                        public void onThreadCompletedUI() {

                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
                    thread.start();
                }
            }

            // Shows no dialog of its own: after checking the activity, it posts the
            // save-and-notify step to the UI thread, because the transcode callback may arrive on
            // another thread.
            private void showOnTheFlyTranscodingDialog(final int selectQuality) {
                if (activity == null || activity.isDestroyed()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final HashMap<Integer, String> qualityValue = getQualityValueMap();
                        boolean isKeepPermanent = false;
                        SharedPreferences pref = SystemConfig.getQphotoPreference(activity);
                        // The remember flag is read now, so the checkbox state set by
                        // rememberListener just before the item click decides whether the code is
                        // saved.
                        if(pref.getBoolean("remember_video_playback_resolution", false)){
                            String valStr = qualityValue.get(selectQuality);
                            SystemConfig.getQphotoPreference(activity).edit().putString("video_playback_resolution", valStr).commit();
                            isKeepPermanent = true;
                        }

                        // Runs after the optional preference write, so the app settings pick up
                        // the newly saved code.
                        SystemConfig.updateVideoQualitySetting(activity);
                        listener.OnQualitySelect(selectQuality, isKeepPermanent);
                    }
                });
            }
        };

        // Writes the remember flag as soon as the box is toggled. The dialog below opens with the
        // box unchecked, so the stored flag changes only when the user toggles it.
        CompoundButton.OnCheckedChangeListener rememberListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SystemConfig.getQphotoPreference(activity).edit().putBoolean("remember_video_playback_resolution",isChecked).commit();
            }
        };

        // Cancel only closes the dialog; no quality is set and the listener is not called.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        };

        ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();

        final HashMap<Integer, String> qualityNameTable = getQualityNameMap(activity);
        for(int i =0;i<qualityList.length;i++){
            HashMap<String, Object> item = new HashMap<>();
            // The key must match the "item_master_info" field that showMultiItemDialog's adapter
            // binds to its first text view.
            item.put("item_master_info", qualityNameTable.get(qualityList[i]));
            itemList.add(item);
        }

        showMultiItemDialog(activity, activity.getResources().getString(R.string.select_play_quality), itemList, true, false, rememberListener, cancelListener, listViewItemClickListener);
    }

    /**
     * Either calls okListener (directly or after warnings) or shows a dialog. Local files skip all
     * warnings, and okListener then receives a null dialog and 0.
     */
    public static void showVideoDialogOnPlay(Context ctx, PlayInfo playInfo, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener){
        if(playInfo.isLocalFile()){
            okListener.onClick(null, 0);
            return;
        }else{
            if(!(ctx instanceof Activity)){
                // A non-Activity context is given a theme so that the warning dialogs can be built
                // from it.
                ctx = new ContextThemeWrapper(ctx, R.style.qbu_DefaultTheme_With_Toolbar);
            }
        }
        int quality = playInfo.vInfo.quality;
        // Always-ask is treated as the original file. For original quality the HD check uses the
        // video's own size: a 1920x1080 entry gives tier 4 and gets the HD warning.
        if(quality == 128)
            quality = 64;
        // Read from the unmapped quality; 128 and 64 both have bit 0x20 clear, so the change above
        // does not affect it.
        boolean isRealTime = (playInfo.vInfo.quality & 0x20) > 0;
        // For example, code 35 is HD and real-time, so the HD warning is shown and then chains to
        // the real-time warning; code 33 skips to the real-time warning, and code 2 plays at once.
        if(isHDResolution(quality == 64?getQualityByResolution(playInfo.entry):quality)){
            showHighDefinitionQulityWarningMessage(ctx, isRealTime, okListener, cancelListener);
        }else{
            if(isRealTime){
                showRealtimeTranscodingWarningMessageDialog(ctx, okListener, cancelListener);
            }else {
                okListener.onClick(null, 0);
            }
        }
    }

    /**
     * For example, 36 becomes 4 and is HD, 3 is HD, and 34 becomes 2 and is not.
     */
    public static boolean isHDResolution(int quality){
        if(quality == 128 || quality == 64)
            return false;
        boolean ret = false;
        // strip the real-time flag before comparing against 720p
        if(quality - ((quality & 0x20) > 0 ? 32 : 0) >= 3){
            ret = true;
        }
        return ret;
    }

    /**
     * Stored value 1 means show the warning and 0 means it was suppressed by the checkbox; the
     * default is 1.
     */
    public static void showHighDefinitionQulityWarningMessage(Context ct, final boolean isRealTime, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener negtiveListener){

        final SharedPreferences prefs = SystemConfig.getQphotoPreference(ct);

        int isShowWarning = prefs.getInt("show_video_hd_quality_message", 1);

        if(isShowWarning == 1){
            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putInt("show_video_hd_quality_message", (isChecked ? 0 : 1)).commit();
                }
            };

            DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The HD dialog is closed through QBU_DialogMgr before the real-time warning
                    // opens, so the two warnings never overlap.
                    if(isRealTime){
                        QBU_DialogMgr.getInstance().closeDialog();
                        showRealtimeTranscodingWarningMessageDialog(ct, okListener, negtiveListener);
                    }else {
                        okListener.onClick(dialog, which);
                    }
                }
            };

            DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only dismisses; negtiveListener is not called from this dialog.
                    dialog.dismiss();
                }
            };

            QBU_DialogManagerV2.showMessageDialog2(ct, ct.getResources().getString(R.string.warning),
                    ct.getResources().getString(R.string.str_open_high_quality_video_message2),
                    true,
                    ct.getResources().getString(R.string.str_do_not_show_this_message_again),
                    checkedChangeListener,
                    ct.getResources().getString(R.string.ok),
                    okBtnListener, ct.getResources().getString(R.string.cancel), cancelBtnListener);


        }else{
            // With the warning suppressed, the same chain runs without a dialog.
            if(isRealTime){
                showRealtimeTranscodingWarningMessageDialog(ct, okListener, negtiveListener);
            }else {
                okListener.onClick(null, 0);
            }
        }
    }

    /**
     * Shares the show/suppress convention of the HD warning under its own preference key.
     */
    public static void showRealtimeTranscodingWarningMessageDialog(Context ct, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener negtiveListener){

        final SharedPreferences prefs = SystemConfig.getQphotoPreference(ct);

        int isShowWarning = prefs.getInt("show_realtime_transcode_warning_message", 1);

        if(isShowWarning == 1){
            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.log("isChecked: " + isChecked);
                    prefs.edit().putInt("show_realtime_transcode_warning_message", (isChecked ? 0 : 1)).commit();
                }
            };

            DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The caller's listener runs before the dialog is dismissed, with the real
                    // dialog and button index.
                    okListener.onClick(dialog, which);
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the HD warning, cancel here does reach the caller's negative
                    // listener.
                    dialog.dismiss();
                    negtiveListener.onClick(dialog, which);
                }
            };

            QBU_DialogManagerV2.showMessageDialog2(ct, ct.getResources().getString(R.string.warning),
                    ct.getResources().getString(R.string.use_other_resource_warning),
                    true,
                    ct.getResources().getString(R.string.str_do_not_show_this_message_again),
                    checkedChangeListener,
                    ct.getResources().getString(R.string.ok),
                    okBtnListener, ct.getResources().getString(R.string.cancel), cancelBtnListener);


        }else{
            // Suppressed warnings call okListener with a null dialog, so listeners must not use
            // the dialog argument.
            okListener.onClick(null, 0);
        }
    }


    /**
     * Builds and shows the quality list dialog on the main thread. Callbacks may be null, except
     * listViewItemClickListener, which is called on every item click.
     */
    public static void showMultiItemDialog(final Context ct, final String title,final ArrayList<HashMap<String, Object>> arrayItemList, final boolean rememberSettingShow, final boolean isRememberSetting, final CompoundButton.OnCheckedChangeListener rememberSettingChangeListener, final View.OnClickListener cancelBtnClickListener, final View.OnClickListener listViewItemClickListener){
        if(ct == null)
            return;
        try{
            Runnable dialogRunnable = new Runnable() {
                @Override
                public void run() {
                    // The whole dialog is built inside the runnable, so view inflation and show()
                    // happen on the main thread.
                    if(ct.getApplicationContext() != null){
                        View dialogView = View.inflate(ct, R.layout.video_resolution_dialog, null);
                        ListView listView = (ListView) dialogView.findViewById(R.id.listView_Items);
                        CheckBox rememberSettingCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBox_RememberSetting);
                        rememberSettingCheckBox.setChecked(isRememberSetting);

                        rememberSettingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The null check lets callers pass no remember listener; the box
                                // then toggles without any effect.
                                if(rememberSettingChangeListener != null)
                                    rememberSettingChangeListener.onCheckedChanged(buttonView, isChecked);
                            }
                        });

                        rememberSettingCheckBox.setFocusable(true);

                        if(rememberSettingShow) {
                            ((RelativeLayout)dialogView.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.VISIBLE);
                        }else{
                            ((RelativeLayout)dialogView.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.GONE);
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ct);
                        alertDialogBuilder.setTitle(ct.getResources().getString(R.string.select_play_quality));
                        // Back and outside touches do not close it; only the cancel button or an
                        // item click does.
                        alertDialogBuilder.setCancelable(false);

                        alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                // The cancel callback receives a null view.
                                if(cancelBtnClickListener != null)
                                    cancelBtnClickListener.onClick(null);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.setView(dialogView).create();

                        // Rows bind "item_master_info" and "item_slave_info" to the two text
                        // views; a missing key, as with the quality list's slave info, leaves that
                        // view without text.
                        QBU_CustomizedSimpleAdapter adapter = new QBU_CustomizedSimpleAdapter(ct, arrayItemList,
                                R.layout.qbu_two_line_info_item, new String[] { "item_master_info", "item_slave_info" },
                                new int[] { R.id.textView_MasterDescriptor, R.id.textView_SlaveDescriptor });
                        adapter.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed first, then the clicked row view is
                                // passed on so the listener can read its holder's position.
                                alertDialog.dismiss ();
                                listViewItemClickListener.onClick(v);
                            }
                        });

                        listView.setAdapter(adapter);
                        listView.setItemsCanFocus(true);
                        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                        listView.setFocusable(true);
                        listView.requestFocus();

                        alertDialog.show();
                    }
                }
            };
            // Runs at once when already on the main looper; otherwise it posts to the UI thread
            // through the activity or a main-looper Handler.
            if(Looper.myLooper() == Looper.getMainLooper()){
                dialogRunnable.run();
            }else {
                if (ct instanceof Activity) {
                    ((Activity) ct).runOnUiThread(dialogRunnable);
                } else {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(dialogRunnable);
                }
            }
        }catch (Exception e){
            // Only failures while running or posting the runnable are caught here; a runnable that
            // was posted runs later, outside this try.
            DebugLog.log(e);
        }

    }

    /**
     * Opens a settings dialog with one row per non-null list. Choosing a row closes it and opens a
     * single-choice list, whose picked index goes to listener with the row's type. Returns the
     * settings dialog.
     */
    public static AlertDialog showPlayContentOption(Context context, String[] qualityEntries, int qualityIndex,
                                             String[] audioList, int audioIndex, String[] subtitleList, int subtitleIndex,
                                             final VideoSettingListener listener){
        View view = LayoutInflater.from(context).inflate(R.layout.adv_setting, null);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.qbu_settings)
                .setView(view)
                .create();

        new VideoSettingViewHolder(view){

            @Override
            void onQualityItemClick(final int type) {
                // A type with no case here leaves title empty, itemList null and index 0 for the
                // choice dialog.
                String[] itemList = null;
                int defaultIdx = 0;
                String title = "";
                switch (type){
                    case VideoSettingListener.QUALITY:
                        title = context.getString(R.string.video_playback_resolution);
                        itemList = qualityEntries;
                        defaultIdx = qualityIndex;
                        break;
                    case VideoSettingListener.AUDIO_TRACK:
                        title = context.getString(R.string.track_audio);
                        itemList = audioList;
                        defaultIdx = audioIndex;
                        break;
                    case VideoSettingListener.SUBTIITLE_TRACK:
                        title = context.getString(R.string.track_text);
                        itemList = subtitleList;
                        defaultIdx = subtitleIndex;
                        break;
                }
                // The settings dialog is closed before the choice list opens, so only one of them
                // is visible at a time.
                dialog.dismiss();
                QBU_DialogManagerV2.showSingleChoiceDialog2(context, title, itemList, defaultIdx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index within the list shown; this callback does not close
                        // the choice dialog or change any state.
                        listener.OnSettingSelect(type, which);
                    }
                });
            }
        }.updateItemShowHide(qualityEntries != null, audioList != null, subtitleList != null);

        // Unlike the quality dialog, this one closes when touched outside.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Binds the four setting rows of the adv_setting layout and turns their clicks into item
     * types. All four ids must exist in the layout, because the constructor calls
     * setOnClickListener on each.
     */
    public static abstract class VideoSettingViewHolder implements View.OnClickListener{
        public View rootView;
        public ViewGroup qualitySetting, audioTrackSetting, subTittleSetting, characterSetting;

        public VideoSettingViewHolder(View rootView){
            this.rootView = rootView;

            qualitySetting = (ViewGroup) rootView.findViewById(R.id.quality_layout);
            qualitySetting.setOnClickListener(this);
            audioTrackSetting = (ViewGroup) this.rootView.findViewById(R.id.audio_layout);
            audioTrackSetting.setOnClickListener(this);
            subTittleSetting = (ViewGroup) this.rootView.findViewById(R.id.subtitle_layout);
            subTittleSetting.setOnClickListener(this);
            characterSetting = (ViewGroup) this.rootView.findViewById(R.id.character_set_layout);
            characterSetting.setOnClickListener(this);
        }

        /**
         * The character-set row is always hidden, whatever the other flags are.
         */
        public void updateItemShowHide(boolean show_quality, boolean show_audioTrack, boolean show_subtitle){
            qualitySetting.setVisibility(show_quality ? View.VISIBLE : View.GONE);
            audioTrackSetting.setVisibility(show_audioTrack ? View.VISIBLE : View.GONE);
            subTittleSetting.setVisibility(show_subtitle ? View.VISIBLE : View.GONE);
            characterSetting.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.quality_layout:
                    onQualityItemClick(VideoSettingListener.QUALITY);
                    break;
                case R.id.audio_layout:
                    onQualityItemClick(VideoSettingListener.AUDIO_TRACK);
                    break;
                case R.id.subtitle_layout:
                    onQualityItemClick(VideoSettingListener.SUBTIITLE_TRACK);
                    break;
                case R.id.character_set_layout:
                    onQualityItemClick(VideoSettingListener.SUBTIITLE_TRACK);
                    break;
                default:
                    break;
            }
        }

        /**
         * Package-private, so only subclasses in this package can implement it.
         */
        abstract void onQualityItemClick(int type);
    }

    /**
     * Converts milliseconds to whole seconds by truncation: 125500 gives "&ss=125". The parameter
     * is added with '&', so the URL is expected to have a query string already.
     */
    public static String appendRealTimeSeekPosition(String originURL, long position){
        long ss = position / 1000;
        String ssStr = "&ss="+ss;
        return originURL + ssStr;
    }


    /**
     * Downloads an .srt for the video at the play position, given to the server in seconds, and
     * returns a list holding at most one subtitle item. Null inputs, a null file or an empty file
     * give an empty list.
     */
    public static ArrayList<SubtitleInfoItem> downloadSubtitle( Context context, QCL_Session session, QCL_MediaEntry video, long mPlayPosition) {
        ArrayList<SubtitleInfoItem> subtitleList = new ArrayList<>();

        if (session == null || video==null)
            return subtitleList;

        int iRet = 0;
        // Display name and path name are both the picture title plus ".srt"; only a successful
        // download adds the local file path.
        String subtitle = video.getPictureTitle() + ".srt";
        SubtitleInfoItem subtitleInfo = new SubtitleInfoItem();
        subtitleInfo.setSubtitleDisplayName(subtitle);
        subtitleInfo.setSubtitlePathName(subtitle);

        // ListController.isloading is a shared static flag set for the whole download call and
        // cleared after it, whatever the download returned.
        ListController.isloading = true;

        File subtitlefile = ListController.downloadSubtitlefromServer(context, session, video,(mPlayPosition/1000));

        if(subtitlefile != null && subtitlefile.length()>0){
            DebugLog.log("[Qphoto]---downloadSubtitle " + subtitlefile.toString());
            DebugLog.log("[Qphoto]---downloadSubtitle path:" + subtitlefile.getPath());
            subtitleInfo.setSubtitleFilePath(subtitlefile.getPath());
            iRet = 1;
        }
        ListController.isloading = false;

        //load success
        if(iRet == 1)
        {
            subtitleList.add(subtitleInfo);
        }
        return subtitleList;
    }

    /**
     * Matches getPSQualityValue except for codes outside the tiers (such as 64 and 128), which
     * give "original" here.
     */
    public static String getHLSQualityValue(int quality){
        int type = quality;
        // Strips the real-time bit so that 32 to 36 give the same names as 0 to 4; for example, 34
        // gives 2 and "480p".
        if((quality & 0x20) > 0){
            type -= 32;
        }
        switch (type){
            case 0:
                return "240p";
            case 1:
                return "360p";
            case 2:
                return "480p";
            case 3:
                return "720p";
            case 4:
                return "1080p";
            default:
                return "original";
        }
    }

    public static String getPSQualityValue(int quality){
        //0:240p, 1:360p, 2:480p, 3:720p, 4:1080p
        int type = quality;
        // Codes 64 and 128 have bit 0x20 clear, stay unchanged, and fall to "default".
        if((quality & 0x20) > 0){
            type -= 32;
        }
        switch (type){
            case 0:
                return "240p";
            case 1:
                return "360p";
            case 2:
                return "480p";
            case 3:
                return "720p";
            case 4:
                return "1080p";
            default:
                return "default";
        }
    }
}
