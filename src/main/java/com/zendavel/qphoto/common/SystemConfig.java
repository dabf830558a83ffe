/*
 * Central store of the app's fixed values: preference keys with their defaults, request codes, and
 * numeric codes for sorting, display, file type and video quality. It also holds public static
 * fields that other code changes at runtime. Its helpers read the private preferences file named
 * by PREFERENCES_NAME and use it to find the download and cache folders, decide the Wi-Fi-only
 * state, read the slideshow timer and refresh the cached video quality. hasInstantUploadPath asks
 * a per-server local database, and canPhotoUpload passes its check to the QPhotoManager singleton,
 * which must already exist when it is called.
 */
package com.zendavel.qphoto.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

public class SystemConfig {
    public final static String TAG = "[Qphoto]---";
    public final static String DEBUG_LOG_TAG = "Qphoto";
    public final static boolean DEBUG = true;
    public final static boolean DEBUG_PRINT_OUT = false;
    /**
     * Not final and not set here, so it starts as false and any code may switch it at runtime.
     */
    public static boolean ENABLE_INTERNAL_DEBUG_MODE;
    public final static boolean BLOCK_ONLINE_360 = true;
    public final static int DATABASE_VERSION = 11;
    public final static int FILE_TYPE_PHOTO = 0;
    public final static int FILE_TYPE_VIDEO = 1;
    public final static int FILE_TYPE_ALL_MEDIA = 2;
    public final static int DISPLAY_GRID_VIEW = 0;
    public final static int DISPLAY_LISTVIEW = 1;
    public final static int DISPLAY_TIMELINE_VIEW = 2;
    public final static int DISPLAY_FOLDER_VIEW = 3;

