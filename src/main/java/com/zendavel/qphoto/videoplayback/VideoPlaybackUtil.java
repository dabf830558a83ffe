/*
 * Turns a media entry into a set of labelled playback URLs, then picks one of them, either from
 * the stored video-quality preference or from a dialog, and sends the chosen list index to a
 * caller's Handler. generateVideoRTAndStreamingVideoMap must run first, because
 * createQualitySelectedDialog and getQualityIndexBaseOnPreference read the quality list and URL
 * map it stores on the entry. The preference is kept as a numeric code string in the
 * "qphoto_preferences" file. It is translated to and from display labels through two parallel
 * arrays and a lazily built map held in static fields. Optional warning dialogs for
 * high-definition and real-time transcoded playback sit between the choice and the Handler
 * message, each with its own do-not-show flag. The same code also converts durations, builds seek
 * URLs and fetches a subtitle file.
 */
package com.zendavel.qphoto.videoplayback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.common.util.CustomizedSimpleAdapter;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.UtilViewHolder;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.controller.ListController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All members are static, so the cached arrays, the map and the dialog reference are shared by
 * every caller in the process.
 */
public class VideoPlaybackUtil {
	private final static String TAG = "VideoPlaybackUtil";
	public static final String VIDEO_RESOLUTION_STRING_DEFAULT = "default";
	public static final String VIDEO_RESOLUTION_STRING_1080P = "1080p";
	public static final String VIDEO_RESOLUTION_STRING_720P = "720p";
	public static final String VIDEO_RESOLUTION_STRING_480P = "480p";
	public static final String VIDEO_RESOLUTION_STRING_360P = "360p";
	public static final String VIDEO_RESOLUTION_STRING_240P = "240p";
	
	/**
	 * The quality list dialog built last by showMultiItemDialog; the next call cancels it before
	 * building a new one, and the row click handler dismisses it.
	 */
	public static AlertDialog alertDialog = null;
	/**
	 * Display labels indexed 0 to 11, parallel to qualityEntriesValue; rebuilt on a locale change
	 * because three of them come from string resources.
	 */
	private static CharSequence[] qualityEntries = null;
	/**
	 * Preference codes that match qualityEntries index for index; they never change, so they are
	 * built once.
	 */
	private static CharSequence[] qualityEntriesValue = null;
	/**
	 * Code-to-label map derived from the two arrays; it is set to null on a locale change so the
	 * next lookup rebuilds it with the new labels.
	 */
	private static HashMap<String, String> prefrenceQualityMap = null;
	/**
	 * Locale the cached labels were built for; compared on each getVideoQualityEntries call.
	 */
	private static Locale currentLocale = null;

	public static CharSequence[] getVideoQualityEntries(Context ct) {
		// The array is built on first use and rebuilt whenever the current locale changes.
		if(qualityEntries==null || !ct.getResources().getConfiguration().locale.equals(currentLocale)) {
			// The locale is recorded and the derived map dropped together, so the map never keeps
			// labels from an older locale.
			currentLocale = ct.getResources().getConfiguration().locale;
			prefrenceQualityMap = null;
			String realTimeTrascoding = ct.getResources().getString(R.string.rt_transcode);
			String originalQuality = ct.getResources().getString(R.string.str_origin_file_quality);
			String alwaysAsk = ct.getResources().getString(R.string.always_ask_me);
			// Positions 0 to 4 are plain resolutions, 5 to 9 are the same resolutions with the
			// real-time suffix, 10 is the original file and 11 is always-ask; these positions line
			// up with the codes in getVideoQualityEntriesValue.
			qualityEntries = new CharSequence[] {
				VIDEO_RESOLUTION_STRING_240P, VIDEO_RESOLUTION_STRING_360P, //0,1
				VIDEO_RESOLUTION_STRING_480P, VIDEO_RESOLUTION_STRING_720P, //2,3
				VIDEO_RESOLUTION_STRING_1080P,
				VIDEO_RESOLUTION_STRING_240P+"("+realTimeTrascoding+")", VIDEO_RESOLUTION_STRING_360P+"("+realTimeTrascoding+")",  //5,6
				VIDEO_RESOLUTION_STRING_480P+"("+realTimeTrascoding+")", VIDEO_RESOLUTION_STRING_720P+"("+realTimeTrascoding+")", //7,8
				VIDEO_RESOLUTION_STRING_1080P+"("+realTimeTrascoding+")",   //9
				originalQuality, alwaysAsk  //10, 11
			};
		}
		return qualityEntries;
	}

