/*
 * Holds only constants: URL format templates for the device's HTTP endpoints and the key names
 * read from their replies. Like the templates in BaseSystemHelper, each URL template starts at
 * "://", so the caller supplies the scheme, fills host and port first with String.format, and then
 * fills the template's own placeholders left to right. The RETURNKEY constants are plain lookup
 * names, with no methods or state tied to them. Several key constants share the same string, so
 * the key alone does not show which reply it belongs to.
 */
package com.zendavel.qdk.qtshttp.system;

public class HTTPRequestConfig {

    /**
     * Ends at the server root, unlike SYSTEM_BASE, so templates built on it address paths outside
     * cgi-bin.
     */
    public static final String SYSTEM                                            = "://%s:%s/";
    /**
     * Has no trailing slash because COMMAND_NETMGR_API_BASE begins with "/"; joining them gives
     * "://%s:%s/netmgr/api.fcgi/".
     */
    public static final String COMMAND_NETMGR_BASE                               = "://%s:%s";
    public static final String COMMAND_NETMGR_API_BASE                           = "/netmgr/api.fcgi/";
    public static final String COMMAND_NETMGR_NET_LIST_v2                        = COMMAND_NETMGR_API_BASE + "api/net/list/v2?sid=%s";
    public static final String SYSTEM_BASE                                       = "://%s:%s/cgi-bin/";

    public static final String COMMAND_SYSTEM_VERIFY_SID                         = SYSTEM_BASE + "authLogin.cgi?sid=%s";

    /**
     * Refers to the same string as COMMAND_SYSTEM_VERIFY_SID, so both constants build an identical
     * URL.
     */
    public static final String COMMAND_SYSTEM_GET_SYSTEM_INFO_SID                = COMMAND_SYSTEM_VERIFY_SID;

    /**
     * After host and port, the two placeholders are session and func, in that order.
     */
    public static final String COMMAND_CANCEL_SECURITY_LOGIN                     = SYSTEM_BASE + "authLogin.cgi?session=%s&func=%s&op=3";
    public static final String COMMAND_GET_QR_CODE_LOGIN_STATUS                  = SYSTEM_BASE + "authLogin.cgi?session=%s&func=qr_code&op=4";
    /**
     * Placeholders after host and port are user, then pwd; the password-less variant below drops
     * the pwd slot, so its argument list is one shorter.
     */
    public static final String COMMAND_START_QR_CODE_LOGIN                       = SYSTEM_BASE + "authLogin.cgi?user=%s&pwd=%s&func=qr_code&op=2";
    public static final String COMMAND_START_QR_CODE_PASSWORD_LESS_LOGIN         = SYSTEM_BASE + "authLogin.cgi?user=%s&func=qr_code&op=2";
    public static final String COMMAND_GET_PASSWORDLESS_INFO                     = SYSTEM_BASE + "authLogin.cgi?user=%s&func=passwordless&op=8";
    /**
     * Takes only user after host and port.
     */
    public static final String COMMAND_SEND_PASSWORD_LESS_EMAIL                  = SYSTEM_BASE + "authLogin.cgi?send_mail=1&user=%s&serviceKey=1";
    public static final String COMMAND_GET_APPROVE_LOGIN_STATUS                  = SYSTEM_BASE + "authLogin.cgi?session=%s&func=approve&op=4";
    public static final String COMMAND_START_APPROVE_LOGIN                       = SYSTEM_BASE + "authLogin.cgi?user=%s&pwd=%s&func=approve&op=1";
    public static final String COMMAND_START_APPROVE_PASSWORD_LESS_LOGIN         = SYSTEM_BASE + "authLogin.cgi?user=%s&func=approve&op=1";

    /**
     * After host and port, the placeholders are session, then verify_code.
     */
    public static final String COMMAND_LOGIN_WITH_VERIFY_CODE                    = SYSTEM_BASE + "authLogin.cgi?session=%s&verify_code=%s&func=verification_code&op=7";
    public static final String COMMAND_START_VERIFY_CODE_LOGIN                   = SYSTEM_BASE + "authLogin.cgi?user=%s&pwd=%s&func=verification_code&op=1";