    public final static String PREFERENCES_APPLICATION_MODE = "application_category";
    public final static String PREFERENCES_DEVELOP_MODE = "develop_mode";
    public final static String PREFERENCES_FILE_TYPE = "qphoto_file_type";
    public final static String PREFERENCES_DISPLAY_TYPE = "qphoto_view_type";
    public final static String PREFERENCES_DISPLAY_TYPE_ALBUM = "qphoto_view_type_album_list";
    public final static String PREFERENCES_DISPLAY_TYPE_NO_FOLDER = "qphoto_view_type_no_folder";
    public final static String PREFERENCES_DISPLAY_LEFT_PANNEL_IN_LANDSCAPE_LARGE = "show_left_panel_large";
    public final static String PREFERENCES_DISPLAY_PHOTO_THUMB_ON_LISTING = "display_photo_thumb_on_listing";
    public final static String PREFERENCES_BROW_PHOTO_QUALITY = "browser_photo_display_quality";
    public final static String PREFERENCES_BROW_PHOTO_QUALITY_DEFAULT_ALUE = "thumbnail";
    public final static String PREFERENCES_SORT_ORDER = "sort_order";
    public final static String PREFERENCES_SORT_BY = "sort_by";
    public final static String PREFERENCES_ALBUM_SORT_ORDER = "album_sort_order";
    public final static String PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION_SYSTEM  	= "show_transfer_status_notification_system";
    public final static boolean PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION_DEFAULT_VALUE  	= true;
    public final static String PREFERENCES_CAMERA_SETTING = "camera_setting";
    public final static String PREFERENCES_REGION_SETTING = "region_setting";
    public final static String PREFERENCES_USER_EXPERIENCE = "user_experience_setting";
    public final static String PREFERENCES_SLIDE_SHOW_MUSIC_PLAY_SETTING = "enable_bgm";
    public final static String PREFERENCES_SLIDESHOW_ORDER = "SlideShowOrder";
    public final static String PREFERENCES_SLIDESHOW_ORDER_DEFAULT_VALUE = "seq";
    public final static String PREFERENCES_SLIDESHOW_TIMER = "slideshow_timer";
    public final static String PREFERENCES_SLIDESHOW_TIMER_DEFAULT_VALUE = "5000";
    public final static String PREFERENCES_BGM_SELCET = "bgm";
    public final static String PREFERENCES_BGM_ORDER = "BGMOrder";
    public final static String SERVER_LIST_PATH = "server.xml";
    /**
     * Name of the one SharedPreferences file that every helper in this class opens in
     * MODE_PRIVATE.
     */
    public final static String PREFERENCES_NAME = "qphoto_preferences";
    public final static String PREFERENCES_QID_SIGN_IN = "qid_signin";
    public final static String PREFERENCES_QID_ACCOUNT_LIST = "qid_account_list";
    public final static String PREFERENCES_AUTO_LOGIN = "auto_login";
    public final static String PREFERENCES_WIFI_ONLY = "wifi_only";
    public final static boolean PREFERENCES_WIFI_ONLY_DEFAULT_VALUE = false;
    public final static String PREFERENCES_CACHE_SETTING = "cacheSetting";
    public final static String PREFERENCES_LOCAL_FOLDER_SIZE = "local_folder_size";
    public final static String PREFERENCES_LOCAL_FOLDER_SIZE_USED = "local_folder_size_used";
    public final static String PREFERENCES_VIDEO_PLAYBACK_RESOLUTION = "video_playback_resolution";
    public final static String PREFERENCES_VIDEO_PLAYBACK_RESOLUTION_DEFAULT_VALUE = "128";
    public final static String PREFERENCES_NETWORK_TYPE_ON_RECORD_START = "network_type_on_record_start";
    public final static String PREFERENCES_NETWORK_TYPE_ON_OPEN_CAMERA = "network_type_on_open_camera";
    public final static String PREFERENCES_REMEMBER_VIDEO_PLAYBACK_RESOLUTION = "remember_video_playback_resolution";
    public final static String PREFERENCES_SHOW_HD_QAULITY_NETWORK_MESSAGE = "show_video_hd_quality_message";
    @Deprecated
    public final static String PREFERENCES_STORE_VIDEO_WHEN_NETWORK_SPEED_LAG = "store_video_when_network_speed_lag";
    @Deprecated
    public final static boolean PREFERENCES_STORE_VIDEO_WHEN_NETWORK_SPEED_LAG_VALUE = true;
    public final static String PREFERENCES_RESET_TAS_AUTO_LOGIN = "reset_tas_auto_login";
    public final static String PREFERENCES_RESET_TAS_FOLDER_SIZE = "reset_tas_folder_size";
    public static final String PREFERENCES_SHOW_OPEN_VIDEO_MESSAGE = "show_open_video_message";
    public final static String PREFERENCES_RESET_ALL_WARNING_MESSAGE = "reset_all_warning";
    public final static String PREFERENCES_SHOW_REALTIME_TRANSCODE_WARNING_MESSAGE = "show_realtime_transcode_warning_message";
    public static final String PREFERENCES_SHOW_HIGH_QUALITY_VIDEO_MESSAGE = "show_high_quality_video_message";
    public final static String PREFERENCES_DOWNLOAD_RESOLUTION_IMAGE = "download_resolution_for_image";
    /**
     * Image download resolution codes are stored as strings, because preference lists save their
     * values as text.
     */
    public final static String DOWNLOAD_RESOLUTION_IMAGE_RESOLUTION_ALWAYS_ASK = "64";
    public final static String DOWNLOAD_RESOLUTION_IMAGE_RESOLUTION_LARGE_THUMB = "0";
    public final static String DOWNLOAD_RESOLUTION_IMAGE_RESOLUTION_MEDIUM_THUMB = "1";
    public final static String DOWNLOAD_RESOLUTION_IMAGE_RESOLUTION_SMALL_THUMB = "2";
    public final static String DOWNLOAD_RESOLUTION_IMAGE_RESOLUTION_ORIGINAL = "32";
    public static final boolean PREFERENCES_ALWAYS_ENABLE_360_ICON_DEFAULT_VALUE = true;
    public static final String PREFERENCES_ALWAYS_ENABLE_360_ICON = "always_show_360_icon";
    public final static String PREFERENCES_DEBUG_TOAST = "debug_toast";
    public final static String PREFERENCES_SLIDESHOW_TIMER_MESSAGE = "show_slideshow_timer_message";