	public static CharSequence[] getVideoQualityEntriesValue() {
		if(qualityEntriesValue == null) {
			// Code "n" for n from 0 to 9 pairs with label index n, "32" pairs with the
			// original-file label and "64" with always-ask, so a stored code of "32" means play
			// the original file.
			qualityEntriesValue = new CharSequence[] {
				"0", "1", "2", "3", "4", "5", "6", "7","8","9", "32", "64"
			};
		}
		return qualityEntriesValue;
	}
	
	/**
	 * Maps a stored preference code to its current label. For example, "7" gives "480p" followed
	 * by the parenthesised real-time label, and an unknown code gives "".
	 */
	public static String getPreferenceQaulityStringByValue(Context ct, String intputValue) {
		String quality = "";
		// This call comes first because a locale change clears prefrenceQualityMap, which forces
		// the rebuild below.
		getVideoQualityEntries(ct);
		
		if(prefrenceQualityMap == null) {
			prefrenceQualityMap = new HashMap<String,String>();
			if(qualityEntries == null)
				getVideoQualityEntries(ct);
			if(qualityEntriesValue == null) 
				getVideoQualityEntriesValue();
			
			//If total length of two arrays are not equal, do nothing.
			if(qualityEntries.length != qualityEntriesValue.length) {
				return quality;
			}
			
			// Codes are the keys and labels are the values, so the code-to-label direction is a
			// direct lookup.
			for(int x=0; x<qualityEntries.length; x++) {
				prefrenceQualityMap.put(qualityEntriesValue[x].toString(), qualityEntries[x].toString());
			}
		}
		
		// A value not present in the map returns "".
		if(prefrenceQualityMap.containsKey(intputValue))
			quality = prefrenceQualityMap.get(intputValue);
		return quality;
	}
	
	/**
	 * Reverse of getPreferenceQaulityStringByValue: returns the code whose label equals the input
	 * exactly, or "" when none does. It shares the same cached map and locale check.
	 */
	public static String getPreferenceQaulityValueByString(Context ct, String intputValue) {
		String key = "";
		getVideoQualityEntries(ct);
		
		if(prefrenceQualityMap == null) {
			prefrenceQualityMap = new HashMap<String,String>();
			if(qualityEntries == null)
				getVideoQualityEntries(ct);
			if(qualityEntriesValue == null) 
				getVideoQualityEntriesValue();
			
			//If total length of two arrays are not equal, do nothing.
			if(qualityEntries.length != qualityEntriesValue.length) {
				return key;
			}
			
			for(int x=0; x<qualityEntries.length; x++) {
				prefrenceQualityMap.put(qualityEntriesValue[x].toString(), qualityEntries[x].toString());
			}
		}
		
		// Linear scan over the map entries; the first match in HashMap iteration order is
		// returned.
		for(Map.Entry<String, String> entry : prefrenceQualityMap.entrySet()) {
			if(entry.getValue().equals(intputValue)) {
				key = entry.getKey();
				break;
			}
				
		}
		
		return key;
	}
	
