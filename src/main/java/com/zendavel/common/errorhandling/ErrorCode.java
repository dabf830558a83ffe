/*
 * Defines integer codes for products, stations, events, login outcomes, URL checks and HTTP
 * statuses, along with dotted version thresholds, and compares version strings against those
 * thresholds. validNASFWversion and validAPPversion each cut both inputs down to at most three
 * dot-separated numeric parts using their own extract helper, then pass the pair to
 * compareVersionParts for a part-by-part integer comparison. The firmware check stores each
 * boolean answer in a static map keyed by both inputs, so a repeated pair skips parsing; the app
 * check keeps no state. Both catch exceptions, log them and return a failure value instead of
 * throwing.
 */
package com.zendavel.common.errorhandling;

import com.zendavel.debugtools.DebugLog;

import java.util.HashMap;

public class ErrorCode {
	/**
	 * Product codes sit in bits 24 and above; PRODUCT_QMUSIC, written as 0x01 << 26, equals 0x04
	 * << 24, so all five product codes have different top bytes.
	 */
	public static final int PRODUCT_QFILE = 0x01 << 24;
	public static final int PRODUCT_QPHOTO = (0x05 << 24);
	public static final int PRODUCT_QMUSIC = (0x01 << 26);
	public static final int PRODUCT_QMOBILE = (0x03 << 24) ;
	public static final int PRODUCT_QMANAGER = (0x02 << 24);
	
	/**
	 * Station codes occupy bits 16 to 23, below every product code, so a product and a station
	 * value can be combined with | without their bits overlapping.
	 */
	public static final int STATION_PHOTO = (0x01 << 16);
	public static final int STATION_VIDEO = (0x02 << 16);
	public static final int STATION_MUSIC = (0x03 << 16);
	public static final int STATION_FILE = (0x04 << 16);
	
	/**
	 * Event codes run from 80 to 103 with no gaps and overlap none of the login (0 to 62) or URL
	 * status (64 to 70) values defined here.
	 */
	public static final int EVENT_RESULT_NONE = 80;
	public static final int EVENT_RESULT_OK = 81;
	public static final int EVENT_PRECONDITION_INVALID = 82;
	public static final int EVENT_RESULT_ERROR = 83;		
	public static final int EVENT_CONNECTION_TIMEOUT = 84;
	public static final int EVENT_NETWORK_DISCONNECTED = 85;
	public static final int EVENT_XML_PARSING_ERROR = 86;
	public static final int EVENT_COMMAND_EXECUTION_RESULT_NULL_WHEN_CONNECTION_SUCCESS = 87;
	public static final int EVENT_UNEXCEPTED_EXCEPTION = 88;
	public static final int EVENT_RESULT_FAILED = 89;
	public static final int EVENT_PARAMETER_INVALID = 90;
	public static final int EVENT_COMMAND_EXECUTION_RESULT_NOT_EXPECTED_WHEN_CONNECTION_SUCCESS = 91;
	public static final int EVENT_UNEXCEPTED_RESULT = 92;
	public static final int EVENT_UNSUPPORTED_ENCODING_EXCEPTION = 93;
	public static final int EVENT_RESULT_CANCEL = 94;	
	public static final int EVENT_FIRMWARE_NOT_SUPPORTED = 95;
	public static final int EVENT_UNEXCEPTED_IOEXCEPTION = 96;	
	public static final int EVENT_CONNECTION_FILE_NOT_FOUND = 97;
	public static final int EVENT_UNEXCEPTED_SOCKETEXCEPTION = 98;
	public static final int EVENT_UNEXCEPTED_UNSUPPORTEDENCODINGEXCEPTION = 99;
	public static final int EVENT_OUTOF_MAX_NUMBER = 100;
	public static final int EVENT_UNEXCEPTED_EOFEXCEPTION = 101;
	public static final int EVENT_CERTIFICATE_EXCEPTION = 102;
	public static final int EVENT_CONNECTION_EXCEPTION = 103;
	
	/**
	 * Login outcome codes; no constant in this class uses 26 to 31 or 44 to 47.
	 */
	public static final int LOGIN_SUCCESS = 0;	
	public static final int LOGIN_NO_NETWORK = 1;
	public static final int LOGIN_CONNECT_TO_SERVER_FAILED = 2;
	public static final int LOGIN_CONNECT_TO_SERVER_WRONG_USERNAME_OR_PASSWORD = 3;
	public static final int LOGIN_SETREQUEST_EOFEXCEPTION = 4;
	public static final int LOGIN_CONNECT_TO_SERVER_FAILED_TUTK_EOFEXCEPTION = 5;
	public static final int LOGIN_CANCELLED = 6;
	public static final int LOGIN_CHECK_MAC0_FAILED = 7;
	public static final int LOGIN_NAS_NOT_FOUND = 8;
	public static final int LOGIN_USER_NOT_FOUND = 9;
	public static final int LOGIN_SHOW_SELECT_DLG = 10;
	public static final int LOGIN_NAS_FW_ERROR = 11;
	public static final int LOGIN_MAC0_ERROR = 12;
	
