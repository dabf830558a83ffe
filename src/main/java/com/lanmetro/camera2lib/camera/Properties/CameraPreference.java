package com.lanmetro.camera2lib.camera.Properties;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.lanmetro.camera2lib.R;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Camera settings. The camera's own values live in the "CAMERA2_LIB_CONFIG" preferences, which
 * the camera settings screen edits; the app's switches that the camera reads live in
 * "qphoto_preferences".
 */
public class CameraPreference {
    private static final String PREFERENCES_NAME = "CAMERA2_LIB_CONFIG";
    private static final String APP_PREFERENCES_NAME = "qphoto_preferences";

    private static final String KEY_FACING = "CAMERA_FACING";
    private static final String KEY_CAPTURE_GROUP = "CAMERA_CAPTURE_GROUP";
    private static final String KEY_TUTK_WARNING = "CAMERA_TUTK_CONNECTION_WARNING";
    private static final String KEY_PHOTO_AUTO_BURST = "PHOTO_PREF_AUTO_BURST";
    private static final String KEY_TIMELAPSE_AUTO = "TIMELAPSE_PREF_AUTO";

    /**
     * Photo Station app version from which the NAS builds burst and timelapse albums.
     */
    private static final String BURST_AND_TIMELAPSE_APP_VERSION = "5.7.0";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppPreference(Context context) {
        return context.getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void updateInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Starts a capture group: each shot, burst, video or timelapse gets a number of its own, which
     * the uploads of its files share.
     */
    public static synchronized int getNewCaptureGroup(Context context) {
        int group = getCaptureGroup(context) + 1;
        getPreferences(context).edit().putInt(KEY_CAPTURE_GROUP, group).commit();
        return group;
    }

    public static int getCaptureGroup(Context context) {
        return getPreferences(context).getInt(KEY_CAPTURE_GROUP, 0);
    }

    public static boolean isSupportBurstAndTimelapse(String appVersion) {
        return QCL_FirmwareParserUtil.validNASFWversion(BURST_AND_TIMELAPSE_APP_VERSION, appVersion);
    }

    /**
     * The properties a mode opens with: the facing last chosen (back at first) and the flash
     * off. The flash choices are photo off/on/auto and video or timelapse off/torch; the front
     * camera has none.
     */
    public static CameraProperties getDefaultPropertiesByMode(Context context, int mode) {
        CameraProperties properties = new CameraProperties(mode);
        properties.facing = getPreferences(context).getInt(KEY_FACING, 1);
        properties.flash = 0;
        if (properties.facing != 0) {
            properties.flashModes = (mode == 0) ? new int[]{0, 1, 2} : new int[]{0, 1};
        }
        return properties;
    }

    /**
     * Focus pattern of the device: "1" for the helper that Samsung cameras need, "0" otherwise.
     */
    public static String getFocusPattern() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? "1" : "0";
    }

    public static boolean showTUTKConnectionWarning(Context context) {
        return getPreferences(context).getBoolean(KEY_TUTK_WARNING, true);
    }

    public static void setTUTKConnectionWarningDisplaySetting(Context context, boolean show) {
        getPreferences(context).edit().putBoolean(KEY_TUTK_WARNING, show).apply();
    }

    public static void resetWarningMessage(Context context) {
        setTUTKConnectionWarningDisplaySetting(context, true);
    }

    /**
     * Auto burst and auto timelapse last only while the camera screen is open.
     */
    public static void doCameraCloseSettingReset(Context context) {
        getPreferences(context).edit().putBoolean(KEY_PHOTO_AUTO_BURST, false).putBoolean(KEY_TIMELAPSE_AUTO, false).apply();
    }

    public static String getPhotoAutoBurstIntervalString(Context context) {
        return getPreferences(context).getString("PHOTO_PREF_BURST_INTERVAL", "1") + " " + context.getString(R.string.qbu_sec);
    }

    public static String getTimeLapseRecordIntervalString(Context context) {
        return getPreferences(context).getString("TIMELAPSE_PREF_FRAME_INTERVAL", "2") + " " + context.getString(R.string.qbu_sec);
    }

    /**
     * Online captures wait in the app's cache until they are uploaded; offline photos and videos
     * are kept in the public DCIM folder, offline timelapse frames in a cache folder of their own.
     */
    public static void checkInstantCacheFolder(Context context) {
        new File(getOnlineFolder(context)).mkdirs();
        new File(getOfflineFolder()).mkdirs();
        new File(getTimelapseOfflineFolder(context)).mkdirs();
    }

    private static String getOnlineFolder(Context context) {
        return new File(context.getExternalCacheDir(), "instant_upload").getPath();
    }

