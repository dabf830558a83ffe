/*
 * Builds and selects the playback quality for a video entry served by a photo server.
 * generateVideoRTAndStreamingVideoMap turns an entry into an ordered map from quality label to
 * URL, plus a matching label array, and stores both on the entry. The dialog methods later choose
 * an index into that array. They pass it to a Handler after an optional app suggestion, a
 * high-definition warning and a real-time transcoding warning. Saved choices are kept as codes in
 * the "qphoto_preferences" SharedPreferences, and static label tables translate them for the
 * current locale. Helpers also convert the entry's duration, fetch its subtitle and add a seek
 * offset to a URL.
 */
package com.zendavel.qphoto.mediaplayback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.controller.ListController;
import com.lanmetro.base.ui.widget.dialog.QBU_CustomizedSimpleAdapter;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * This class means to create RT and SD URL.
 * @deprecated
 */
@Deprecated
public class VideoPlaybackUtil {
	/**
	 * These strings have two roles. They are sent to the server as the vt or res URL parameter.
	 * The five numbered ones are also the keys and labels a video's quality list is built from,
	 * while "default" requests the original file.
	 */
	public static final String VIDEO_RESOLUTION_STRING_240P = "240p";
	public static final String VIDEO_RESOLUTION_STRING_360P = "360p";
	public static final String VIDEO_RESOLUTION_STRING_480P = "480p";
	public static final String VIDEO_RESOLUTION_STRING_720P = "720p";
	public static final String VIDEO_RESOLUTION_STRING_1080P = "1080p";
	public static final String VIDEO_RESOLUTION_STRING_DEFAULT = "default";
	
	private final static String TAG = "VideoPlaybackUtil";
	/**
	 * Holds the most recently created quality list dialog. showMultiItemDialog cancels it before
	 * building a new one, and the item click handler in createQualitySelectedDialog dismisses it
	 * after a choice.
	 */
	public static AlertDialog		alertDialog = null;
	
	/**
	 * The localized preference labels, the value codes and the code-to-label map are cached across
	 * calls. currentLocale records which locale the labels were built for, so a language change
	 * forces a rebuild.
	 */
	private static  CharSequence[]			qualityEntries 		= null;
	private static  CharSequence[]			qualityEntriesValue = null;
	private static  HashMap<String,String> prefrenceQualityMap  = null;
	private static Locale currentLocale = null;
	
	/**
	 * Returns twelve preference labels: the five plain resolutions, the same five with the
	 * localized real-time transcoding suffix in parentheses, then original quality and always ask.
	 * Each index matches the code at the same index in getVideoQualityEntriesValue, so the two
	 * arrays must keep the same length and order.
	 */
	public static CharSequence[] getVideoQualityEntries(Context ct){
		if(VideoPlaybackUtil.qualityEntries == null || !ct.getResources().getConfiguration().locale.equals(currentLocale)){
			currentLocale = ct.getResources().getConfiguration().locale;
			// Clearing the map makes the lookup methods rebuild it from the new labels; otherwise
			// they would keep turning codes into labels of the old language.
			VideoPlaybackUtil.prefrenceQualityMap = null;
			String realTimeTrascoding= ct.getResources().getString(R.string.rt_transcode);
			String originalQuality = ct.getResources().getString(R.string.str_origin_file_quality);
			String alwaysAsk = ct.getResources().getString(R.string.always_ask_me);
			VideoPlaybackUtil.qualityEntries =  new CharSequence[]{
		            "240p",      // 0
		            "360p",       //1
		            "480p",	     //2
		            "720p",      //3
		            "1080p",	 //4
		            "240p"+"("+realTimeTrascoding+")",      // 5
		            "360p"+"("+realTimeTrascoding+")",       //6
		            "480p"+"("+realTimeTrascoding+")",	     //7
		            "720p"+"("+realTimeTrascoding+")",      //8
		            "1080p"+"("+realTimeTrascoding+")",	//9
		            originalQuality,         	 // 32
		            alwaysAsk
		    };
		}
		return VideoPlaybackUtil.qualityEntries;
	}
	
	/**
	 * These are the codes stored under "video_playback_resolution". Index 10 ("32") pairs with
	 * original quality and index 11 ("64") with always ask. Unlike the labels they do not depend
	 * on locale, so they are built only once.
	 */
	public static CharSequence[] getVideoQualityEntriesValue(){
		if(VideoPlaybackUtil.qualityEntriesValue == null){
			VideoPlaybackUtil.qualityEntriesValue = new CharSequence[] {"0","1","2","3","4","5","6","7","8","9","32","64"};
		}
		return VideoPlaybackUtil.qualityEntriesValue;
	}
	
	
	