	public static final int LOGIN_FILE_STATION_NOT_ENABLE_ADMIN = 13;
	public static final int LOGIN_FILE_STATION_NOT_ENABLE_NO_ADMIN = 14;
	public static final int LOGIN_FILE_STATION_NO_PERMISSION = 15;
	
	public static final int LOGIN_PHOTO_STATION_PERMISSION_DENY = 16;
	public static final int LOGIN_PHOTO_STATION_NOT_ENABLE_ADMIN = 17;
	public static final int LOGIN_PHOTO_STATION_NOT_ENABLE_NO_ADMIN = 18;
	public static final int LOGIN_PHOTO_STATION_NO_PERMISSION = 19;
	
	public static final int LOGIN_MUSIC_STATION_NOT_ENABLE_ADMIN = 20;
	public static final int LOGIN_MUSIC_STATION_NOT_ENABLE_NO_ADMIN = 21;	
	public static final int LOGIN_MUSIC_STATION_NO_PERMISSION = 22;
	
	public static final int LOGIN_WEB_SERVER_NOT_ENABLE_ADMIN = 23;
	public static final int LOGIN_WEB_SERVER_NOT_ENABLE_NO_ADMIN = 24;
	
	public static final int LOGIN_NOT_SUPPORT_MAX_APPVERSION = 25;
	
	public static final int LOGIN_VIDEO_STATION_NOT_ENABLE_ADMIN = 32;
	public static final int LOGIN_VIDEO_STATION_NOT_ENABLE_NO_ADMIN = 33;
	public static final int LOGIN_VIDEO_STATION_NO_PERMISSION = 34;
	
	public static final int LOGIN_VIDEO_STATION_NOT_INSTALL = 35;
	
	public static final int LOGIN_PHOTO_STATION_NOT_INSTALL = 36;
	public static final int LOGIN_MUSIC_STATION_NOT_INSTALL = 37;
	
	public static final int LOGIN_STATION_NOT_ENABLE = 38;
	
	public static final int LOGIN_QGENIE_GUEST_NO_PERMISSION = 39;
	public static final int LOGIN_QMANAGER_NO_PERMISSION = 40;
	public static final int LOGIN_CERTIFICATE_EXCEPTION = 41;
	
	public static final int LOGIN_DOWNLOAD_STATION_NO_PERMISSION = 42;
	public static final int LOGIN_DOWNLOAD_STATION_NO_INSTALL_OR_ENABLE = 43;
	
	public static final int LOGIN_CONNECT_TIMEOUT = 48;
	
	public static final int LOGIN_NEED_TWO_STEP_VERIFICATION = 49;
	public static final int LOGIN_TWO_STEP_VERIFICATION_HAVE_REACHED_MAXIMUM = 50;
	public static final int LOGIN_QSYNC_NOT_ENABLE = 51;
	public static final int LOGIN_NOT_QSYNC_USER = 52;
	public static final int LOGIN_USER_NOT_EXIST = 53;
	public static final int LOGIN_QSYNC_INIT_FAILURE = 54;	
	public static final int LOGIN_HOME_FOLDER_DISABLED = 55;
	public static final int LOGIN_QSYNC_DEVICE_BLOCKED = 56;
	public static final int LOGIN_QSYNC_DEVICE_WIPED = 57;
	public static final int LOGIN_FORCE_HTTPS_REDIRECT = 58;
	public static final int LOGIN_APP_VERSION_NOT_COMPATIBLE_WITH_THE_FIRMWARE = 59;
	public static final int LOGIN_NAS_ACCOUNT_AUTHENTICATION_FAILED = 60;
	public static final int LOGIN_NAS_FIRMWARE_NOT_COMPATIBLE_WITH_APP_VERSION = 61;
	public static final int LOGIN_MEDIALIB_NOT_ENABLE = 62;
	
	/**
	 * URL status codes fill 64 to 70, between the highest login code and the lowest event code.
	 */
	public static final int URL_STATUS_SUCCESS_HAS_RESPONSE = 64;
	public static final int URL_STATUS_FAIL_INVALID_CERTIFICATE = 65;
	public static final int URL_STATUS_FAIL_TIMEOUT = 66;
	public static final int URL_STATUS_FAIL_RESPONSE_ERROR = 67;
	public static final int URL_STATUS_SUCCESS_INVALID_CERTIFICATE_NAME = 68;
	public static final int URL_STATUS_SUCCESS_WHITELIST = 69;
	public static final int URL_STATUS_FAIL_CONNECTION_EXCEPTION = 70;
	