    /**
     * The QTOKEN variant below keeps the same slot order but has qtoken in place of pwd.
     */
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION        = SYSTEM_BASE + "authLogin.cgi?user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1";
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_USE_QTOKEN        = SYSTEM_BASE + "authLogin.cgi?user=%s&qtoken=%s&serviceKey=1&service=1&force_to_check_2sv=1";
    /**
     * Order after host and port is security_code, user, then remme as %d; unlike the template two
     * lines below it has no pwd slot, so its argument lists differ.
     */
    public static final String COMMAND_PASSWORD_LESS_VERIFICATION_AUTHENTICATION_SECURITY_CODE = SYSTEM_BASE + "authLogin.cgi?security_code=%s&user=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
    /**
     * A suffix for templates that lack remme; String.format(COMMAND_PARAM_REMME, 1) gives
     * "&remme=1".
     */
    public static final String COMMAND_PARAM_REMME                               = "&remme=%d";
    /**
     * Placeholders after host and port are security_code, user, pwd and remme (%d); the
     * SECURITY_ANSWER template has the same order, with security_answer first.
     */
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_CODE = SYSTEM_BASE + "authLogin.cgi?security_code=%s&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_ANSWER = SYSTEM_BASE + "authLogin.cgi?security_answer=%s&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
    /**
     * After host and port, the placeholders are user, pwd and q_lang.
     */
    public static final String COMMAND_GET_SECURITY_QUESTION                     = SYSTEM_BASE + "authLogin.cgi?get_question=1&user=%s&pwd=%s&q_lang=%s&serviceKey=1&service=1&force_to_check_2sv=1";

    /**
     * After host and port, the placeholders are user and pwd.
     */
    public static final String COMMAND_SEND_EMERGENCY_CODE_BY_MAIL              = SYSTEM_BASE + "authLogin.cgi?send_mail=1&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1";

    /**
     * After host and port, the placeholders are location, qname, vol_id and sid; the next template
     * is the same without vol_id, so it takes one argument fewer.
     */
    public static final String COMMAND_SYSTEM_INSTALL_QPKG_WITH_VOLUME           = SYSTEM_BASE + "application/appRequest.cgi?subfunc=qpkg&apply=8&location=%s&qname=%s&vol_id=%s&isZip=1&sid=%s";
    public static final String COMMAND_SYSTEM_INSTALL_QPKG                       = SYSTEM_BASE + "application/appRequest.cgi?subfunc=qpkg&apply=8&location=%s&qname=%s&isZip=1&sid=%s";
    /**
     * Carries only sid in the URL; any other parameters must go in the request body.
     */
    public static final String COMMAND_SYSTEM_GET_QPKG_STATUS_POST               = SYSTEM_BASE + "application/appRequest.cgi?sid=%s";
    public static final String COMMAND_SYSTEM_GET_QPKG_STATUS                    = SYSTEM_BASE + "application/appRequest.cgi?subfunc=qpkg&apply=10&sid=%s";
    /**
     * After host and port, item_name comes before sid.
     */
    public static final String COMMAND_SYSTEM_GET_QPKG_STATUS_BY_NAME            = SYSTEM_BASE + "application/appRequest.cgi?subfunc=qpkg&item_name=%s&sid=%s";
    /**
     * Volume parameters are fixed in the string; only sid is filled in.
     */
    public static final String COMMAND_SYSTEM_GET_VOLUME_INFO                    = SYSTEM_BASE + "disk/disk_manage.cgi?store=localVolumeInfo&func=extra_get&Volume_Info=1&qpkg_list=2&volumeID=0&sid=%s";

    /**
     * After host and port, the placeholders are qname, then sid.
     */
    public static final String COMMAND_SYSTEM_ENABLE_QPKG                        = SYSTEM_BASE + "application/appRequest.cgi?subfunc=qpkg&apply=3&qname=%s&sid=%s";
    public static final String COMMAND_SYSTEM_GET_QPKG_RSS                       = SYSTEM_BASE + "application/appRequest.cgi?action=getRemoteRSS&apply=9&lang=eng&subfunc=qpkg&sid=%s";
    /**
     * Built on SYSTEM rather than SYSTEM_BASE, so the path resolves at the server root, not under
     * cgi-bin.
     */
    public static final String COMMAND_SYSTEM_GET_QPKG_INSTALL_INFO              = SYSTEM + "RSS/rssdoc/qpkgcenter_eng.xml?sid=%s";
    /**
     * After host and port, update_check_time comes before sid.
     */
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATING                  = SYSTEM_BASE + "sys/sysRequest.cgi?subfunc=firm_update&dnsresolve=1&liveupdate=1&beta=1&update_check_time=%s&sid=%s";

    /**
     * After host and port, the getstatus value comes before sid.
     */
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATE_STATUS             = SYSTEM_BASE + "sys/sysRequest.cgi?subfunc=firm_update&apply=1&getstatus=%s&sid=%s";
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATE_DOREBOOT           = SYSTEM_BASE + "sys/sysRequest.cgi?subfunc=firm_update&dnsresolve=1&sid=%s";