	/**
	 * Builds the ordered label-to-URL map for a video and stores it, with its list of keys, on the
	 * entry. It returns false for a photo and true otherwise. Example: a 1280x720 video that has
	 * 240p and 720p files, opened by a non-admin, yields the keys "240p", "720p" and then the
	 * original-file label.
	 */
	public static boolean generateVideoRTAndStreamingVideoMap(Context context, Session session, MediaEntry bean) {
		// The shorter side is bucketed to 240, 360, 480, 720 or 1080; a pre-transcoded file is
		// offered only up to this bucket, even if the entry reports a larger one.
		int resolution = calcVideoResolution(bean);
		String defaultQuality = context.getResources().getString(R.string.str_origin_file_quality);
		String rtTranscodeString = context.getResources().getString(R.string.rt_transcode);

		// LinkedHashMap keeps insertion order: stored resolutions ascending, then real-time
		// entries, then the original. QualityList below copies that order, and the index lookups
		// rely on it.
		LinkedHashMap<String, String> qualityURLHashMap = new LinkedHashMap<String, String>();
		if(bean.getMediaType().equals("photo"))
			return false;
		
		String url = null;
		if ( resolution >= 240 && bean.hasV240P()) {
			url = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_240P, false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_240P, url);
		}
		if ( resolution >= 360 && bean.hasV360P()) {
			url = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_360P, false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_360P, url);
		}
		if ( resolution >= 480 && bean.hasV480P()) {
			url = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_480P, false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_480P, url);
		}
		if ( resolution >= 720 && bean.hasV720P()) {
			url = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_720P, false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_720P, url);
		}
		if ( resolution >= 1080 && bean.hasV1080P()) {
			url = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_1080P, false);
			qualityURLHashMap.put(VIDEO_RESOLUTION_STRING_1080P, url);
		}

		String urlrt240 = null;		
		String urlrt360 = null;
		String urlrt480 = null;
		String urlrt720 = null;
		String urlrt1080 = null;
		//判斷是否支援即時轉檔 && 只有admin 可使用即時轉檔
		if (SystemConfig.ENABLE_REAL_TIME_TRANSCODE && session.isAdmin()) {
			// Real-time entries are added for every resolution the entry lacks, whatever the
			// source size, and only when the config flag is on and the session is an admin.
			if(bean.hasV240P() == false) {
				urlrt240 = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_240P, true);
				String useRTMessage240 = VIDEO_RESOLUTION_STRING_240P+"("+rtTranscodeString+")";
				// Real Time Options
				qualityURLHashMap.put(useRTMessage240, urlrt240);
			}
			if(bean.hasV360P() == false) {
				urlrt360 = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_360P, true);
				String useRTMessage360 = VIDEO_RESOLUTION_STRING_360P+"("+rtTranscodeString+")";
				qualityURLHashMap.put(useRTMessage360, urlrt360);				
			}
			if(bean.hasV480P() == false) {
				urlrt480 = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_480P, true);
				String useRTMessage480 = VIDEO_RESOLUTION_STRING_480P+"("+rtTranscodeString+")";
				qualityURLHashMap.put(useRTMessage480, urlrt480);				
			}
			if(bean.hasV720P() == false) {
				urlrt720 = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_720P, true);
				String useRTMessage720 = VIDEO_RESOLUTION_STRING_720P+"("+rtTranscodeString+")";
				qualityURLHashMap.put(useRTMessage720, urlrt720);				
			}
			if(bean.hasV1080P() == false) {
				urlrt1080 = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_1080P, true);
				String useRTMessage1080 = VIDEO_RESOLUTION_STRING_1080P+"("+rtTranscodeString+")";
				qualityURLHashMap.put(useRTMessage1080, urlrt1080);				
			}		
		}
		
		// The original file always goes in last, so getQualityIndexBaseOnPreference can take the
		// final index for it.
		String defaultUrl = convertPlayUrl(session, bean, VIDEO_RESOLUTION_STRING_DEFAULT, false);
		String originFile = defaultQuality;
		qualityURLHashMap.put(originFile, defaultUrl);
		
		int count = 0;
		// The keys are copied in map order, so QualityList[i] names the i-th map entry, and an
		// index sent to the Handler resolves the same way against either.
		String QualityList[] = new String[qualityURLHashMap.size()];
		for ( Map.Entry<String,String> entry : qualityURLHashMap.entrySet() ) {
			String key = entry.getKey();
			DebugLog.log( "[Qphoto]---getVideoRTAndOfflineVideoMap key item:" + key );
			String value = entry.getValue();
			DebugLog.log( "[Qphoto]---getVideoRTAndOfflineVideoMap url item:" + value );
			QualityList[count] = key;
			count++;
		}

		// Both values are read back by createQualitySelectedDialog and
		// getQualityIndexBaseOnPreference.
		bean.setQualityPlayUrlMap(qualityURLHashMap);
		bean.setQualityList(QualityList);
		return true;
	}
	
	/**
	 * Builds the video.php display URL; the scheme is https only when session.getSSL() begins with
	 * "https". Real-time URLs pass the resolution as res with rt=1. Other URLs pass it as vt, plus
	 * an h parameter taken from Constants.NOW_SELECT_POLICY; the original-file entry passes
	 * "default" here.
	 */
	private static String convertPlayUrl(Session session, MediaEntry bean, String resolution, boolean useRT) {
		String url = "";
		String http;
		if(session.getSSL().startsWith("https"))  {
			http = "https"; 
		}
		else {
			http = "http";
		}
		if(useRT) {
			// %s formats the int port as decimal text; for example, host "nas" and port 8080 give
			// "://nas:8080/photo/api/video.php?...".
			url = http + String.format("://%s:%s/photo/api/video.php?a=display&f=%s&res=%s&sid=%s&rt=1&from=gphone",
					session.getServerHost(), session.getPortInt(), bean.getId(), resolution, session.getSid());
		}else {
			url = http + String.format("://%s:%s/photo/api/video.php?a=display&f=%s&vt=%s&sid=%s&from=gphone&h=%s",
					session.getServerHost(), session.getPortInt(), bean.getId(), resolution, session.getSid(), Constants.NOW_SELECT_POLICY);
		}
		return url;
	}
	
	/**
	 * Maps a setting index to a resolution string: 1 to 5 give 240p through 1080p, while 0, 6 and
	 * 7 give "default", and negative or larger indexes give "". This numbering differs from the
	 * qualityEntries positions.
	 */
	public static String getVideoPlaybackResolutionString(int selectedResolution) {
		String value = "";
		if (selectedResolution > -1) {
			switch (selectedResolution) {
				case 0:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_DEFAULT;
					break;
				case 1:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_240P;
					break;
				case 2:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_360P;
					break;
				case 3:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_480P;
					break;
				case 4:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_720P;
					break;
				case 5:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_1080P;
					break;
				case 6:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_DEFAULT;
					break;
				case 7:
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_DEFAULT;
					break;
			}
		}
		return value;		
	}
	
	/**
	 * Returns the resolution for setting index 1 to 5 only when the entry has that file, and
	 * "default" otherwise. Example: index 3 on an entry without a 480p file returns "default".
	 */
	public static String checkVideoSupportResolution(MediaEntry bean, int settingResolution) {
		String value = VIDEO_RESOLUTION_STRING_DEFAULT;
		switch(settingResolution) {
			case 0:
				value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_DEFAULT;
				break;
			case 1:
				if (bean.hasV240P()) {
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_240P;
				}
				break;
			case 2:
				if (bean.hasV360P()) {
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_360P;
				}
				break;
			case 3:
				if (bean.hasV480P()) {
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_480P;
				}
				break;
			case 4:
				if (bean.hasV720P()) {
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_720P;
				}
				break;
			case 5:
				if (bean.hasV1080P()) {
					value = VideoPlaybackUtil.VIDEO_RESOLUTION_STRING_1080P;
				}
				break;
			default:
				break;
		}
		return value;
	}
	
	/**
	 * Buckets the shorter side down to the nearest of 240, 360, 480, 720 or 1080, raising anything
	 * below 240 to 240. Example: 1920x1080 gives a minimum of 1080 and returns 1080; 854x480
	 * returns 480.
	 */
	private static int calcVideoResolution(MediaEntry item) {
		String width  = "0";
		String height = "0";
		int resolution = 0;
		// A null item or an empty width or height counts as 0, which lands in the 240 bucket;
		// non-numeric text makes Integer.valueOf throw NumberFormatException.
		if(item != null && !item.getWidth().equals("")) {
			width = item.getWidth();
		}
		if (item != null && !item.getHeight().equals("")) {
			height = item.getHeight();
		}
		
		int vWidth  = Integer.valueOf(width);
		int vHeight = Integer.valueOf(height);
		// Using the shorter side makes portrait and landscape clips of the same size land in the
		// same bucket; for example, 720x1280 gives 720.
		int size    = Math.min(vWidth, vHeight);
		if (size < 240) {
			resolution = 240;
		}
		else if (size >= 240 && size < 360) {
			resolution = 240;
		}
		else if (size >= 360 && size < 480) {
			resolution = 360;
		}
		else if (size >= 480 && size < 720) {
			resolution = 480;
		}
		else if (size >= 720 && size < 1080) {
			resolution = 720;
		}
		else if(size >= 1080) {
			resolution = 1080;
		}
		
		return resolution;
	}
	
	/**
	 * Chooses a quality for an entry prepared by generateVideoRTAndStreamingVideoMap and sends its
	 * list index to resultHandler, or -1 when the user cancels the list. With the always-ask
	 * preference a list dialog is shown; otherwise the index comes straight from
	 * getQualityIndexBaseOnPreference.
	 */
	public static void createQualitySelectedDialog( final Activity mActivity, final MediaEntry playBackContent, final Handler resultHandler ) {
		final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", 0); 
		String alwaysAskMe = mActivity.getResources().getString(R.string.always_ask_me);
		final String originalQuality = mActivity.getResources().getString(R.string.str_origin_file_quality);
		// "32" is the code for the original-file label, so with no stored preference the original
		// file plays without asking.
		String PrefQualityValue = preferences.getString("video_playback_resolution", "32");
		String PrefQuality = getPreferenceQaulityStringByValue(mActivity, PrefQualityValue);
		
		// Without a prepared list and map, nothing is shown and no message is sent.
		if(playBackContent.getQualityList() == null || playBackContent.getQualityPlayUrlMap() == null) {
			return;
		}
		if(PrefQuality.equals(alwaysAskMe)) {
			// Rows follow the map's entry order, while the click handler resolves a row position
			// through getQualityList, so both must share one order, as with the LinkedHashMap
			// built by generateVideoRTAndStreamingVideoMap.
			ArrayList<HashMap<String,Object>> arrayChoiceList = new ArrayList<HashMap<String,Object>>();
			HashMap<String, String> tQualityURLHashMap = playBackContent.getQualityPlayUrlMap();
			for ( Map.Entry<String,String> entry : tQualityURLHashMap.entrySet() ) {
		        HashMap<String,Object> tempList = new HashMap<String,Object>();
		        tempList.put("item_master_info", entry.getKey());
		        arrayChoiceList.add(tempList);
			}
			showMultiItemDialog( mActivity, mActivity.getResources().getString(R.string.select_play_quality),
					arrayChoiceList, true, false, new CompoundButton.OnCheckedChangeListener() {					
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {	
							// The checkbox only records the remember flag; the code itself is
							// saved when a row is clicked.
							SharedPreferences.Editor edit = preferences.edit();
							if(isChecked) {
								edit.putBoolean("remember_video_playback_resolution", true).commit();
							}else {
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
							// The position comes from the row's UtilViewHolder tag, falling back
							// to the first row when the tag is missing.
							int Position = 0;
							UtilViewHolder holder = (UtilViewHolder)v.getTag();
							if(holder != null)
								Position = holder.position;
							String mVideoQuality = playBackContent.getQualityList()[Position];
							// When remembering is on, the original file is saved as "32" and any
							// other label as its code; a label with no matching entry saves "".
							if(preferences.getBoolean("remember_video_playback_resolution", false)) {
								SharedPreferences.Editor edit = preferences.edit();
								if(mVideoQuality.contains(mActivity.getResources().getString(R.string.str_origin_file_quality))) {
									edit.putString("video_playback_resolution", "32").commit();
								}else {
									edit.putString("video_playback_resolution", getPreferenceQaulityValueByString(mActivity, mVideoQuality)).commit();
								}
							}

							playBackContent.setPlayUrl(playBackContent.getQualityPlayUrlMap().get(mVideoQuality));
							boolean isRT = isRealTimetranscodingQuality(mActivity, mVideoQuality);
							// A choice counts as HD when it is the original file of a source whose
							// shorter side is at least 720, or any label containing 720p or 1080p,
							// real-time ones included.
							boolean isHD = false;
							if(mVideoQuality.equals(originalQuality) && calcVideoResolution(playBackContent) >= 720 ){
								isHD = true;
							}else if(mVideoQuality.contains(VIDEO_RESOLUTION_STRING_720P) || 
									mVideoQuality.contains(VIDEO_RESOLUTION_STRING_1080P)) {
								isHD = true;
							}
							// The HD warning comes first and chains to the real-time warning when
							// needed; the Handler gets the index only after the last warning shown
							// is accepted or was suppressed.
							if(isHD) {
								VideoPlaybackUtil.showHighDefinitionQulityWarningMessage(mActivity, playBackContent, resultHandler, Position, isRT);
							}else {
								if(isRT) {
									VideoPlaybackUtil.showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler, Position);
								}else {
									resultHandler.sendEmptyMessage(Position);
								}
							}
							
							// The list closes after a row click, whatever the warning dialogs then
							// do.
							if(alertDialog !=null)
								alertDialog.dismiss();
						}
					});
		}else {
			// For any preference other than always-ask, the stored label resolves straight to an
			// index and the same warnings apply.
			int qIdx = VideoPlaybackUtil.getQualityIndexBaseOnPreference(mActivity, playBackContent, PrefQuality);
			String mVideoQuality = playBackContent.getQualityList()[qIdx];
			boolean isRT = isRealTimetranscodingQuality(mActivity, mVideoQuality);
			boolean isHD = false;
			if(mVideoQuality.equals(originalQuality) && calcVideoResolution(playBackContent) >= 720 ){
				isHD = true;
			}else if(mVideoQuality.contains(VIDEO_RESOLUTION_STRING_720P) || 
					mVideoQuality.contains(VIDEO_RESOLUTION_STRING_1080P)) {
				isHD = true;
			}
			if(isHD) {
				VideoPlaybackUtil.showHighDefinitionQulityWarningMessage(mActivity, playBackContent, resultHandler, qIdx, isRT);
			}else {
				if(isRT) {
					VideoPlaybackUtil.showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler, qIdx);
				}else {
					resultHandler.sendEmptyMessage(qIdx);
				}
			}
		}
	}
	
	/**
	 * Substring test against the localised real-time label, so it matches the parenthesised suffix
	 * added to real-time entries.
	 */
	public static boolean isRealTimetranscodingQuality(Context context, String quality) {
		return quality.contains(context.getResources().getString(R.string.rt_transcode));
	}
	
	/**
	 * Warns before real-time playback unless the user suppressed it. OK sends qualityIndex to the
	 * Handler; Cancel only closes the dialog, so the caller gets no message.
	 */
	public static void showRealtimeTranscodingWarningMessageDialog(final Activity mActivity, final MediaEntry playBackContent, final Handler resultHandler, final int qualityIndex) {
		final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", 0); 
		// Menu.NONE is 0, so 1 means show the warning and 0 means suppressed; a missing key counts
		// as show.
		int show_realtime_transcode_warning_message = preferences.getInt("show_realtime_transcode_warning_message", Menu.NONE + 1);
		if(show_realtime_transcode_warning_message == Menu.NONE + 1) {			
			DialogManager.showMessageDialog2(mActivity, mActivity.getResources().getString(R.string.warning), mActivity.getResources().getString(R.string.use_other_resource_warning), true, 
					mActivity.getResources().getString(R.string.str_do_not_show_this_message_again), new CompoundButton.OnCheckedChangeListener() {						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+ isChecked);
							SharedPreferences.Editor edit = preferences.edit();
							// Each toggle writes the flag at once, so the choice is kept even if
							// the user then presses Cancel.
							if(isChecked) {
								edit.putInt("show_realtime_transcode_warning_message", Menu.NONE).commit();
							}else {
								edit.putInt("show_realtime_transcode_warning_message", Menu.NONE + 1).commit();
							}
						}
					}, mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resultHandler.sendEmptyMessage(qualityIndex);
							dialog.dismiss();
						}
					}, mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}else
			resultHandler.sendEmptyMessage(qualityIndex);
	}
	
	/**
	 * Same pattern for high-definition playback, with its own flag. When isRT is set, accepting
	 * the warning, or having suppressed it, leads to the real-time warning instead of sending the
	 * index directly.
	 */
	public static void showHighDefinitionQulityWarningMessage(final Activity mActivity, final MediaEntry playBackContent, final Handler resultHandler, final int qualityIndex, final boolean isRT) {
		final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", 0); 
		int show_video_hd_quality_message = preferences.getInt("show_video_hd_quality_message", Menu.NONE + 1);
		if(show_video_hd_quality_message == Menu.NONE + 1) {			
			DialogManager.showMessageDialog2(mActivity, mActivity.getResources().getString(R.string.warning), mActivity.getResources().getString(R.string.str_open_high_quality_video_message), true,
					mActivity.getResources().getString(R.string.str_do_not_show_this_message_again), new CompoundButton.OnCheckedChangeListener() {						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+ isChecked);
							SharedPreferences.Editor edit = preferences.edit();
							if(isChecked) {
								edit.putInt("show_video_hd_quality_message", Menu.NONE).commit();
							}else {
								edit.putInt("show_video_hd_quality_message", Menu.NONE + 1).commit();
							}
						}
					}, mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isRT) {
								showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler, qualityIndex);
							}else {
								resultHandler.sendEmptyMessage(qualityIndex);
							}
						}
					}, mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}else if(isRT) {
			showRealtimeTranscodingWarningMessageDialog(mActivity, playBackContent, resultHandler, qualityIndex);
		}else
			resultHandler.sendEmptyMessage(qualityIndex);
	}
	
	/**
	 * Shows a suggestion before quality selection unless suppressed. OK, or a suppressed flag,
	 * continues into createQualitySelectedDialog; Cancel ends the flow with no Handler message.
	 */
	public static void playWithOtherAppSuggestionDialog( final Activity mActivity, final MediaEntry playBackContent, final Handler resultHandler ) {
		final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", 0); 
		int show_open_video_message = preferences.getInt("show_open_video_message", Menu.NONE + 1);
		if(show_open_video_message == Menu.NONE + 1) {			
			DialogManager.showMessageDialog2(mActivity, mActivity.getResources().getString(R.string.str_choose_application) , mActivity.getResources().getString(R.string.str_open_video_suggestion_message), true,
					mActivity.getResources().getString(R.string.str_do_not_show_this_message_again), new CompoundButton.OnCheckedChangeListener() {						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+ isChecked);
							SharedPreferences.Editor edit = preferences.edit();
							if(isChecked) {
								edit.putInt("show_open_video_message", Menu.NONE).commit();
							}else {
								edit.putInt("show_open_video_message", Menu.NONE + 1).commit();
							}
						}
					}, mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VideoPlaybackUtil.createQualitySelectedDialog(mActivity, playBackContent, resultHandler);
							dialog.dismiss();
						}
					}, mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}else
			VideoPlaybackUtil.createQualitySelectedDialog(mActivity, playBackContent, resultHandler);
	}
	
	/**
	 * Passing null makes the three-argument version read the stored preference.
	 */
	public static int getQualityIndexBaseOnPreference(final Activity mActivity, final MediaEntry playBackContent) {
		return getQualityIndexBaseOnPreference(mActivity, playBackContent, null);
	}
	
	/**
	 * Returns the quality-list index that best matches a label, or 0 when the list is empty or
	 * nothing matches. A null label means the stored code is read; always-ask then falls back to
	 * the original file.
	 */
	public static int getQualityIndexBaseOnPreference(final Context mActivity, final MediaEntry playBackContent, String preferenceQuality) {
		int qIdx = 0;
		String	mVideoResolution = null;
		String qualityOriginal = mActivity.getResources().getString(R.string.str_origin_file_quality);
		
		if(preferenceQuality == null) {
			final SharedPreferences preferences = mActivity.getSharedPreferences("qphoto_preferences", 0);
			String PrefQualityValue = preferences.getString("video_playback_resolution", "32");
			mVideoResolution = getPreferenceQaulityStringByValue(mActivity, PrefQualityValue);
			if(mVideoResolution.equals(mActivity.getResources().getString(R.string.always_ask_me)))
				mVideoResolution = qualityOriginal;
		}else {
			mVideoResolution = preferenceQuality;
		}
		
		String tQualityList[] = playBackContent.getQualityList();
		if(tQualityList == null || tQualityList.length == 0) {
			return  qIdx;
		}
		
		// The original file is the last list entry, as built by
		// generateVideoRTAndStreamingVideoMap.
		if(mVideoResolution.contains(qualityOriginal)) {
			DebugLog.log("getQualityIndexBaseOnPreference() - origin :"+mVideoResolution);
			qIdx = tQualityList.length - 1 < 0 ? 0 : tQualityList.length - 1;
		}else{
			DebugLog.log("getQualityIndexBaseOnPreference() - prefRes :"+mVideoResolution);
			String resolution_for_search = mVideoResolution;
			// Stripping the parenthesised real-time suffix lets a remembered real-time choice
			// match a stored file of the same resolution, and the reverse.
			String realTimeTrascoding = "("+mActivity.getResources().getString(R.string.rt_transcode)+")";
			if(mVideoResolution.contains(realTimeTrascoding))
				resolution_for_search = mVideoResolution.replace(realTimeTrascoding, "");
			DebugLog.log("getQualityIndexBaseOnPreference() - resolution_for_search :"+resolution_for_search);
			boolean findTargetQuality = false;
			// Scanning continues after a substring hit, so a later hit wins, but it stops on an
			// exact match. Example, with (rt) as the real-time suffix: preference "720p" on
			// ["240p", "480p(rt)", "720p(rt)", original] hits only index 2 and returns 2, while
			// "480p(rt)" stops at index 1.
			for(int x=0 ; x<tQualityList.length ; x++) {
				if(tQualityList[x].contains(resolution_for_search)) {
					DebugLog.log("getQualityIndexBaseOnPreference() - findResolution :"+tQualityList[x]);
					qIdx = x;
					findTargetQuality = true;
					if(tQualityList[x].equals(mVideoResolution))
						break;
				}
			}
			
			if(!findTargetQuality) {
				DebugLog.log("getQualityIndexBaseOnPreference() - not find :"+tQualityList[0]);
				qIdx = 0;
			}
		}
		
		return qIdx;
	}
	
	/**
	 * Builds and shows a non-cancelable list dialog on the UI thread. Rows are HashMaps keyed
	 * "item_master_info" and, optionally, "item_slave_info". Row clicks reach
	 * listViewItemClickListener through the adapter, and the Cancel button calls
	 * cancelBtnClickListener with a null view.
	 */
	public static void showMultiItemDialog( final Context ct, final String title, final ArrayList<HashMap<String, Object>> arrayItemList, final boolean rememberSettingShow, final boolean isRememberSetting,
											final CompoundButton.OnCheckedChangeListener rememberSettingChangeListener, final View.OnClickListener cancelBtnClickListener, final View.OnClickListener listViewItemClickListener) {
		try {
			// The earlier dialog is cancelled before the new one is posted, so only the latest
			// stays open.
			if( alertDialog != null ) alertDialog.cancel();
			
			// ct must be an Activity; any other Context makes the cast throw ClassCastException,
			// which the catch below logs.
			if( ct != null ) {				
				((Activity)ct).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Context applicationContext = ct.getApplicationContext();
						if(applicationContext != null) {
							View dialog = View.inflate(ct, R.layout.video_resolution_dialog, null);

							ListView listViewItems = (ListView)dialog.findViewById(R.id.listView_Items);
							
							CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.checkBox_RememberSetting);
							// The initial state is set before the listener is attached, so the
							// caller's listener does not fire for it.
							checkBox.setChecked(isRememberSetting);
							checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {								
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if(rememberSettingChangeListener != null)
										rememberSettingChangeListener.onCheckedChanged(buttonView, isChecked);
								}
							});
							
							checkBox.setFocusable(true);
							
							// Callers hide the remember row when a remembered choice makes no
							// sense for the list.
							if(rememberSettingShow)
								((RelativeLayout)dialog.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.VISIBLE);
							else
								((RelativeLayout)dialog.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.GONE);
							
							CustomizedSimpleAdapter simpleAdapter = new CustomizedSimpleAdapter(ct, 
							 		arrayItemList,
							 		R.layout.two_line_info_item,
								 	new String[] { "item_master_info", "item_slave_info" },
							 		new int[] { R.id.textView_MasterDescriptor, R.id.textView_SlaveDescriptor });
							simpleAdapter.setClickListener(listViewItemClickListener);
							listViewItems.setAdapter(simpleAdapter);
							// On a selection change, focus moves from the previously focused row
							// to the selected one, so focus follows the selection.
							listViewItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									if(parent.getFocusedChild() != null)
										parent.getFocusedChild().setFocusable(false);
									if(view != null) {
										view.setFocusable(true);
										view.requestFocus();
									}
								}
								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
							// setItemsCanFocus lets focus land on the row views themselves, which
							// the selection listener above relies on.
							listViewItems.setItemsCanFocus(true);
							listViewItems.setChoiceMode(ListView.CHOICE_MODE_NONE);
							listViewItems.setFocusable(true);
							listViewItems.requestFocus();
							
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ct);
							alertBuilder.setTitle(ct.getResources().getString(R.string.select_play_quality));
							// Not cancelable, so the back key cannot close it; it closes only
							// through Cancel or a row click.
							alertBuilder.setCancelable(false);
							alertBuilder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, final int id) {
											dialog.dismiss();
											if(cancelBtnClickListener != null)
												cancelBtnClickListener.onClick(null);
										} // end onClick()
									});
							
							// Stored so that the next call and the row click handler can close
							// this instance.
							alertDialog = alertBuilder.setView(dialog).create();						
							alertDialog.show();
						}//if context == null, do nothing.					
					}
				});				
			}//if context == null, do nothing.
		}catch(Exception e) {
			// Only exceptions raised before the Runnable is posted reach this catch; any thrown
			// inside run happen later, on the UI thread.
			DebugLog.log(e);
		}
	}

	/**
	 * Returns the entry's duration times 1000; for example, "95" gives 95000, and a null entry or
	 * an empty duration gives 0.
	 */
	public static long getVideoDuration(MediaEntry target) {
		String tmpDuration = "0";
		if(target != null && !target.getDuration().equals("")) {
			tmpDuration = target.getDuration();
		}
		return Long.valueOf(tmpDuration) * 1000;
	}
		
	/**
	 * Appends the seek offset as an ss parameter; for example, seekTime 30 turns "...&from=gphone"
	 * into "...&from=gphone&ss=30", so qualityPath must already carry a query string.
	 */
	public static String generateRealtimeSeekQualityPath (long seekTime, String qualityPath) {	
		String rtPath = qualityPath;
		rtPath += "&ss="+seekTime;
		return rtPath;
	}
	
	/**
	 * Downloads the subtitle for an entry. It returns a one-item list when a non-empty file
	 * arrived, and an empty list on null input or a failed download.
	 */
	public static ArrayList<SubtitleInfoItem> downloadSubtitle(Activity activity, Session session, MediaEntry entry, long seekTime) {
		DebugLog.log("[Qphoto]---downloadSubtitle seekTime:" + seekTime );
		ArrayList<SubtitleInfoItem> subtitleInfoList = new ArrayList<SubtitleInfoItem>();
		if(session == null|| entry == null)
			return subtitleInfoList;
		
		boolean downloadResult = false;
		// The display name and the path name are both the entry title plus ".srt"; only the file
		// path comes from the download.
		String subtitleName = entry.getPictureTitle()+".srt";
		SubtitleInfoItem subtitleItem = new SubtitleInfoItem();
		subtitleItem.setSubtitleDisplayName(subtitleName);
		subtitleItem.setSubtitlePathName(subtitleName);
		
		// ListController.isloading is raised for the duration of the download and cleared
		// afterwards, whatever the result.
		ListController.isloading = true;
		File downloadSubtitleFile = ListController.downloadSubtitlefromServer(activity, session, entry, seekTime);
		// A null or zero-length file counts as failure, and the list stays empty.
		if(downloadSubtitleFile != null && downloadSubtitleFile.length() > 0) {
			downloadResult = true;
			
			DebugLog.log( "[Qphoto]---downloadSubtitle path:" + downloadSubtitleFile.getPath() );						
			subtitleItem.setSubtitleFilePath( downloadSubtitleFile.getPath() );
		}
		
		ListController.isloading = false;
		
		if(downloadResult)
			subtitleInfoList.add( subtitleItem );
		
		return subtitleInfoList;		
	}

}