	/**
	 * Translates a stored code into its localized label: "3" gives "720p", and "7" gives "480p"
	 * followed by the transcoding suffix. A code missing from the table, such as the "128" default
	 * the callers use, makes the map lookup return null.
	 */
	public static String getPreferenceQaulityStringByValue(Context ct, String intputValue){
		String quality = "";
		// Called first so that a locale change has already reset the map before the null check
		// below.
		getVideoQualityEntries(ct);
		// The value-to-label map is built once per locale and shared by both lookups.
		if(VideoPlaybackUtil.prefrenceQualityMap == null){
			VideoPlaybackUtil.prefrenceQualityMap = new HashMap<String, String>();
			if(qualityEntries == null){
				getVideoQualityEntries(ct);
			}
			
			if(qualityEntriesValue ==null){
				getVideoQualityEntriesValue();
			}
			
			// With the twelve labels and twelve codes defined above, this check passes. If the
			// counts ever differed, the empty map would be kept and every later lookup would
			// return null.
			if(qualityEntries.length != qualityEntriesValue.length)
				return quality;
			for(int x=0; x<qualityEntries.length;x++){
				VideoPlaybackUtil.prefrenceQualityMap.put(qualityEntriesValue[x].toString(), qualityEntries[x].toString());
			}
		}
		quality = VideoPlaybackUtil.prefrenceQualityMap.get(intputValue);
		return quality;
	}
	
	/**
	 * Reverse lookup: scans the shared map for the entry whose label equals the given text and
	 * returns its code, so "1080p" gives "4". A label that matches nothing, for example text built
	 * under another locale, returns the empty string.
	 */
	public static String getPreferenceQaulityValueByString(Context ct, String intputValue){
		String key = "";
		getVideoQualityEntries(ct);
		// Builds the same shared map as getPreferenceQaulityStringByValue when that method has not
		// yet done so for the current locale.
		if(VideoPlaybackUtil.prefrenceQualityMap == null){
			VideoPlaybackUtil.prefrenceQualityMap = new HashMap<String, String>();
			if(qualityEntries == null){
				getVideoQualityEntries(ct);
			}
			
			if(qualityEntriesValue ==null){
				getVideoQualityEntriesValue();
			}
			
			if(qualityEntries.length != qualityEntriesValue.length)
				return key;
			for(int x=0; x<qualityEntries.length;x++){
				VideoPlaybackUtil.prefrenceQualityMap.put(qualityEntriesValue[x].toString(), qualityEntries[x].toString());
			}
		}
		for (HashMap.Entry<String, String> entry : VideoPlaybackUtil.prefrenceQualityMap.entrySet()) {
			if(entry.getValue().equals(intputValue)){
				key = entry.getKey();
				break;
			}
		}
		
		return key;
	}
	
	
	/**
	 * Builds the label-to-URL table a video can be played from and stores it, with the ordered
	 * label array, on the entry. For photos it returns false and leaves the entry unchanged;
	 * otherwise it returns true.
	 */
	public static boolean generateVideoRTAndStreamingVideoMap(Context context, QCL_Session session , QCL_MediaEntry bean) {
		// The shorter side of the frame caps which ready transcodes are offered. For a 1280x720
		// video the value is 720, so a 1080p copy is not listed even when the entry has one.
		int resolution = VideoPlaybackUtil.calcVideoResolution(bean);
		String defaultQuality = context.getResources().getString(R.string.str_origin_file_quality);
		String rtTranscodeString = context.getResources().getString(R.string.rt_transcode);
        // A LinkedHashMap keeps insertion order, and that order fixes the quality list built
        // below: ready transcodes from low to high, then real-time entries, then the original file
        // last. getQualityIndexBaseOnPreference picks the last index for original quality, so it
        // depends on that final put.
        LinkedHashMap<String, String> qualityURLHashMap = new LinkedHashMap<String, String>();
        String defaultUrl = null;
        String url = null;

        if(bean.getMediaType().equals("photo")==true){
            return false;
        }
		if(resolution >= 240 && bean.hasV240P()){
			url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_240P,false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_240P, url);
		}
		