    /**
     * HTTP codes keep the numeric status values, with 0 marking that no status is present.
     */
    public static final int HTTP_STATUS_CODE_NONE  							  = 0;	
	public static final int HTTP_STATUS_CODE_SUCCESS_OK  					  = 200;
	public static final int HTTP_STATUS_CODE_SUCCESS_CREATED 				  = 201;
	public static final int HTTP_STATUS_CODE_SUCCESS_ACCEPTED  				  = 202;
	public static final int HTTP_STATUS_CODE_SUCCESS_PARTIAL_INFORMATION 	  = 203;
	public static final int HTTP_STATUS_CODE_SUCCESS_NO_RESPONSE 			  = 204;
	public static final int HTTP_STATUS_CODE_ERROR_BAD_REQUEST 				  = 400;
	public static final int HTTP_STATUS_CODE_ERROR_UNAUTHORIZED  			  = 401;
	public static final int HTTP_STATUS_CODE_ERROR_PAYMENTREQUIRED 			  = 402;
	public static final int HTTP_STATUS_CODE_ERROR_FORBIDDEN 	     		  = 403;
	public static final int HTTP_STATUS_CODE_ERROR_NOT_FOUND  				  = 404;
	public static final int HTTP_STATUS_CODE_ERROR_INTERNAL_ERROR  			  = 500;
	public static final int HTTP_STATUS_CODE_ERROR_NOT_IMPLEMENTED 			  = 501;
	public static final int HTTP_STATUS_CODE_ERROR_SERVICE_TEMPORARILY_OVERLOADED = 502;
	public static final int HTTP_STATUS_CODE_ERROR_GATEWAY_TIMEOUT 			  = 503;
	
	/**
	 * Version thresholds in dotted form, shaped to be passed as checkVersion to the comparison
	 * methods below.
	 */
	public static final String QPHOTO_VIEDO_REALTIME_TRANSCODING_SEEK_AND_SUBTITLE_SUPPORT_VERSION="4.2.0";
	
	public static final String LOGIN_QFILE_PREMISSION="3.8.0";
	public static final String LOGIN_QFILE_FW_LIMIT="3.6.1";
	public static final String LOGIN_QMANAGER_FW_LIMIT="3.6.1";
	public static final String LOGIN_QMUSIC_FW_LIMIT="3.8.1";
	
	/**
	 * This threshold has only two parts; extractNumericToThreeVersion pads "6.0" to "6.0.0" before
	 * comparing.
	 */
	public static final String LOGIN_QMUSIC_APPVERSION_MAX_LIMIT="6.0";
	