    private static String getOfflineFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    }

    private static String getTimelapseOfflineFolder(Context context) {
        return new File(context.getExternalCacheDir(), "timelapse_offline").getPath();
    }

    public static void fillPhotoProperties(Context context, CameraProperties.PhotoProperties properties) {
        SharedPreferences preferences = getPreferences(context);
        if (properties.outputSizes != null && properties.outputSizes.length > 0) {
            properties.outputSize = Collections.max(Arrays.asList(properties.outputSizes), (a, b) -> Long.signum(area(a) - area(b)));
        }
        properties.outputRootFolder = getOnlineFolder(context);
        properties.offlineOuputRootFolder = getOfflineFolder();
        properties.autoBurstMax = Integer.parseInt(preferences.getString("PHOTO_PREF_BURST_AMOUNT", "10"));
        properties.autoBurstInterval = Integer.parseInt(preferences.getString("PHOTO_PREF_BURST_INTERVAL", "1")) * 1000;
        properties.isAutoBurst = preferences.getBoolean(KEY_PHOTO_AUTO_BURST, false);
    }

    /**
     * Picks the recording size from the chosen resolution, or 240P while the NAS is reached over
     * a relay. Without the microphone permission the audio is off.
     */
    public static void fillVideoProperties(Context context, CameraProperties.VideoProperties properties) {
        properties.settingSizeCode = getPreferences(context).getString("VIDEO_PREF_VIDEO_CAPTURE_SIZE", "5");
        properties.settingDesireSize = properties.isTUTK_LowResolutionMode ? Video.TUTK_SIZE : getSizeByCode(properties.settingSizeCode);
        properties.outputSize = pickOutputSize(properties.outputSizes, properties.settingDesireSize);
        properties.outputRootFolder = getOnlineFolder(context);
        properties.offlineOuputRootFolder = getOfflineFolder();
        properties.recordFrameRate = 30;
        if (properties.outputSize != null) {
            properties.bitrate = properties.outputSize.getWidth() * properties.outputSize.getHeight() * 4;
        }
        properties.hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!properties.hasAudioPermission) {
            properties.audioMode = 1;
        }
    }

    public static void fillTimelapseProperties(Context context, CameraProperties.TimelapseProperties properties) {
        SharedPreferences preferences = getPreferences(context);
        properties.settingSizeCode = preferences.getString("TIMELAPSE_PREF_CAPTURE_SIZE", "5");
        properties.settingDesireSize = getSizeByCode(properties.settingSizeCode);
        properties.outputSize = pickOutputSize(properties.outputSizes, properties.settingDesireSize);
        properties.outputRootFolder = getOnlineFolder(context);
        properties.offlineOuputRootFolder = getTimelapseOfflineFolder(context);
        properties.frameInterval = Integer.parseInt(preferences.getString("TIMELAPSE_PREF_FRAME_INTERVAL", "2")) * 1000;
        properties.autoModeFrameInterval = properties.frameInterval;
        properties.recordTime = Integer.parseInt(preferences.getString("TIMELAPSE_PREF_RECORD_TIME", "1800000"));
        properties.isAutoTimelapse = preferences.getBoolean(KEY_TIMELAPSE_AUTO, false);
        Set<String> speeds = preferences.getStringSet("TIMELAPSE_PREF_VIDEO_SPEED", null);
        List<Integer> sorted = sortSpeeds(speeds != null && !speeds.isEmpty() ? speeds : Collections.singleton("48"));
        properties.minVideoSpeed = sorted.get(0);
        properties.videoSpeed = join(sorted, ",");
    }

    /**
     * Resolution codes of the settings: 1 240P, 2 360P, 3 480P, 4 720P, 5 1080P.
     */
    private static Size getSizeByCode(String code) {
        switch (code) {
            case "1":
                return Video.TUTK_SIZE;
            case "2":
                return new Size(640, 360);
            case "3":
                return new Size(720, 480);
            case "4":
                return new Size(1280, 720);
            default:
                return new Size(1920, 1080);
        }
    }

    /**
     * The desired size when the camera offers it, else the largest offered size that fits in it,
     * else the smallest offered size.
     */
    static Size pickOutputSize(Size[] sizes, Size desire) {
        if (sizes == null || sizes.length == 0) return null;
        Size fit = null;
        Size smallest = sizes[0];
        for (Size size : sizes) {
            if (size.equals(desire)) return size;
            if (size.getWidth() <= desire.getWidth() && size.getHeight() <= desire.getHeight()
                    && (fit == null || area(size) > area(fit))) {
                fit = size;
            }
            if (area(size) < area(smallest)) smallest = size;
        }
        return fit != null ? fit : smallest;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    private static List<Integer> sortSpeeds(Set<String> speeds) {
        List<Integer> sorted = new ArrayList<>();
        for (String speed : speeds) {
            sorted.add(Integer.parseInt(speed));
        }
        Collections.sort(sorted);
        return sorted;
    }

    private static String join(List<Integer> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Integer value : values) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }

    public static class Photo {
        public static void setAutoMode(Context context, boolean isAuto) {
            getPreferences(context).edit().putBoolean(KEY_PHOTO_AUTO_BURST, isAuto).apply();
        }
    }

    public static class Video {
        /**
         * 240P, the size recorded over a relay connection.
         */
        public static final Size TUTK_SIZE = new Size(320, 240);
    }

    /**
     * A timelapse speed is how many times faster the video plays than the scene ran. Each frame
     * interval of time_lapse_interval_value has the speed at the same place of
     * time_lapse_speed_value_set as its natural one, and it may choose that speed or any faster.
     */
    public static class TimeLapse {
        public static void setAutoMode(Context context, boolean isAuto) {
            getPreferences(context).edit().putBoolean(KEY_TIMELAPSE_AUTO, isAuto).apply();
        }

        public static String getPrefVideoSpeedSummary(Set<String> speeds) {
            List<Integer> sorted = sortSpeeds(speeds);
            StringBuilder builder = new StringBuilder();
            for (Integer speed : sorted) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(speed).append('x');
            }
            return builder.toString();
        }

        public static CharSequence[] getPrefVideoSpeedEntries(Context context, String seconds) {
            CharSequence[] values = getPrefVideoSpeedEntryValues(context, seconds);
            CharSequence[] entries = new CharSequence[values.length];
            for (int i = 0; i < values.length; i++) {
                entries[i] = values[i] + "x";
            }
            return entries;
        }

        public static CharSequence[] getPrefVideoSpeedEntryValues(Context context, String seconds) {
            String[] intervals = context.getResources().getStringArray(R.array.time_lapse_interval_value);
            String[] speeds = context.getResources().getStringArray(R.array.time_lapse_speed_value_set);
            int index = Math.max(0, Arrays.asList(intervals).indexOf(seconds));
            return Arrays.copyOfRange(speeds, index, speeds.length);
        }
    }
}