		if(resolution >= 360 && bean.hasV360P()){
			url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_360P,false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_360P, url);
		}
		
		if(resolution >= 480 && bean.hasV480P()){
			url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_480P,false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_480P, url);
		}
		
		if(resolution >= 720 && bean.hasV720P()){
			url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_720P,false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_720P, url);
		}
		if(resolution >= 1080 && bean.hasV1080P()){
			url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_1080P,false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_1080P, url);
			
		}
		
		//add RT quality url
		if(QPhotoManager.getInstance().getNasInfoHelper().isSupportRealTimeTranscode() && session.isAdmin()){			
			if(!bean.hasV240P()){
				url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_240P,true);
				String useRTMessage = VIDEO_RESOLUTION_STRING_240P+"("+ rtTranscodeString +")";
				qualityURLHashMap.put(useRTMessage, url);
			}
			if(!bean.hasV360P()){
				url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_360P,true);
				String useRTMessage = VIDEO_RESOLUTION_STRING_360P+"("+ rtTranscodeString +")";
				qualityURLHashMap.put(useRTMessage, url);
				
			}
			if(!bean.hasV480P()){
				url = convertPlayUrl(session, bean,VIDEO_RESOLUTION_STRING_480P,true);
				String useRTMessage = VIDEO_RESOLUTION_STRING_480P+"("+ rtTranscodeString +")";
				qualityURLHashMap.put(useRTMessage, url);
				
			}
			if(!bean.hasV720P()){
				url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_720P,true);
				String useRTMessage = VIDEO_RESOLUTION_STRING_720P+"("+ rtTranscodeString +")";
				qualityURLHashMap.put(useRTMessage, url);
				
			}
			if(!bean.hasV1080P()){
				url = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_1080P,true);
				String useRTMessage = VIDEO_RESOLUTION_STRING_1080P+"("+ rtTranscodeString +")";
				qualityURLHashMap.put(useRTMessage, url);
				
			}
		}
		//add default quality url
		 defaultUrl = convertPlayUrl(session, bean,  VIDEO_RESOLUTION_STRING_DEFAULT,false);
		 String originFile = defaultQuality;
		 qualityURLHashMap.put(originFile, defaultUrl);
		 // Copies the keys in map order, so index i of the quality list names the i-th URL. The
		 // selection methods report such indices to the result handler.
		 String[] QualityList = new String[qualityURLHashMap.size()];
		 int count  =0;
		 for (HashMap.Entry<String, String> entry : qualityURLHashMap.entrySet()) {
		        String key = entry.getKey();
		        DebugLog.log("[Qphoto]---getVideoRTAndOfflineVideoMap key item:"+key);  
		        String value = entry.getValue();
		        // the session id is masked so it does not end up in the log
		        DebugLog.log("[Qphoto]---getVideoRTAndOfflineVideoMap url item:"+value.replaceAll("sid=[^&]*", "sid=***"));
		        QualityList[count]= key;
		        count++;
		 }
		 // The map and the label array are replaced together; the dialogs later read both from the
		 // entry and index one by the other's order.
		 bean.setQualityPlayUrlMap(qualityURLHashMap);
		 bean.setQualityList(QualityList);
		 return true;
	}
	
	private static String convertPlayUrl(QCL_Session session, QCL_MediaEntry bean, String resolution,boolean useRT) {
		String http = "http";
		String url = "";
		if(session.getSSL().startsWith("https")==true){
			http = "https";
		}

		if(useRT){
			url = http+ String.format("://%s:%s/photo/api/video.php?a=display&f=%s&res=%s&sid=%s&rt=1&from=gphone", session.getServerHost(),session.getPortInt(),bean.getId(), resolution, session.getSid());
		}else{
			url = http+ String.format("://%s:%s/photo/api/video.php?a=display&f=%s&vt=%s&sid=%s&from=gphone&h=%s", session.getServerHost(),session.getPortInt(),bean.getId(), resolution, session.getSid(),SystemConfig.NOW_SELECT_POLICY);
		}
		if(bean.getCode() != null && !bean.getCode().isEmpty()){
			url = url+"&ac="+bean.getCode();
		}
		return url;
	}
	//get video playback resolution string by resolution code
    public static String getVideoPlaybackResolutionString(int selectedResolution){
    	String value = "";
    	if(selectedResolution> -1){
    		switch(selectedResolution){
				case 0://default
					value=VIDEO_RESOLUTION_STRING_DEFAULT;
					break;
				case 1: //240p
					value=VIDEO_RESOLUTION_STRING_240P;
					break;
				case 2: //360p
					value=VIDEO_RESOLUTION_STRING_360P;
					break;
				case 3: //480p
					value=VIDEO_RESOLUTION_STRING_480P;
					break;
				case 4: //720p
					value=VIDEO_RESOLUTION_STRING_720P;
					break;
				case 5: //1080p
					value=VIDEO_RESOLUTION_STRING_1080P;
					break;
				case 6:
					value=VIDEO_RESOLUTION_STRING_DEFAULT;
					break;
				case 7:
					value=VIDEO_RESOLUTION_STRING_DEFAULT;
					break;
				default:
					break;
    		}
    	}
    	return value;
    }
    
    /**
     * Turns a setting code (1 to 5 for 240p to 1080p) into a resolution the entry can actually
     * serve. When the entry lacks that transcode, or the code is 0 or unknown, the result is
     * "default", meaning the original file. For example, code 4 for an entry without a 720p copy
     * returns "default".
     */
    public static String checkVideoSupportResolution(QCL_MediaEntry bean,int settingResolution){
    	String value = VIDEO_RESOLUTION_STRING_DEFAULT;
    	switch(settingResolution){
    		case 0://default
    			value=VIDEO_RESOLUTION_STRING_DEFAULT;
    			break;
    		case 1: //240p
    			if(bean.hasV240P()){
    				value=VIDEO_RESOLUTION_STRING_240P;
    			}
    			break;
    		case 2: //360p
    			if(bean.hasV360P()){
    				value=VIDEO_RESOLUTION_STRING_360P;
    			}
    			break;
    		case 3: //480p
    			if(bean.hasV480P()){
    				value=VIDEO_RESOLUTION_STRING_480P;
    			}
    			break;
    		case 4: //720p
    			if(bean.hasV720P()){
    				value=VIDEO_RESOLUTION_STRING_720P;
    			}
    			break;
    		case 5: //1080p
    			if(bean.hasV1080P()){
    				value=VIDEO_RESOLUTION_STRING_1080P;
    			}
    			break;
    		default:
    			break;
    	}
    	return value;
    }
    
    /**
     * Buckets the shorter side of the frame into 240, 360, 480, 720 or 1080, rounding down to the
     * highest bucket reached. So 1920x1080 gives 1080, 1280x544 gives 480, and anything under 240,
     * including an empty size read as 0, still gives 240. Width and height must be decimal integer
     * text, or Integer.valueOf throws NumberFormatException.
     */
    private static int calcVideoResolution(QCL_MediaEntry item) {
        String width = "0";
        String height = "0";
        if (item != null && !item.getWidth().equals("")) {
            width = item.getWidth();
        }
        if (item != null && !item.getHeight().equals("")) {
            height = item.getHeight();
        }
        
        int vWidth = Integer.valueOf(width);
        int vHeight = Integer.valueOf(height);
		// Taking the minimum puts portrait and landscape clips of the same size in the same
		// bucket: 720x1280 and 1280x720 both give 720.
		int size = Math.min(vWidth, vHeight);

        int resolution = 0;
        
        if (size < 240) {
            resolution = 240;
        } else if (size >= 240 && size < 360) {
            // 240p
            resolution = 240;
        } else if (size >= 360 && size < 480) {
            // 360p
            resolution = 360;
        } else if (size >= 480 && size < 720) {
            // 480p
            resolution = 480;
        } else if (size >= 720 && size < 1080) {
            // 720p
            resolution = 720;
        } else if (size >= 1080){
            // 1080p
            resolution = 1080;
        }

        return resolution;
    }
    
    /**
     * Decides which quality to play and reports it to resultHandler as a message whose what is an
     * index into the entry's quality list, or -1 when the user cancels the list.
     * generateVideoRTAndStreamingVideoMap must have run first; without a quality list and URL map
     * this method returns without sending a message. If the saved preference is always ask, a list
     * is shown; otherwise the index comes from getQualityIndexBaseOnPreference. Either way, the
     * choice passes the high-definition warning and then the real-time warning before the index is
     * sent.
     */
    public static void createQualitySelectedDialog(final Activity mActivity,final QCL_MediaEntry playBackContent,final Handler resultHandler ){
    	final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
    	final String alwaysAskMe = mActivity.getResources().getString(R.string.always_ask_me);
    	final int qIdx;
    	boolean isRT;
    	boolean isHD ;
    	
    	final String originalQuality = mActivity.getResources().getString(R.string.str_origin_file_quality);
    	
    	// "128" is not one of the stored codes. With no saved preference the label lookup
    	// therefore gives null, the always-ask branch is skipped, and
    	// getQualityIndexBaseOnPreference falls back to original quality.
    	String PrefQualityValue = preferences.getString("video_playback_resolution", "128");
    	
    	final String PrefQuality = getPreferenceQaulityStringByValue(mActivity, PrefQualityValue);
    	
    	if(playBackContent.getQualityList() == null || playBackContent.getQualityPlayUrlMap() == null ){
    		return ;
    	}
    	
    	if(alwaysAskMe.equals(PrefQuality)){
    		// Each row carries only a master label, taken from the URL map's keys. Row order must
    		// match getQualityList, because the clicked position is used as an index into that
    		// array.
    		final ArrayList<HashMap<String, Object>> arrayChoiceList = new ArrayList <HashMap<String, Object>>();
    		final HashMap<String, String> tQualityURLHashMap= playBackContent.getQualityPlayUrlMap();
    		for (HashMap.Entry<String, String> entry : tQualityURLHashMap.entrySet()) {
    			HashMap<String, Object> tempList = new HashMap<String, Object>();
    			tempList.put("item_master_info",entry.getKey());
    			arrayChoiceList.add(tempList);
    		}
    		
    		// The remember checkbox starts unchecked. Toggling it writes
    		// "remember_video_playback_resolution", which the item handler reads to decide whether
    		// to save the chosen quality as the new default.
    		showMultiItemDialog(mActivity,mActivity.getResources().getString(R.string.select_play_quality), arrayChoiceList, true, false, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor edit = preferences.edit();
					if(isChecked){
						edit.putBoolean("remember_video_playback_resolution", true).commit();
					} else {
						edit.putBoolean("remember_video_playback_resolution", false).commit();
					}
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					resultHandler.sendEmptyMessage(-1);
				}
			}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int Position = 0;
						boolean isRT = false;
						boolean isHD = false;

						// The row's view holder carries its position; when there is none, the
						// first quality is used.
						QBU_UtilViewHolder holder = (QBU_UtilViewHolder)v.getTag();
						if(holder != null){
							Position = holder.position;
						}
						
						String mVideoQuality = playBackContent.getQualityList()[Position];
						
						if(preferences.getBoolean("remember_video_playback_resolution", false)){
							SharedPreferences.Editor edit = preferences.edit();
							// Original quality is saved as code "32", the code paired with its
							// label. Other labels are looked up in reverse, so a real-time choice
							// saves its real-time code: "480p" with the suffix becomes "7".
							if(mVideoQuality.contains(mActivity.getResources().getString(R.string.str_origin_file_quality))){
								edit.putString("video_playback_resolution", "32").commit();
							}else{
								edit.putString("video_playback_resolution", getPreferenceQaulityValueByString(mActivity, mVideoQuality)).commit();
							}
						}
						
						
						// The entry's play URL is set to the chosen label's URL before any warning
						// appears, so cancelling a warning still leaves this URL on the entry.
						playBackContent.setPlayUrl(playBackContent.getQualityPlayUrlMap().get(mVideoQuality));
						
						isRT = isRealTimetranscodingQuality(mActivity, mVideoQuality);
						// A choice counts as high definition when it is the original file of a
						// video whose shorter side is at least 720, or when its label contains
						// "720p" or "1080p", real-time labels included. The high-definition
						// warning comes first and passes isRT on, so a real-time HD choice sees
						// both warnings in turn.
						if(mVideoQuality.equals(originalQuality) && calcVideoResolution(playBackContent) >= 720 ){
							isHD = true;
						}else{
							if(mVideoQuality.contains("720p")||mVideoQuality.contains("1080p") ){
								isHD = true;
							}
						}
						if(isHD){
							showHighDefinitionQulityWarningMessage(mActivity, playBackContent, resultHandler,Position,isRT);
						}else{
							if(isRT){
								showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler,Position);
							}else{
								resultHandler.sendEmptyMessage(Position);
							}
						}
						
						// The list is closed after the choice has been handed on; the warnings
						// that may follow are separate dialogs.
						if(alertDialog!=null){
							alertDialog.dismiss();
						}
					}
			});
    	}else{
    		
    		// Here the preferred label is resolved to an index without asking the user. Unlike the
    		// list path, this path does not change the entry's play URL; only the index is
    		// reported.
    		qIdx = getQualityIndexBaseOnPreference(mActivity, playBackContent, PrefQuality);
    		String mVideoQuality = playBackContent.getQualityList()[qIdx];
    		isRT = isRealTimetranscodingQuality(mActivity, mVideoQuality);
    		if(mVideoQuality.equals(originalQuality) && calcVideoResolution(playBackContent) >= 720 ){
    			isHD = true;
    		}else{
    			if(mVideoQuality.contains("720p")||mVideoQuality.contains("1080p") ){
    				isHD = true;
    			}else{
    				isHD = false;
    				 
    			}
    		}
    		if(isHD){
    			showHighDefinitionQulityWarningMessage(mActivity, playBackContent, resultHandler,qIdx,isRT);
    		}else{
    			if(isRT){
    				showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler,qIdx);
    			}else{
    				resultHandler.sendEmptyMessage(qIdx);
    			}
    		}
    	}
    }
    
	/**
	 * Detects a real-time label by the localized suffix text, so it matches only labels built
	 * under the current locale.
	 */
	public static  boolean isRealTimetranscodingQuality(Context context,String quality){
		return quality.contains(context.getResources().getString(R.string.rt_transcode));
	}
	
    /**
     * When "show_realtime_transcode_warning_message" is 0, qualityIndex is sent straight away;
     * otherwise a warning is shown first. OK sends the index, while Cancel only closes the dialog,
     * so resultHandler receives no message for that choice. Ticking the checkbox stores 0 and
     * unticking it stores 1; the stored value is checked on the next call.
     */
    public static void showRealtimeTranscodingWarningMessageDialog(final Activity mActivity,final QCL_MediaEntry playBackContent,final Handler resultHandler,final int qualityIndex){
    	final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
    	if(preferences.getInt("show_realtime_transcode_warning_message", 1) == 1){
			QBU_DialogManager.showMessageDialog2WithVersionCheck(mActivity, 
					mActivity.getResources().getString(R.string.warning), 
					mActivity.getResources().getString(R.string.use_other_resource_warning), 
					true, 
					mActivity.getResources().getString(R.string.str_do_not_show_this_message_again), 
					new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+isChecked);
							SharedPreferences.Editor edit = preferences.edit();
							if(isChecked){
								edit.putInt("show_realtime_transcode_warning_message", 0).commit();
							} else {
								edit.putInt("show_realtime_transcode_warning_message", 1).commit();
							}
						}
					}, 
					mActivity.getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resultHandler.sendEmptyMessage(qualityIndex);
							dialog.dismiss();
						}
					}, 
					mActivity.getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
    	}else{
    		resultHandler.sendEmptyMessage(qualityIndex);
    	}
    }
    
    
	
    /**
     * Same pattern, keyed on "show_video_hd_quality_message". On OK, or when the warning is turned
     * off, real-time choices go on to the real-time warning and other choices send the index at
     * once. Cancel sends nothing to resultHandler.
     */
    public static void showHighDefinitionQulityWarningMessage(final Activity mActivity,final QCL_MediaEntry playBackContent,final Handler resultHandler,final int qualityIndex,final boolean isRT){
    	final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
    	if(preferences.getInt("show_video_hd_quality_message", 1) == 1){
			QBU_DialogManager.showMessageDialog2WithVersionCheck(mActivity, 
					mActivity.getResources().getString(R.string.warning), 
					mActivity.getResources().getString(R.string.str_open_high_quality_video_message), 
					true, 
					mActivity.getResources().getString(R.string.str_do_not_show_this_message_again), 
					new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+isChecked);
							SharedPreferences.Editor edit = preferences.edit();
							if(isChecked){
								edit.putInt("show_video_hd_quality_message", 0).commit();
							} else {
								edit.putInt("show_video_hd_quality_message", 1).commit();
							}
						}
					}, 
					mActivity.getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isRT){
								showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler,qualityIndex);

							}else{
								resultHandler.sendEmptyMessage(qualityIndex);
							}
						}
					}, 
					mActivity.getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
    	}else{
    		if(isRT){
    			showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler,qualityIndex);
			}else{
				resultHandler.sendEmptyMessage(qualityIndex);
			}
    	}
    }
	
    /**
     * Starts the chain. It optionally suggests another app, keyed on "show_open_video_message",
     * then runs createQualitySelectedDialog on OK, or directly when the suggestion is turned off.
     * Cancel ends the flow without notifying resultHandler.
     */
    public static void playWithOtherAppSuggestionDialog(final Activity mActivity,final QCL_MediaEntry playBackContent,final Handler resultHandler){
    	final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
    	if(preferences.getInt("show_open_video_message", 1) == 1){
			QBU_DialogManager.showMessageDialog2WithVersionCheck(mActivity, 
					mActivity.getResources().getString(R.string.str_choose_application), 
					mActivity.getResources().getString(R.string.str_open_video_suggestion_message), 
					true, 
					mActivity.getResources().getString(R.string.str_do_not_show_this_message_again), 
					new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+isChecked);
							SharedPreferences.Editor edit = preferences.edit();
							if(isChecked){
								edit.putInt("show_open_video_message", 0).commit();
							} else {
								edit.putInt("show_open_video_message", 1).commit();
							}
						}
					}, 
					mActivity.getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							createQualitySelectedDialog(mActivity, playBackContent, resultHandler);
							dialog.dismiss();
						}
					}, 
					mActivity.getResources().getString(R.string.cancel), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
    	}else{
    		createQualitySelectedDialog(mActivity, playBackContent, resultHandler);
    	}
    }
    
    public static int getQualityIndexBaseOnPreference(final Activity mActivity,final QCL_MediaEntry playBackContent){
    	return getQualityIndexBaseOnPreference(mActivity, playBackContent, null);
    }
    /**
     * Returns the index in the entry's quality list to play for the preferred label. A null
     * preferenceQuality means the saved code is read instead, and a missing, unknown or always-ask
     * setting becomes original quality. A missing or empty list gives 0.
     */
    public static  int getQualityIndexBaseOnPreference(final Context mActivity,final QCL_MediaEntry playBackContent, String preferenceQuality){
    	int qIdx = 0;
    	
    	final String originalQuality = mActivity.getResources().getString(R.string.str_origin_file_quality);
    	String mVideoResolution = "";
    	
    	if(preferenceQuality == null){
        	final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", Activity.MODE_PRIVATE);
        	String PrefQualityValue = preferences.getString("video_playback_resolution", "128");
        	
        	mVideoResolution = getPreferenceQaulityStringByValue(mActivity, PrefQualityValue);
    		if(mVideoResolution == null || mVideoResolution.equals(mActivity.getResources().getString(R.string.always_ask_me))){
        		mVideoResolution = originalQuality;
        	}
    	}else{
    		mVideoResolution = preferenceQuality;
    	}
		
		String[] tQualityList = playBackContent.getQualityList();
		
		
    	if(tQualityList == null || tQualityList.length ==0){
    		return qIdx;
    	}
    	
    	// For a resolution preference, the real-time suffix is stripped and the list is scanned
    	// for labels containing the bare resolution. An exact match stops the scan; otherwise the
    	// last partial match wins. For example, preferring real-time 720p on a list that holds
    	// plain "720p" selects the plain entry, because real-time labels exist only for
    	// resolutions the entry lacks. With no match, the first listed quality is used.
    	if(!mVideoResolution.contains(originalQuality)){
    		DebugLog.log("getQualityIndexBaseOnPreference() - prefRes :"+mVideoResolution);
    		String resolution_for_search = mVideoResolution;
    		String realTimeTrascoding= "("+mActivity.getResources().getString(R.string.rt_transcode)+")";
    		if(mVideoResolution.contains(realTimeTrascoding)){
    			resolution_for_search = mVideoResolution.replace(realTimeTrascoding, "");
    		}
    		DebugLog.log("getQualityIndexBaseOnPreference() - resolution_for_search :" + resolution_for_search);
    		boolean findTargetQuality = false;
    		for(int x=0;x< tQualityList.length;x++){
    			if(tQualityList[x].contains(resolution_for_search)){
    				DebugLog.log("getQualityIndexBaseOnPreference() - findResolution :"+tQualityList[x]);
    				qIdx = x;
    				findTargetQuality = true;
    				if(tQualityList[x].equals(mVideoResolution)){
    					break;
    				}
    			}
    		}
    		if(!findTargetQuality ){
    			DebugLog.log("getQualityIndexBaseOnPreference() - not find :"+tQualityList[0]);
    			qIdx = 0;
    		}
    	}else{
    		DebugLog.log("getQualityIndexBaseOnPreference() - origin :"+mVideoResolution);
    		// Original quality is the last key generateVideoRTAndStreamingVideoMap inserts, so the
    		// last index selects it. The list is non-empty here, so the guard always yields length
    		// minus one.
    		qIdx = (tQualityList.length-1 )<0?0:(tQualityList.length-1);
    	}
    	return qIdx;
    }
	
    
    /**
     * Builds the list on the UI thread through an Activity cast, so ct must be an Activity;
     * otherwise the cast throws and the try block only logs the exception. Exceptions raised later
     * inside the Runnable fall outside this try. Each row shows the "item_master_info" and
     * "item_slave_info" values of its map. The Cancel button dismisses the dialog and calls
     * cancelBtnClickListener with a null view.
     */
    public static void showMultiItemDialog(final Context ct,final String title,final ArrayList<HashMap<String, Object>> arrayItemList,final boolean rememberSettingShow,final boolean isRememberSetting, final CompoundButton.OnCheckedChangeListener rememberSettingChangeListener,final View.OnClickListener cancelBtnClickListener, final View.OnClickListener listViewItemClickListener){
		try{
			// Cancels a list still showing from an earlier call before the new one is built.
			if (alertDialog != null) {
				alertDialog.cancel();
			}
			
    		if (ct != null) {
    			((Activity)ct).runOnUiThread(new Runnable(){
    				@Override
    				public void run() {
    					Context applicationContext = ct.getApplicationContext();
    					if(applicationContext != null){
    						AlertDialog.Builder alertBuilder;
    		    			View dialog;
    		    			ListView listViewItems;
    		    			QBU_CustomizedSimpleAdapter simpleAdapter;
    		    			CheckBox checkBox;
    		    			
    		    			dialog = View.inflate(ct, R.layout.video_resolution_dialog, null);
    		    			listViewItems = (ListView)dialog.findViewById(R.id.listView_Items);
    		    			checkBox = (CheckBox)dialog.findViewById(R.id.checkBox_RememberSetting);
							checkBox.setChecked(isRememberSetting);
    	    				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    							@Override
    							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    								if(rememberSettingChangeListener !=null){
    									rememberSettingChangeListener.onCheckedChanged(buttonView, isChecked);
    								}
    							}
    						});
						    checkBox.setFocusable(true);
	    					if(rememberSettingShow){
	    						((RelativeLayout)dialog.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.VISIBLE);
	    					}else{
	    						((RelativeLayout)dialog.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.GONE);
	    					}
	    					simpleAdapter =  new QBU_CustomizedSimpleAdapter(ct,arrayItemList , R.layout.qbu_two_line_info_item,
	    								new String[] {"item_master_info","item_slave_info"}, 
										new int[] {R.id.textView_MasterDescriptor, R.id.textView_SlaveDescriptor});
	    					simpleAdapter.setClickListener(listViewItemClickListener);
	    					listViewItems.setAdapter(simpleAdapter);
	    					// When a row is selected, the previously focused row gives up focus
	    					// and the selected row takes it, so key navigation follows the
	    					// selection through the focusable rows.
	    					listViewItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									if (parent.getFocusedChild() != null) {
					                    parent.getFocusedChild().setFocusable(false);
					                }
					                if (view != null) {
					                    view.setFocusable(true);
					                    view.requestFocus();
					                }
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {

								}
							});
					        listViewItems.setItemsCanFocus(true);
					        listViewItems.setChoiceMode(ListView.CHOICE_MODE_NONE);
					        listViewItems.setFocusable(true);
					        listViewItems.requestFocus();
					        alertBuilder = new AlertDialog.Builder(ct );
					        alertBuilder.setTitle(ct.getResources().getString(R.string.select_play_quality));
					        // The dialog is not cancelable, so back presses and outside taps do
					        // not close it; the user must pick a row or press Cancel.
					        alertBuilder.setCancelable(false);
					        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									if(cancelBtnClickListener!= null){
										cancelBtnClickListener.onClick(null);
									}
								}
					        });
					        
					        // Stored in the shared field so that a later call, or the item click
					        // handler, can close this dialog.
					        alertDialog = alertBuilder.setView(dialog).create();
					        
					        alertDialog.show();
					}
    				}
    			});
    		}
		}catch(Exception e){
			DebugLog.log(e);
		}
	}
    
    /**
     * The duration is held as whole seconds in text and returned in milliseconds: "95" gives
     * 95000, and an empty value gives 0. Non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public static  long getVideoDuration(QCL_MediaEntry target){
		String tmpDuration = "0";
		if (target != null && !target.getDuration().equals("")) {
			tmpDuration = target.getDuration();
		}
		return Long.valueOf(tmpDuration) * 1000;
	}
    
 	/**
 	 * Fetches the server subtitle for the entry at the given position and returns it as a one-item
 	 * list. A null session or entry, or a downloaded file that is missing or empty, gives an empty
 	 * list. The item's display and path names are both the picture title plus ".srt", and its file
 	 * path is the downloaded file's path.
 	 */
 	public static ArrayList<SubtitleInfoItem> downloadSubtitle(Activity activity, QCL_Session session, QCL_MediaEntry entry, long seekTime) {
 		DebugLog.log("[Qphoto]---downloadSubtitle seekTime:" + seekTime);
 		ArrayList<SubtitleInfoItem> subtitleInfoList = new ArrayList<SubtitleInfoItem>();
 		if (session == null || entry == null) {
 			return subtitleInfoList;
 		}
 		boolean downloadResult = false;
 		String subtitleName = entry.getPictureTitle() + ".srt";
 		SubtitleInfoItem subtitleItem = new SubtitleInfoItem();
 		subtitleItem.setSubtitleDisplayName(subtitleName);
 		subtitleItem.setSubtitlePathName(subtitleName);
 		// The shared ListController.isloading flag is raised for the duration of the download call
 		// and lowered once it returns.
 		ListController.isloading = true;
 		File downloadSubtitleFile = ListController.downloadSubtitlefromServer(activity, session, entry, seekTime);
 		if (downloadSubtitleFile != null && downloadSubtitleFile.length() > 0) {
 			DebugLog.log("[Qphoto]---downloadSubtitle " + downloadSubtitleFile.toString());
 			downloadResult = true;
 			DebugLog.log("[Qphoto]---downloadSubtitle path:" + downloadSubtitleFile.getPath());
 			subtitleItem.setSubtitleFilePath(downloadSubtitleFile.getPath());
 		}
 		ListController.isloading = false;
 		if (downloadResult) {
 			subtitleInfoList.add(subtitleItem);
 		}
 		return subtitleInfoList;
 	}
    /**
     * Appends the seek start as the ss parameter. A seekTime of 120 on a URL ending
     * "&rt=1&from=gphone" gives one ending "&rt=1&from=gphone&ss=120".
     */
    public static  String generateRealtimeSeekQualityPath(long seekTime, String qualityPath){
		String rtPath = qualityPath;
		return rtPath += "&ss=" + seekTime;
	}
}