	public static final String LOGIN_QPHOTOLITE_FW_LIMIT="3.8.0";
	public static final String LOGIN_QPHOTO_FW_LIMIT="4.0.0";
	public static final String LOGIN_QVIDEO_FW_LIMIT="4.1.0";
	public static final String LOGIN_QSYNC_FW_LIMIT="4.0.0";
	public static final String LOGIN_TUTK_FW_LIMIT="4.0.0";
	public static final String LOGIN_STATION_USE_SYSTEM_PORT_FW_LIMIT="4.0.0";
	public static final String SHARE_LINK_MULTIPLE_FILE_SUPPORT_FW_LIMIT="4.1.0";
	public static final String VIDEO_TRANSCODE_MULTI_RESOLUTION_FW_LIMIT="4.0.2";
	public static final String VIDEO_TRANSCODE_MORE_MULTI_RESOLUTION_FW_LIMIT="4.1.0";
	public static final String VIDEO_TRANSCODE_NORMAL_USER_SHARE_LINK_FW_LIMIT="4.1.0";
	public static final String VIDEO_REALTIME_TRANSCODE_MULTI_RESOLUTION_FW_LIMIT="4.1.1";
	public static final String VIDEO_REALTIME_TRANSCODE_SUPPORT_SEEK_FW_LIMIT="4.1.2";
	public static final String FILE_STATION_SORT_NATURAL_SUPPORT_FW_LIMIT="4.1.0";
	public static final String FILE_STATION_VIDEO_STREAMING_LIMIT="3.8.0";
	public static final String FILE_STATION_SEARCH_FW_LIMIT="4.0.0";
	public static final String QMUSIC_SORTING_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_PUBLIC_PLAYLIST_MANAGER_CONTROL_LIMIT="4.1.0";
	public static final String QMUSIC_FREQUENTLY_PLAY_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_AIRPLAY_DLNA_SUPPORT_LIMIT="4.2.0";
	public static final String QMUSIC_BLUETOOTH_SUPPORT_LIMIT="4.2.0";
	public static final String QMUSIC_RATING_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_REALTIME_TRANSCODE_SUPPORT_WAV_LIMIT="4.1.2";
	public static final String QVIDEO_RECENTLY_CHECK_FW_LIMIT_FW4_2="4.2.0";
	public static final String QMUSIC_REALTIME_TRANSCODE_SUPPORT_MP3_LIMIT="4.1.2";
	public static final String QMUSIC_REALTIME_TRANSCODE_SUPPORT_FLV_LIMIT="3.8.0";
	public static final String QPHOTO_VERSION_CONTROL="4.0.0";
	public static final String QPHOTO_VERSION_CONTROL_FW4_1="4.1.0";
	public static final String QPHOTO_DMC_SUPPORT="4.2.0";
	public static final String SYSTEM_MULTI_ZONE_VERSION_LIMIT="4.2.0";
	
	
	public static final String QMUSIC_FILE_OPERATION_RECOVERY_FILE_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_FILE_OPERATION_CLEAR_TRASH_CAN_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_FILE_OPERATION_DELETE_FILE_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_FILE_OPERATION_MOVE_TO_PRIVATE_COLLECTION_SUPPORT_LIMIT="4.0.0";
	public static final String QMUSIC_FILE_OPERATION_MOVE_TO_PUBLIC_AREA_SUPPORT_LIMIT="4.0.0";
	
	
	/**
	 * Shared by every call to validNASFWversion and never cleared here; it gains one entry for
	 * each distinct pair whose versions both yield numeric parts.
	 */
	private static HashMap<String,Boolean>  resultMap=new HashMap<String,Boolean>();
	/**
	 * check the nas firmware version
	 * @param checkVersion 
	 * @param currentNasFWversion
	 * @return true if this nas firmware version is support, other way will return false
	 */
	public static  boolean validNASFWversion(String checkVersion,String currentNasFWversion){
		try{
			boolean valid=true;
			// The key joins both raw inputs, e.g. "4.1.0-4.2.0", so the same versions written
			// differently ("4.1" vs "4.1.0") are cached separately.
			String key=checkVersion+"-"+currentNasFWversion;
			if(resultMap.get(key)!=null){
				DebugLog.log("key: "+key+"|result: "+resultMap.get(key));
				valid=resultMap.get(key);
			}else{
				// Each version is reduced to its leading numeric parts; trailing text after a
				// non-numeric part is dropped.
				String checkVersion_3value=extractNumericNASFirmwareVersion(checkVersion);
				String currentNasFWversion_3value=extractNumericNASFirmwareVersion(currentNasFWversion);
				DebugLog.log("extractedCheckFW: "+checkVersion_3value+"|extractedNasFW: "+currentNasFWversion_3value);
				
				// An empty result means the first part was not numeric; such pairs return false
				// and are not cached, so they are parsed again on every call.
				if ((checkVersion_3value.equals("")==false)&&(currentNasFWversion_3value.equals("")==false)) {
					
					// The versions are compared part by part as integers, a missing part counting
					// as 0. For example, check "4.1.0" and NAS "4.2.0" first differ in the second
					// part; since 2 is not less than 1, the firmware is valid.
					int cmp=compareVersionParts(currentNasFWversion_3value, checkVersion_3value);
					// Only a NAS version strictly lower than the threshold fails; an equal
					// version, e.g. "4.1.0" against "4.1.0" giving cmp 0, counts as valid.
					if (cmp<0) {
						valid=false;
						resultMap.put(key, false);
					}else{
						valid=true;
						resultMap.put(key, true);
					}
				}
				else{
					valid=false;
				}
				
			}
			return valid;
		}catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}
	