    public final static String PREFERENCES_UPLOAD_LIST = "PreferencesUploadList";
    public final static String PREFERENCES_UPLOAD_LIST_CONTENT = "PreferencesUploadListContent";
    public final static String PREFERENCES_UPLOAD_LIST_NAME = "PreferencesUploadListName";
    public final static String PREFERENCES_UPLOAD_LIST_PATH = "PreferencesUploadListPath";

    public static final String RESULT_SELECT_ALBUM_ID = "SELECT_ALBUM_ID";
    public static final int REQ_TAKE_PICTURE = 1;
    public static final int REQ_TAKE_VIDEO = 2;
    public static final int REQ_SELECT_ALBUM = 3;
    public static final int REQ_OPEN_CUSTOM_CAMERA = 4;
    public static final int REQUEST_DELETE_BY_MEDIASTORE = 1557;

    /**
     * 1024 * 1024 * 80 = 83,886,080 bytes (80 MiB). The product fits in an int, so nothing
     * overflows before it is widened to long.
     */
    public final static long DEVICE_REMAIN_SIZE = 1024 * 1024 * 80 ;
    public final static int SORT_ORDER_ASC = 0;
    public final static int SORT_ORDER_DESC = 1;
    public final static int SORT_BY_TITLE = 0;
    public final static int SORT_BY_TYPE = 1;
    public final static int SORT_BY_DATE_IMPORTED = 2;
    public final static int SORT_BY_MODIFY_TIME = 3;
    public final static int SORT_BY_DATE_TAKEN = 4;
    public final static int SORT_BY_FILE_SIZE = 5;
    public final static int SORT_BY_COLOR = 6;
    public final static int SORT_BY_RATING = 7;
    /**
     * DENSITY_DPI, WINDOW_WIDTH and WINDOW_HEIGHT start at 0, and no method of this class assigns
     * them. Code that reads them must allow for 0 until they have been filled in.
     */
    public static int DENSITY_DPI = 0;
    public final static int INT_TRUE = 1;
    public final static int INT_FALSE = 0;
    /**
     * 1 << 5 = 32, a single bit that VideoQuality ORs onto a base resolution code to build its RT_
     * values.
     */
    public static final int RealTimeMask = 1 << 5;
    public static int WINDOW_WIDTH = 0;
    public static int WINDOW_HEIGHT = 0;
    /**
     * One DisplayMetrics object created when the class is initialised and shared by every reader.
     * Its fields stay at their zero defaults until some code fills them.
     */
    public static DisplayMetrics DISPLAY_METRICS = new DisplayMetrics();
    public static final long PARAM_DEFAULT = -1;
    public final static int VIDEO_PLAYBACK_RESOLUTION_ORIGINAL = 0;
    public final static int VIDEO_PLAYBACK_RESOLUTION_240P = 1;
    public final static int VIDEO_PLAYBACK_RESOLUTION_360P = 2;
    public final static int VIDEO_PLAYBACK_RESOLUTION_480P = 3;
    public final static int VIDEO_PLAYBACK_RESOLUTION_720P = 4;
    public final static int VIDEO_PLAYBACK_RESOLUTION_1080P = 5;
    public final static int VIDEO_PLAYBACK_RESOLUTION_AUTO = 6;
    public final static int VIDEO_PLAYBACK_RESOLUTION_ASK_ANYTIMES = 7;