    /**
     * Key names read from firmware-update replies; UPDATA_STATUS shares "updateStatus" with
     * SYSTEM_GET_QPKG_STATUS_RETURNKEY_UPDATE_STATUS.
     */
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_DOREBOOT        = "doReboot";
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_DOREBOOT_FLAGS  = "do_reboot_flags";
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_UPDATA_STATUS   = "updateStatus";
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_DOWNLOAD_PERCENT= "downloadPercent";

    /**
     * Key names read from package-status replies; DOWNLOAD_PERCENT here has the same string as the
     * firmware-update key above.
     */
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_DISPLAY_NAME        = "displayName";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_VERSION             = "version";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_ENABLE              = "enable";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_NAME                = "name";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_PLATFORM            = "platform";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_STATUS              = "status";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALL_PATH        = "installPath";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_UPDATE_STATUS       = "updateStatus";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_PROCESS_QPKG        = "processQPKG";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALLED           = "installed";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_DOWNLOAD_STATUS     = "downloadStatus";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_DOWNLOAD_PERCENT    = "downloadPercent";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_UPDATE_QPKG         = "updateQPKG";

    /**
     * Key names read from authLogin.cgi replies; INSTALLED shares "installed" with
     * SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALLED.
     */
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_URL            = "url";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ALLOWED        = "allowed";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ENABLED        = "enabled";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_QKEY           = "qKey";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SSLENABLED     = "sslEnabled";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SERVICE        = "service";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_PORT           = "port";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_PORTENABLED    = "portEnabled";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SSLPORT        = "sslPort";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ID             = "id";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ICONSHOWUP     = "iconShowUp";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SUPPORTED      = "supported";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_REMOVED        = "removed";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_INSTALLED      = "installed";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_UPGRADED       = "upgraded";

    /**
     * Key strings often differ from the constant names. Example: SERVER_NAME looks up "hostname"
     * and SYSTEM_PORT looks up "webAccessPort".
     */
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SERVER_NAME                 = "hostname";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_FILE_STATION_ENABLED      = "WFM2";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_PHOTO_STATION_ENABLED     = "QPhotosEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_VIDEO_STATION_ENABLED     = "QVideosEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_MUSIC_STATION_ENABLED     = "QMusicsEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_WEB_SERVICE_ENABLED       = "QWebEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_WEB_PORT                     = "QWebPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SYSTEM_PORT                  = "webAccessPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SECURE_SYSTEM_PORT           = "wfmSSLPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SECURE_WEB_PORT              = "QWebSSLPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SECURE_WEB_SERVICE_ENABLED= "QWebSSLEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_DOWNLOAD_STATION_ENABLED  = "QDownloadEnabled";
    /**
     * FIRMWARE_NAME and FIRMWARE_VERSION share "name" and "version" with the package-status and
     * install keys, so the key string alone does not identify the reply.
     */
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_NAME                = "name";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_VERSION             = "version";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_BUILD               = "build";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_PATCH               = "patch";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_BUILD_TIME          = "buildTime";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_BOOTING                   = "is_booting";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SUPPORT_DOWNLOAD_STATION_V2= "DSV2Supported";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SUPPORT_DOWNLOAD_STATION_V3= "DSV3Supported";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SMB_FRAMEWORK              = "SMBFW";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_PLATFORM                     = "platform";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_DISPLAY_MODEL_NAME           = "displayModelName";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_MODEL_NAME                   = "modelName";

    /**
     * Key names read when installing a package; DISPLAY_NAME looks up "name", not "displayName".
     */
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_VOLUME_SELECT="volumeSelect";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_LOCATION="location";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_DISPLAY_NAME="name";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_INTERNAL_NAME="internalName";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_VERSION="version";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_PLATFORMID="platformID";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_DESCRIPTION="description";

    /**
     * The key looked up in the reply to COMMAND_SYSTEM_GET_FIRM_UPDATING.
     */
    public static final String GET_FIRM_UPDATING_RETURN_KEY = "liveUpdateStatus";

    /**
     * Key name for an auth flag in app request replies.
     */
    public static final String APP_REQUEST_RETURNKEY_AUTH_PASSED = "authPassed";

    /**
     * Key names read from volume info replies, the kind COMMAND_SYSTEM_GET_VOLUME_INFO requests.
     */
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_NO = "vol_no";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_LABEL = "vol_label";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_STATUS = "vol_status";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_TYPE= "volume_type";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_POOL_ID="poolID";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_STATIC_VOLUME="static_volume";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_ROW="row";
}
