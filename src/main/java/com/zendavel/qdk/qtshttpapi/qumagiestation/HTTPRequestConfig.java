/*
 * Holds URL templates for the app's HTTP API, along with getQuMagieUrl, which picks one of two
 * base paths based on the installed app version. Each base begins with "://" and has host and port
 * placeholders, so the caller adds a scheme and passes host, port and then the command's own
 * arguments to String.format, in that order. The other constants are sort-direction and policy
 * codes used as query values.
 */
package com.zendavel.qdk.qtshttpapi.qumagiestation;

import android.text.TextUtils;

import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

/**
 * The {@link HTTPRequestConfig} interface is for command configure file.
 */
public interface HTTPRequestConfig
{
    /**
     * Neither base includes a scheme; the first two %s are host and port.
     */
    String QUMAGIE_BASE = "://%s:%s/apps/qumagie/api/";
    String QUMAGIE_BASE_2_0 = "://%s:%s/qumagie/api/";
    // Versions below 2.0.0 use the "/apps" base path; unknown or newer versions use the 2.0 base
    static String getQuMagieUrl(String currentFirmwareVersion, String url){
        StringBuilder stringBuilder = new StringBuilder();
        if(!TextUtils.isEmpty(currentFirmwareVersion) && !QCL_FirmwareParserUtil.validQpkgVersion("2.0.0", currentFirmwareVersion)) {
            stringBuilder.append(QUMAGIE_BASE).append(url);
        }else{
            stringBuilder.append(QUMAGIE_BASE_2_0).append(url);
        }
        return stringBuilder.toString();
    }
    /**
     * The login templates take the user name, then the password or qtoken, in the order of their
     * placeholders.
     */
    String QUMAGIE_COMMAND_AUTHENTUACTION_LOGIN = "user.php?a=login&u=%s&p=%s&json=0";
    String QUMAGIE_COMMAND_AUTHENTICATION_LOGIN_QTOKEN = "user.php?a=login&u=%s&qtoken=%s&remme=1&json=0";
    /**
     * These start with %s, so the caller supplies the prefix, and the fixed p, v or a follows it
     * directly.
     */
    String QUMAGIE_COMMAND_IMAGE_LOADER_PHOTO_FILEID = "%sp&f=%s&s=%s&t=%s&n=%s&mt=%s";
    String QUMAGIE_COMMAND_IMAGE_LOADER_VIDEO_FILEID = "%sv&f=%s&s=%s&t=%s&n=%s&mt=%s";
    /**
     * s and t use %d, so they need integer arguments, and String.format throws
     * IllegalFormatConversionException if given a String.
     */
    String QUMAGIE_COMMAND_IMAGE_LOADER_ALBUM_FILEID = "%sa&f=%s&s=%d&t=%d&n=%s&mt=%s";
    String QUMAGIE_COMMAND_FW4_UPLOAD_FILE = "upload.php?ver=3.0&sid=%s&h=%s";
    String QUMAGIE_COMMAND_AUTHENTICATION_INFO = "/user.php?sid=%s";
    String QUMAGIE_COMMAND_GET_SID_BY_QTS_SID = "user.php?a=login&ssid=%s&json=0";
    String QUMAGIE_COMMAND_FW4_DOWNLOAD_FILE = "photo.php?a=download&sid=%s&f=%s&from=gphone&h=%s";
    String QUMAGIE_COMMAND_DISPLAY_THUMBNAIL = "thumb.php?t=%s&s=%s&m=display&f=%s&sid=%s";
    String QUMAGIE_COMMAND_DISPLAY_ORIGIN_PHOTO = "photo.php?a=download&f=%s&sid=%s";
    /**
     * json is also %d here and must be an integer, whereas the access-list templates below take it
     * as %s.
     */
    String QUMAGIE_COMMAND_FW4_VERIFY_SID = "utility.php?a=lastUpdate&sid=%s&json=%d";
    String COMMAND_GET_DOMAIN_IP_LIST_FW4 = "utility.php?a=getAccessList&sid=%s&from=gphone&json=%s";
    String COMMAND_GET_DOMAIN_IP_LIST_ALBUMID_FW4 = "utility.php?a=getAccessList&sid=%s&from=gphone&json=%s&f=%s";
    /**
     * The list templates differ in their filter parameters, so the arguments must follow each
     * template's own placeholder order.
     */
    String QUMAGIE_COMMAND_GET_FOLDER_FILE_LIST = "list.php?t=%s&dir=%s&s=%s&sd=%s&p=%s&c=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_MEDIA_LIST = "list.php?t=%s&h=%s&s=%s&sd=%s&p=%s&c=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_ALBUM_MEDIA_LIST = "list.php?t=%s&h=%s&a=%s&s=%s&sd=%s&p=%s&c=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_SEARCH_MEDIA_LIST = "list.php?t=%s&h=%s&omniterm=%s&s=%s&sd=%s&p=%s&c=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_ROOT_FOLDER_LIST = "list.php?t=%s&s=%s&sd=%s&p=%s&c=%s&sid=%s";
    /**
     * The v1 counts use a path-style endpoint rather than list.php with a t parameter.
     */
    String QUMAGIE_COMMAND_GET_MEDIA_COUNT = "v1/list/mediaCount?h=%s&s=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_SEARCH_MEDIA_COUNT = "v1/list/mediaCount?h=%s&omniterm=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_ALBUM_MEDIA_COUNT = "v1/list/mediaCount?h=%s&s=%s&a=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_ALBUM_COUNT = "list.php?t=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_MEDIA_TIMELINE_COUNT = "list.php?t=%s&h=%s&s=%s&sd=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_MEDIA_TIMELINE_COUNT_V1 = "v1/list/timeline?h=%s&sd=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_ALBUM_MEDIA_TIMELINE_COUNT = "list.php?t=%s&h=%s&a=%s&s=%s&sd=%s&sid=%s";
    String QUMAGIE_COMMAND_GET_ALBUM_MEDIA_TIMELINE_COUNT_V1 = "v1/list/timeline?h=%s&a=%s&sd=%s&sid=%s";

    /**
     * Sort-direction values.
     */
    String QUMAGIE_ASC = "ASC";
    String QUMAGIE_DESC = "DESC";

    /**
     * Policy codes are strings so they can fill %s placeholders directly.
     */
    String QUMAGIE_POLICY_PRIVATE = "1";
    String QUMAGIE_POLICY_QSYNC = "2";
    String QUMAGIE_POLICY_NORMAL = "0";


    /**
     * The size is picked by s=2 or s=1; the default variants leave s out.
     */
    String QUMAGIE_COMMAND_FW4_GET_SMALL_THUMBNAIL_FILE = "thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_GET_LARGE_THUMBNAIL_FILE = "thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_GET_DEFAULT_THUMBNAIL_FILE = "thumb.php?m=display&f=%s&sid=%s&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_GET_SMALL_THUMBNAIL_VIDEO = "thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_GET_LARGE_THUMBNAIL_VIDEO = "thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_GET_DEFAULT_THUMBNAIL_VIDEO = "thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_DOWNLOAD_VIDEO = "video.php?a=download&sid=%s&f=%s&from=gphone&h=%s";
    String QUMAGIE_COMMAND_FW4_UPLOAD_FILE_ALBUM = "upload.php?ver=3.0&album=%s&sid=%s&from=gphone&h=%s";
}