    public static int WEBDAV_TURNON = 0;
    public static String WEBDAV_PORT = "80";
    public static int DISPLAY_PHOTO_THUMB = 1;
    public static int ENABLE_DEBUG_TOAST = 0;
    public static boolean AUTO_LOGIN = false;
    public static boolean UPDATE_SERVERLIST = false;
    public static String SETTING_LOCALFOLDER_SIZE = "";
    public static String SETTING_VIDEO_RESOLUTION = "";
    /**
     * VIDEO_PLAYBACK_RESOLUTION_VALUE and VIDEO_QUALITY are kept in step by
     * updateVideoQualitySetting. Their starting values, "128" and 128, match
     * PREFERENCES_VIDEO_PLAYBACK_RESOLUTION_DEFAULT_VALUE, so they agree even before the first
     * refresh.
     */
    public static String VIDEO_PLAYBACK_RESOLUTION_VALUE = "128";
    public static int VIDEO_QUALITY = 128;

    public static boolean SHOW_FACE_RECT = false;
    public static int SELECTMENU_TYPE = 0;
    public static String NOW_SELECT_POLICY = "0";
    public static int DISPLAY_FILETYPE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDEO = 3;
    public static final int TYPE_DOCUMENT = 4;
    public static final String BROWSE_IN_ORIGINAL_QUALITY = "origin";
    public static final String BROWSE_IN_THUMBNAIL_QULAITY = "thumbnail";
    public static final int VIDEO_QUALITY_RULE_LOW = 0;
    public final static int VIDEO_QUALITY_RULE_HIGH = 1;
    public final static int VIDEO_QUALITY_RULE_ORIGINAL = 2;
    public final static int VIDEO_QUALITY_RULE_REALTIME_TRANSCODING = 3;
    public final static int VIEW_PHOTO_RULE_LOW = 0;
    public final static int VIEW_PHOTO_RULE_HIGH = 1;
    /**
     * Mutable runtime copy, which starts from the constant VIEW_PHOTO_RULE_LOW (0).
     */
    public static int VIEW_PHOTO_RULE = VIEW_PHOTO_RULE_LOW;
    public static int DOWNLOAD_WRITE_RULE = 0;
    public static int MOVE_WRITE_RULE = 0;
    public static int UPLOAD_WRITE_RULE = 1;
    /**
     * Starts as VIDEO_QUALITY_RULE_ORIGINAL (2). Like the other *_RULE fields, this class never
     * writes it afterwards.
     */
    public static int VIDEO_QUALITY_RULE = VIDEO_QUALITY_RULE_ORIGINAL;
    public final static String PREFERENCE_AUTO_UPLOAD_USING_QFILE = "auto_upload_using_qfile";
    public final static String PREFERENCES_DEFAULT_UPLOAD_FOLDER = "default_upload_folder";
    public final static String PREFERENCES_DOWNLOAD_RULE = "download_rule";
    public final static String PREFERENCES_UPLOAD_RULE = "upload_rule";
    public final static String PREFERENCES_VIEW_PHOTO_RULE = "view_photo_rule";
    //==============================================================================
    public static final String PREFERENCES_CAMERA_INSTANT_UPLOAD_PATH = "camera_instant_upload_path";
    //==============================================================================
    public final static String PREFERENCES_ACTION_SEND_TARGET_NAS_ID = "action_send_target_nas";
    public final static String PREFERENCES_ACTION_SEND_TARGET_UPLOAD_PATH = "action_send_target_path";

    /**
     * "seq" is the same string as PREFERENCES_SLIDESHOW_ORDER_DEFAULT_VALUE, so a slideshow with
     * no stored order plays in sequence.
     */
    public final static String LIST_ORDER_SEQUENTIAL = "seq";
    public final static String LIST_ORDER_RANDOM = "ren";

    // File item bundle keys
    public final static String FILE_BUNDLE = "item_file_bundle";
    public final static String FILE_NAME = "item_file_name";
    public final static String FILE_SIZE = "item_file_size";
    public final static String FILE_MD = "item_file_last_date";
    public final static String FILE_TYPE = "item_file_type";