	/**
	 * only extract numeric from firmware version
	 * @param checkVersion
	 * @return firmware version which had only contained numeric text
	 */
	private static String extractNumericNASFirmwareVersion(String checkVersion){
		// Unlike extractNumericToThreeVersion, this helper does not pad missing parts, so "4.2"
		// becomes "4.2."; compareVersionParts treats the absent third part as 0.
		String extractedToThreeVersion="";
		// A null checkVersion throws here; validNASFWversion catches it.
		String[] checkVersions=checkVersion.split("\\.");
		for (int i = 0; i < 3; i++) {
			try{
				if (i<checkVersions.length) {
					String splitedCheckVersion=checkVersions[i];
					if (splitedCheckVersion!=null) {
						// An empty part passes the parse check as "0", but the original empty text
						// is appended, so "4..1" stays "4..1"; compareVersionParts reads the empty
						// part as 0.
						if(splitedCheckVersion.equals("")){
							splitedCheckVersion="0";
						}
						// A non-numeric part such as "1a" throws NumberFormatException; the break
						// below keeps only the parts before it, so "4.1a.0" yields "4." and "abc"
						// yields "".
						int number=Integer.valueOf(splitedCheckVersion);
						if (number>-1) {
							extractedToThreeVersion+=checkVersions[i];
							// The dot is appended only after the first two parts, so three parts
							// never leave a trailing dot: "4.1.0" builds "4.", "4.1.", "4.1.0".
							if (i<2) {
								extractedToThreeVersion+=".";
							}
						}
					}
					
				}
			}catch (Exception e) {
				DebugLog.log(e);
				break;
			}
		}
		return extractedToThreeVersion;
	}
	
	
	
	/**
	 * check the APP version
	 * @param checkVersion
	 * @param currentAppVersion
	 * @return -1:app version is lesser checkVersion 1:app version is greater than checkVersion 0:app version is equals to checkVersion -2:compare failure Exception
	 */
	public static int validAPPversion(String checkVersion,String currentAppVersion){
		try{
			String checkVersion_3value=extractNumericToThreeVersion(checkVersion);
			// Despite the variable name below, this holds the extracted app version.
			String currentNasFWversion_3value=extractNumericToThreeVersion(currentAppVersion);
			DebugLog.log("extracted Check APP version: "+checkVersion_3value);
			DebugLog.log("extracted current APP version: "+currentNasFWversion_3value);
			if ((checkVersion_3value.equals("")==false)&&(currentNasFWversion_3value.equals("")==false)) {
				// Same part-by-part comparison as the firmware check. For example, "1.2.10" is
				// greater than "1.2.3".
				int cmp=compareVersionParts(currentNasFWversion_3value, checkVersion_3value);
				if (cmp<0) {					
					return -1;
				}else if(cmp>0){
					return 1;
				}else{
					return 0;
				}
			}
		}catch (Exception e) {
			DebugLog.log(e);
		}
		// Reached when either extraction returned "" (null, empty or non-numeric first part) or an
		// exception was caught.
		return -2;		
	}
	
	/**
	 * extract up to three numeric parts from a version, padding a missing last part with "0"
	 */
	private static String extractNumericToThreeVersion(String checkVersion){
		String extractedToThreeVersion="";
		
		// Null or empty input returns "" at once, which makes validAPPversion return -2.
		if (checkVersion!=null&&checkVersion.equals("")==false) {
			String[] checkVersions=checkVersion.split("\\.");
			for (int i = 0; i < 3; i++) {
				try{
					if (i<checkVersions.length) {
						int number=Integer.valueOf(checkVersions[i]);
						if (number>-1) {
							extractedToThreeVersion+=checkVersions[i];
							if (i<2) {
								extractedToThreeVersion+=".";
							}
						}
					}else{
						// Padding adds "0" with no dot, so "1" becomes "1.00"; "00" parses as 0,
						// and the result still compares as 1.0.0.
						extractedToThreeVersion+="0";						
					}
				}catch (Exception e) {
					DebugLog.log(e);
					// Stops at the first non-numeric part, so "1.2-beta" keeps only "1." and
					// compares equal to "1.0.0".
					break;
				}
			}
		}
		return extractedToThreeVersion;
	}
	
	/**
	 * Returns -1, 0 or 1 for the first differing part of version against otherVersion, parsing
	 * each dot-separated part as an int. Both inputs come from the extract helpers, whose parts
	 * already parsed, so callers only catch unexpected failures.
	 */
	private static int compareVersionParts(String version,String otherVersion){
		String[] parts=version.split("\\.");
		String[] otherParts=otherVersion.split("\\.");
		// Runs to the longer of the two part lists, so "4.1" and "4.1.0" compare equal, since the
		// missing part counts as 0.
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			// Empty parts, as in "4..1", also count as 0, which keeps Integer.valueOf from being
			// called on "".
			int part=(i<parts.length&&!parts[i].equals(""))?Integer.valueOf(parts[i]):0;
			int otherPart=(i<otherParts.length&&!otherParts[i].equals(""))?Integer.valueOf(otherParts[i]):0;
			if (part!=otherPart) {
				// Integer comparison makes "1.2.10" greater than "1.2.3", where a string
				// comparison would not.
				return part<otherPart?-1:1;
			}
		}
		return 0;
	}
}