    public static final String PREFERENCES_TAKE_VIDEO_QUALITY = "PREFERENCE_CAMERA2LIB_VIDEO_RECORD_QUALITY";
    public final static String PREFERENCES_TAKE_VIDEO_QUALITY_VALUE = "0";
    @Deprecated
    public final static String PREFERENCES_CONTINUOUS_RECORD  	= "PREFERENCE_CAMERA2LIB_CAMERA_CONTINUOUS_RECORDING";
    @Deprecated
    public final static boolean PREFERENCES_CONTINUOUS_RECORD_DEFAULT_VALUE  	= true;
    public final static String PREFERENCES_CACHE_FOLDER_PATH = "cache_folder_path";
    public final static String PREFERENCES_DOWNLOAD_FOLDER_PATH = "download_folder_path";

    static {
        // Runs once, when the class is first initialised. Reading a compile-time constant such as
        // TAG or DEBUG does not trigger it, because javac inlines those values at the place they
        // are used.
        DebugLog.log("com.zendavel.qphoto.common.SystemConfig has been initialized!!!");
    }

    // Logs when the class is unloaded
    private static final Object FINAL = new Object() {
        // This object is reachable only through the static field FINAL. It can therefore be
        // collected, and finalize can log, only after the class itself is unloaded, and the VM
        // does not guarantee that finalize runs at all.
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            DebugLog.log("com.zendavel.qphoto.common.SystemConfig has been finalized!!!");
        }
    };

    /**
     * The context is not used. The result is the external storage root plus
     * "/Qphoto/localfolder/", ending in a slash.
     */
    @Deprecated
    public static String getDefaultDownloadPath(Context context)
    {
        return  Environment.getExternalStorageDirectory() .getAbsolutePath() + "/Qphoto/localfolder/";
    }

    @Deprecated
    public static String getDownloadPath(Context context) {
        // This is the fallback when no folder has been stored, and it is the same path
        // getDefaultDownloadPath builds.
        String path =  Environment.getExternalStorageDirectory() .getAbsolutePath() + "/Qphoto/localfolder/";
        String result;
        result = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME,Context.MODE_PRIVATE).getString(PREFERENCES_DOWNLOAD_FOLDER_PATH, path);
        // Normalises a stored path to end in "/". For example, "/sdcard/pics" becomes
        // "/sdcard/pics/" and is written back, so later calls find it already fixed. An empty
        // stored string is returned unchanged.
        if(result != null && !result.equals("") && !result.endsWith("/"))
        {
            result = result + "/";
            SharedPreferences preferences = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
            // commit writes to disk on the calling thread before it returns, so the corrected path
            // is saved before it is handed back.
            preferences.edit().putString(PREFERENCES_DOWNLOAD_FOLDER_PATH, result).commit();
        }
        return result;
    }

    /**
     * Uses the external cache folder first, and the internal cache folder when that is null or
     * does not exist. If a relative cache_folder_path is stored, it is nested under the chosen
     * folder, for example external cache + "thumbs" gives .../cache/thumbs.
     */
    public static File getAvailableCacheDirectory(Context context) {
        File result = context.getExternalCacheDir();

        if(result == null || !result.exists())
            result = context.getCacheDir();

        String path = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PREFERENCES_CACHE_FOLDER_PATH, "");
        if(path.length() > 0)
        {
            result = new File(result, path);
            // If the subfolder cannot be created, the result falls back to the internal cache
            // root, even when the external cache was chosen above. The stored subpath is then not
            // used.
            if(!result.exists()) {
                if (!result.mkdirs())
                    result = context.getCacheDir();
            }
        }
        return result;
    }

    /**
     * Returns true only when all four conditions hold: a network is available, the connection type
     * code is not 2, the wifi_only preference is on (false when unset), and filterSize is 1. The
     * && chain stops at the first false check, so the later calls are skipped once one fails.
     */
    public static boolean isWiFiOnlyState(Context context, int filterSize)
    {
        if((QCL_NetworkCheck.networkIsAvailable(context)) && (QCL_NetworkCheck.getConnectiveType() != 2) && ( context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(PREFERENCES_WIFI_ONLY, PREFERENCES_WIFI_ONLY_DEFAULT_VALUE) ) && (filterSize == 1))
            return true;
        else
            return false;
    }

    /**
     * Opens a ServerLocalSettingDatabase for each call and closes it after reading the instant
     * upload path for nasID. The result is true only for a path that is neither null nor empty.
     */
    public static boolean hasInstantUploadPath(Context context, String nasID)
    {
        ServerLocalSettingDatabase dbServerLocalSetting = new ServerLocalSettingDatabase(context);
        String path = dbServerLocalSetting.getInstantUploadPath(nasID);
        dbServerLocalSetting.close();
        if(path != null && !path.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Passes both version numbers unchanged to the NAS info helper of the QPhotoManager singleton
     * and returns its answer.
     */
    public static boolean canPhotoUpload(int qnapwebclientVersion, int qnapwebserverVersion)
    {
        return QPhotoManager.getInstance().getNasInfoHelper().canPhotoUpload(qnapwebclientVersion, qnapwebserverVersion);
    }

    public static long getSlideShowDurationBySetting(Context context)
    {
        // Parses the stored timer string, or "5000" when none is stored, as a long. A stored value
        // that is not numeric makes Long.parseLong throw NumberFormatException.
        return  Long.parseLong(SystemConfig.getQphotoPreference(context).getString(PREFERENCES_SLIDESHOW_TIMER, PREFERENCES_SLIDESHOW_TIMER_DEFAULT_VALUE));
    }

    /**
     * This opens the same preferences file as the
     * getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) calls elsewhere in this class.
     */
    public static SharedPreferences getQphotoPreference(Context context)
    {
        return context.getSharedPreferences(SystemConfig.PREFERENCES_NAME,Context.MODE_PRIVATE);
    }

    public static boolean alwaysShow360Icon(Context context){
        // Returns true when the key has never been stored, because
        // PREFERENCES_ALWAYS_ENABLE_360_ICON_DEFAULT_VALUE is true.
        return getQphotoPreference(context).getBoolean(PREFERENCES_ALWAYS_ENABLE_360_ICON, PREFERENCES_ALWAYS_ENABLE_360_ICON_DEFAULT_VALUE);
    }

    /**
     * Reloads the stored playback resolution, "128" when unset, into both static fields and
     * returns the parsed int. A non-numeric stored value makes Integer.parseInt throw after
     * VIDEO_PLAYBACK_RESOLUTION_VALUE has already changed, and VIDEO_QUALITY keeps its old value.
     */
    public static int updateVideoQualitySetting(Context context){
        VIDEO_PLAYBACK_RESOLUTION_VALUE = SystemConfig.getQphotoPreference(context).getString(SystemConfig.PREFERENCES_VIDEO_PLAYBACK_RESOLUTION, SystemConfig.PREFERENCES_VIDEO_PLAYBACK_RESOLUTION_DEFAULT_VALUE);
        VIDEO_QUALITY = Integer.parseInt(VIDEO_PLAYBACK_RESOLUTION_VALUE);
        return VIDEO_QUALITY;
    }

    /**
     * Annotation type used only to hold int constants. The base codes 0 to 4 use only the low
     * three bits, and ORIGIN (64) and ASK (128) use other bits, so none of them overlaps
     * RealTimeMask (32). These codes are numbered differently from VIDEO_PLAYBACK_RESOLUTION_*:
     * 240p is 0 here but 1 there.
     */
    public @interface VideoQuality {
        int V240P = 0;
        int V360P = 1;
        int V480P = 2;
        int V720P = 3;
        int V1080P = 4;

        int ORIGIN = 64;
        int ASK = 128;

        /**
         * OR-ing the mask keeps the base code recoverable. RT_240p = 32 | 0 = 32 and RT_1080p = 32
         * | 4 = 36, and code & ~RealTimeMask gives back the base value.
         */
        int RT_240p = RealTimeMask | VideoQuality.V240P;
        int RT_360p = RealTimeMask | VideoQuality.V360P;
        int RT_480p = RealTimeMask | VideoQuality.V480P;
        int RT_720p = RealTimeMask | VideoQuality.V720P;
        int RT_1080p = RealTimeMask | VideoQuality.V1080P;
    }
}
