/*
 * Talks to a cloud account service and a device service: it obtains OAuth tokens, reads the
 * signed-in user's identity and organizations, lists owned, shared and organization devices, and
 * works out how one device can be reached over LAN, WAN, DDNS or the CloudlinkP2P path. Requests
 * go through connector or connectorByPost, which add the headers from generateRequestProperties,
 * retry 5xx replies and return body text that each fetch method parses as JSON. On reply code
 * 1013001 a fetch clears the stored access token, signs in again through signInQid and calls
 * itself again. Results and the last code stay in instance fields that callers read through
 * getters, so two fetches running at once on one instance overwrite each other's state.
 */
package com.zendavel.tutkcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cloudlinkP2P.CloudlinkP2P;

import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationUser;
import com.zendavel.tutkcontroller.exception.CloudHttp4XxException;
import com.zendavel.tutkcontroller.exception.CloudHttp5XxException;
import com.zendavel.tutkcontroller.util.ParserHelper;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.ping.QCL_MobilePingHelper;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_VlinkInfoHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one app identity, loaded from assets by the context constructor. Each fetch
 * method writes its result into fields here, so callers read the getters after the fetch returns
 * and before starting another fetch on the same instance.
 */
public class VlinkController1_1 {

    /**
     * Count of extra attempts after the first when connector or connectorByPost gets a 5xx reply,
     * so one request is sent at most four times, with waits of 1, 2 and 3 seconds between the
     * attempts.
     */
    private static final int MAX_API_RETRY = 3;
    /**
     * Port appended to device-service hosts, and to account hosts when getAccountAuthority finds
     * no stored sign-in site.
     */
    private static final String VLINK_PORT = "443";

    //Account domain
    private static final String ACCOUNT_HOST_ALPHA_SITE = "auth.api.alpha-myqnapcloud.com";
    /**
     * Account-service hosts, picked by getAccountConnectionDomain from the site type and the
     * region. The dev site type has no account host of its own and reuses the device-service dev
     * hosts.
     */
    private static final String ACCOUNT_HOST_PRODUCTION_SITE = "auth.api.myqnapcloud.com";
    private static final String ACCOUNT_HOST_QA_SITE = "qa-auth-nr.api.dev-myqnapcloud.com";
    private static final String ACCOUNT_HOST_ALPHA_SITE_CHINA = "auth.api.alpha.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_PRODUCTION_SITE_CHINA = "auth.api.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_QA_SITE_CHINA = "auth.api.qa-nr.myqnapcloud.cn";
    //Analytic domain
    private static final String ANALYTUCS_ALPHA_SITE = "analytics.api.alpha-myqnapcloud.com";
    private static final String ANALYTUCS_PRODUCTION_SITE = "analytics.api.myqnapcloud.com";
    private static final String ANALYTUCS_ALPHA_SITE_CHINA = "analytics.api.alpha.myqnapcloud.cn";
    private static final String ANALYTUCS_PRODUCTION_SITE_CHINA = "analytics.api.myqnapcloud.cn";
    //vlink domain
    private static final String VLINK_HOST_ALPHA_SITE = "core2.api.alpha-myqnapcloud.com";
    /**
     * Device-service hosts, one per site type and region, picked by getVlinkConnectDomain.
     */
    private static final String VLINK_HOST_PRODUCTION_SITE = "core2.api.myqnapcloud.com";
    private static final String VLINK_HOST_DEV_SITE = "dev-api.dev-myqnapcloud.com";
    private static final String VLINK_HOST_QA_SITE = "qa-api-nr.api.dev-myqnapcloud.com";
    private static final String VLINK_HOST_ALPHA_SITE_CHINA = "core2.api.alpha.myqnapcloud.cn";
    private static final String VLINK_HOST_PRODUCTION_SITE_CHINA = "core2.api.myqnapcloud.cn";
    private static final String VLINK_HOST_DEV_SITE_CHINA = "core2.api.dev.myqnapcloud.cn";
    private static final String VLINK_HOST_QA_SITE_CHINA = "core2.api.qa-nr.myqnapcloud.cn";

    /**
     * Paths on the account host. The tokeninfo, me and organization paths end in '?' but are sent
     * with nothing after it, because the token travels in the Authorization header instead.
     */
    private static final String OAUTH_TOKEN = "/oauth/token";
    private static final String OAUTH_TOKENINFO = "/oauth/tokeninfo?";
    private static final String OAUTH_SIGNOUT = "/oauth/signout";
    private static final String ME_INFO = "/v1.2/me?";
    private static final String ME_ORGANIZATION_INFO = "/v1.2/me/organization?";
    private static final String VLINK_UTILITY_GEO_SEARCH = "/v1.1/utility/geo/search";
    /**
     * The list paths get OFFSET_LIMIT appended directly after the '?', and the v1.2 path also gets
     * an organization filter after that.
     */
    private static final String VLINK_MY_DEVICE_LIST = "/v1.1/device?";
    private static final String VLINK_GET_DEVICE_LIST_V12 = "/v1.2/device?";
    private static final String VLINK_SHARED_DEVICE_LIST = "/v1.1/device/sharedtome?";
    private static final String VLINK_SERVICE_PORTS_PATH = "/v1/devices/services/portMapping/";

    private static final String VLINK_DEVICE_SEARCH = "/v1.1/device/search?";
    /**
     * The %s is filled with the device id exactly as given, with no URL encoding, by
     * getDeviceConnectionInfo.
     */
    private static final String VLINK_DEVICE_CONNECTION_INFO = "/v1.1/device/%s/network?";
    private static final String VLINK_DEVICE_INFO = "/v1.1/device/search/";
    private static final String VLINK_INFO_PATH = "/v1/services/vlink/";

    /**
     * Vlink id stored in a CloudDeviceConnectionInfo when the device's network resources include a
     * cloud_link_p2p entry; an empty vlink id means that path was not offered, which
     * fetchSearchAllInfo uses to decide on the geo lookup and the ping.
     */
    public static final String VLINKID_QNAP_CLOUDLINKP2P = "USE_QNAP_CLOUDLINKP2P";

    /**
     * Site type shared by every instance because it is static: 0 dev, 1 QA, 2 alpha, 3 production.
     * Any other value makes the domain getters return an empty host.
     */
    private static int mCloudServerSiteType = 3;
    /**
     * Maps keyed by mPackageName; the context constructor puts the asset values in them, and
     * generateRequestProperties reads the app id back out by that key.
     */
    private HashMap<String, String> mAppNameMap = new HashMap<String, String>();
    private HashMap<String, String> mAppIdMap = new HashMap<String, String>();
    private HashMap<String, String> mAppKeyMap = new HashMap<String, String>();

    /**
     * Package name from the asset data rather than from the running context; it is the key of the
     * three maps above.
     */
    private String mPackageName = "";
    private Context mContext = null;
    private String mAppVersion = "";
    private String mAppPackageName = "";
    private String mAppName = "";
    private String mAppId = "";
    private String mAppKey = "";
    /**
     * Sent as redirect_uri with the authorization_code grant in signInQid.
     */
    private String mRedUrl = "";

    /**
     * Read by fetchQid: a value of 2 or more (the default is 3) sends it to the me endpoint
     * through fetchQidMeInfo, a lower value to the older tokeninfo endpoint.
     */
    private int mFetchQidInfoVerion = 3;
    /**
     * The identity of the signed-in user: fetchQid's tokeninfo path prefers the first email and
     * falls back to the user id, while fetchQidMeInfo always uses the user id.
     */
    private String mQid = "";
    /**
     * Filled by the identity fetches; getQIDPhone and getQIDEmail return only the first entry, the
     * list getters return all entries joined by QCL_CloudUtil.
     */
    private ArrayList<String> mPhoneList = new ArrayList<String>();
    private ArrayList<String> mEmailList = new ArrayList<String>();
    private String mQIDDisplayName = "";
    private String mQIDUserId = "";
    /**
     * Token used by the most recent call, or the one returned by a successful signInQid; a failed
     * sign-in sets it to an empty string.
     */
    private String mAccessToken = "";

    /**
     * Device id found by the last device search; both search methods reset it to empty before they
     * begin.
     */
    private String mSearchDeviceId = "";
    /**
     * Set by fetchQidMeInfo when the reply has a site; it is not cleared first, so a reply without
     * one keeps the previous value.
     */
    private String mQIDSite = "";
    /**
     * Connection details of the last resolved device; replaced as a whole, never edited in place
     * by this class.
     */
    private CloudDeviceConnectionInfo mCloudDeviceConnectionInfo = null;
    /**
     * Created once in the constructor and cleared and refilled by the fetch methods, so a list
     * taken from a getter earlier changes when a later fetch runs.
     */
    private ArrayList<CloudDeviceInfo> mMyDeviceList = null;
    private ArrayList<CloudDeviceInfo> mSharedToMeDeviceList = null;
    private ArrayList<OrganizationInfo> mOrganizationList = null;
    private ArrayList<CloudDeviceInfo> mOrganizationDeviceList = null;

    /**
     * Last result code: the service's JSON code, or a local one, with 9000001 for a 4xx failure,
     * 9000002 for a 5xx failure, 1013001 when no token is stored and 1000004 for an empty or
     * unparsable result.
     */
    private int mErrorCode = 0;

    /**
     * Used as both the connect and the read timeout when a request is given no other.
     */
    public static final int CONNECT_TIMEOUT = 30 * 1000;//30s
    /**
     * Shorter timeouts; fetchQidMeInfo and fetchQidMeOrganization pass the 10-second one to
     * connector.
     */
    public static final int CONNECT_TIMEOUT_10SECOND = 10 * 1000;
    public static final int CONNECT_TIMEOUT_3SECOND = 3 * 1000;

    /**
     * Query for the device search; the device name is inserted as is, without URL encoding.
     */
    private static final String DEVICE_NAME = "device_name=%s";
    /**
     * device_type values, compared ignoring case, that set isQNELogin in both device searches.
     */
    private static final String DEVICETYPE_QNE = "QNE";
    private static final String DEVICETYPE_QNE_ADRA = "QGD";
    /**
     * Paging query; for example format("0", "200") gives "offset=0&limit=200", the only page the
     * list fetches ask for.
     */
    private static final String OFFSET_LIMIT = "offset=%s&limit=%s";
    /**
     * Begins with '&' because it is always appended after OFFSET_LIMIT; the "all" form is used
     * when no organization id is given.
     */
    private static final String ORGANIZATION_ID = "&organization_id=%s";
    private static final String ORGANIZATION_ID_ALL = "&organization_id=all";
    private static final String REQUEST_PROPERTY_BEARER = "Bearer ";
    private static final String REQUEST_PROPERTY_AUTHORIZATIOIN = "Authorization";

    /**
     * Set to false and then re-derived from the first search result by fetchSearchAllInfo and
     * fetchSearchDeviceId.
     */
    public boolean isQNELogin = false;
    /**
     * The connection currently in flight; connector, connectorByPost and reopenConnection replace
     * it, and cancelRequest reads it from another thread to abort the call.
     */
    private HttpURLConnection mConnection;

    /**
     * Public IP written by getGeoInfo and returned by getClientPublicIp; empty when the lookup
     * fails.
     */
    private String mDeviceIp = "";

    /**
     * Copies the app identity from the asset file into the fields. If loading throws, the error is
     * only logged and the fields keep their empty defaults, so later requests go out without an
     * app id or client secret.
     */
    private void loadDataFromAsset(Context context) {
        try {
            QCL_VlinkInfo vlinkInfo = QCL_VlinkInfoHelper.loadDataFromAsset(context);
            mAppPackageName = vlinkInfo.mAppPackageName;
            mAppName = vlinkInfo.mAppName;
            mRedUrl = vlinkInfo.mRedUrl;
            mAppId = vlinkInfo.mAppId;
            mAppKey = vlinkInfo.mAppKey;
            mFetchQidInfoVerion = vlinkInfo.mFetchQidInfoVerion;
        } catch(Exception ex) {
            DebugLog.log(ex);
        }
    }

    public int getmFetchQidInfoVerion() {
        return mFetchQidInfoVerion;
    }

    /**
     * Works out the region from mContext on every call, so the host can change if the region
     * result changes between calls.
     */
    public String getVlinkConnectDomain() {
        return getVlinkConnectDomain(QCL_RegionUtil.isInChina(mContext));
    }

    /**
     * Maps site type and region to a device-service host; for example type 3 with inChina false
     * gives the production host, and a type outside 0 to 3 gives an empty string.
     */
    public String getVlinkConnectDomain(boolean inChina) {
        String vlinkDomain = "";
        if (mCloudServerSiteType == 2) {//Alpha
            if (inChina)
                vlinkDomain = VLINK_HOST_ALPHA_SITE_CHINA;
            else
                vlinkDomain = VLINK_HOST_ALPHA_SITE;
        } else if (mCloudServerSiteType == 3) {//Production
            if (inChina)
                vlinkDomain = VLINK_HOST_PRODUCTION_SITE_CHINA;
            else
                vlinkDomain = VLINK_HOST_PRODUCTION_SITE;
        } else if (mCloudServerSiteType == 0) {//Dev
            if (inChina)
                vlinkDomain = VLINK_HOST_DEV_SITE_CHINA;
            else
                vlinkDomain = VLINK_HOST_DEV_SITE;
        } else if (mCloudServerSiteType == 1) {
            if (inChina)
                vlinkDomain = VLINK_HOST_QA_SITE_CHINA;
            else
                vlinkDomain = VLINK_HOST_QA_SITE;
        }
        return vlinkDomain;
    }

    /**
     * Returns an account web domain only for the alpha and production site types; dev, QA and any
     * other type get an empty string.
     */
    public String getQIDLoginDomain() {
        String accountDomain = "";
        if (mCloudServerSiteType == 2) {
            if (QCL_RegionUtil.isInChina(mContext)) {
                accountDomain = "alpha-account.zendavel.com.cn";
            } else {
                accountDomain = "alpha-account.zendavel.com";
            }
        }
        else if (mCloudServerSiteType == 3) {
            if (QCL_RegionUtil.isInChina(mContext)) {
                accountDomain = "account.zendavel.com.cn";
            } else {
                accountDomain = "account.zendavel.com";
            }
        }
        return accountDomain;
    }

    /**
     * host:port of the account service: the sign-in site set on this device (QCL_CloudUtil), else
     * the given domain on the service port.
     */
    private String getAccountAuthority(String connectDomain) {
        // Without a context no stored site can be read, so the given domain on port 443 is always
        // used.
        String site = mContext == null ? "" : QCL_CloudUtil.getSigninSiteByQid(mContext, mQid);
        // A stored site is used as it stands, with no port added; with none stored, a connect
        // domain d becomes "d:443".
        return site.isEmpty() ? connectDomain + ":" + VLINK_PORT : site;
    }

    /**
     * Same site-type switch as getVlinkConnectDomain, but for the account service; the region is
     * read from mContext each time.
     */
    public String getAccountConnectionDomain() {
        String accountDomain = "";
        if (mCloudServerSiteType == 2) {//Alpha
            if (QCL_RegionUtil.isInChina(mContext))
                accountDomain = ACCOUNT_HOST_ALPHA_SITE_CHINA;
            else
                accountDomain = ACCOUNT_HOST_ALPHA_SITE;
        } else if (mCloudServerSiteType == 3) {//Production
            if (QCL_RegionUtil.isInChina(mContext))
                accountDomain = ACCOUNT_HOST_PRODUCTION_SITE_CHINA;
            else
                accountDomain = ACCOUNT_HOST_PRODUCTION_SITE;
        } else if (mCloudServerSiteType == 0) {//Dev
            // The dev branch reuses the device-service dev hosts, so account and device calls go
            // to the same host on dev.
            if (QCL_RegionUtil.isInChina(mContext))
                accountDomain = VLINK_HOST_DEV_SITE_CHINA;
            else
                accountDomain = VLINK_HOST_DEV_SITE;
        } else if (mCloudServerSiteType == 1) {
            if (QCL_RegionUtil.isInChina(mContext))
                accountDomain = ACCOUNT_HOST_QA_SITE_CHINA;
            else
                accountDomain = ACCOUNT_HOST_QA_SITE;
        }
        return accountDomain;
    }

    /**
     * Custom header names for cloud requests; generateRequestProperties sets the app version, app
     * id, firmware, digest and model ones.
     */
    private static final String REQUEST_PROPERTY_APP_VER = "X-QNAP-APP-VER";
    private static final String REQUEST_PROPERTY_APP_ID = "X-QNAP-APP-ID";
    private static final String REQUEST_PROPERTY_DEVICE_HARDWARE_ID = "X-QNAP-DIGEST";
    private static final String REQUEST_PROPERTY_CHECKSUM = "X-QNAP-CHECK";
    private static final String REQUEST_PROPERTY_FIRMWARE_VERSION = "X-QNAP-FIRMWARE";
    private static final String REQUEST_PROPERTY_TIMESTAMP = "X-QNAP-TIME";
    private static final String REQUEST_PROPERTY_DEVICE_MODEL = "X-QNAP-MODEL";
    private static final String REQUEST_PROPERTY_DEVICE_NAME = "X-QNAP-DEVICE-HOSTNAME";

    /**
     * Builds a display name from the build fields; for example manufacturer "abc" and model "Phone
     * 5" give "Abc Phone 5", while model "abc x1" with the same manufacturer gives just "Abc X1".
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive, so "ABC" and "abc x1" count as different and the
        // manufacturer is repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves all other
     * characters as they are; null or empty input comes back unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // The flag is cleared only by a letter, so digits and symbols before it are skipped:
            // "4k tv" becomes "4K Tv".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Creates the empty result containers. Without a context no app identity is loaded and the
     * maps stay empty, so generateRequestProperties finds no app id for the empty package key.
     */
    public VlinkController1_1() {
        super();
        DebugLog.setEnable(true);
        mCloudDeviceConnectionInfo = new CloudDeviceConnectionInfo();
        mMyDeviceList = new ArrayList<>();
        mSharedToMeDeviceList = new ArrayList<>();
        mOrganizationList = new ArrayList<>();
        mOrganizationDeviceList = new ArrayList<>();
    }

    /**
     * Full setup: debug flags, the asset identity and the app version, then the maps keyed by the
     * asset package name. With a null context only the maps are filled, all under an empty key
     * with empty values.
     */
    public VlinkController1_1(Context context) {
        this();
        mContext = context;
        if (mContext != null) {
            // The app's debuggable flag is passed to DebugLog, which decides together with the
            // context whether debug logging and toasts are switched on.
            boolean isAppDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            boolean enable = DebugLog.isEnableDebugMode(mContext, isAppDebuggable);
            DebugLog.setEnable(mContext, enable);
            DebugToast.setEnable(enable);
            loadDataFromAsset(mContext);

            // The key for the maps comes from the asset data, so it must match what
            // generateRequestProperties looks up later.
            mPackageName = mAppPackageName;

            PackageManager packageManager = context.getPackageManager();
            try {
                // The version sent in the app-version header is the installed versionName; if the
                // package cannot be found it stays empty and the error is only logged.
                mAppVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.log(e);
            }
        }
        DebugLog.log("App Version: " + mAppVersion);
        DebugLog.log("App Package name: " + mPackageName);
        DebugLog.log("App Name: " + mAppName);
        // Filled even when the context was null, in which case the key and values are all empty
        // strings.
        mAppNameMap.put(mPackageName, mAppName);
        mAppIdMap.put(mPackageName, mAppId);
        mAppKeyMap.put(mPackageName, mAppKey);
    }

    public String getQid() {
        return mQid;
    }

    public String getQIDDisplayName() {
        return mQIDDisplayName;
    }

    public String getQIDUserId() {
        return mQIDUserId;
    }

    /**
     * First stored phone, or an empty string when none was returned.
     */
    public String getQIDPhone() {
        if (mPhoneList != null && mPhoneList.size() > 0)
            return mPhoneList.get(0);
        else
            return "";
    }

    /**
     * All stored phones joined into one string by QCL_CloudUtil, or empty when there are none.
     */
    public String getQIDPhoneList() {
        if (mPhoneList != null && mPhoneList.size() > 0)
            return QCL_CloudUtil.converDataListToString(mPhoneList);
        else
            return "";
    }

    /**
     * First stored email, or an empty string when none was returned.
     */
    public String getQIDEmail() {
        if (mEmailList != null && mEmailList.size() > 0)
            return mEmailList.get(0);
        else
            return "";
    }

    /**
     * All stored emails joined into one string by QCL_CloudUtil, or empty when there are none.
     */
    public String getQIDEmailList() {
        if (mEmailList != null && mEmailList.size() > 0)
            return QCL_CloudUtil.converDataListToString(mEmailList);
        else
            return "";
    }

    public String getQIDSite() {
        return mQIDSite;
    }

    public String getSearchDeviceId() {
        return mSearchDeviceId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mCloudDeviceConnectionInfo;
    }

    public ArrayList<CloudDeviceInfo> getMyDeviceList() {
        return mMyDeviceList;
    }

    public ArrayList<CloudDeviceInfo> getSharedToMeDeviceList() {
        return mSharedToMeDeviceList;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Loads the identity behind access_token into mQid and the contact fields and returns whether
     * a non-empty QID resulted. Which endpoint it uses depends on mFetchQidInfoVerion.
     */
    public boolean fetchQid(String access_token) {
        DebugLog.log("fetchQid() mFetchQidInfoVerion:"+mFetchQidInfoVerion);
        // The me path receives an empty qid, so it never falls back to a stored token and never
        // runs its refresh-and-retry branch.
        if (mFetchQidInfoVerion >= 2) {
            return fetchQidMeInfo("", access_token);
        }

        DebugLog.log("fetchQid() called");
        // The identity is cleared before the request, so any failure, including an empty token,
        // leaves no stale user behind.
        mQid = "";
        if (mPhoneList == null)
            mPhoneList = new ArrayList<String>();
        else
            mPhoneList.clear();
        if (mEmailList == null)
            mEmailList = new ArrayList<String>();
        else
            mEmailList.clear();
        mQIDDisplayName = "";
        mQIDUserId = "";

        try {
            if (access_token != null && access_token.length() > 0) {
                DebugLog.log("access_token: " + maskToken(access_token));

                String connectDomain = getAccountConnectionDomain();

                String httpURL = "https://" + getAccountAuthority(connectDomain) + OAUTH_TOKENINFO;
                DebugLog.log("httpURL = " + httpURL);

                // Uses the 30-second default timeout; the token goes in the Authorization header
                // added by generateRequestProperties.
                String response = connector(httpURL, generateRequestProperties(access_token), true);

                DebugLog.log("response: " + response);
                JSONObject jsob = new JSONObject(response);

                // The user object is required: without it getJSONObject throws, the general catch
                // below logs it and the method returns false.
                JSONObject user = jsob.getJSONObject("user");
                if (user.has("email")) {
                    mEmailList.add(user.getString("email"));
                }
                if (user.has("phone")) {
                    mPhoneList.add(user.getString("phone"));
                }
                if (user.has("display_name"))
                    mQIDDisplayName = user.getString("display_name");
                if (jsob.has("user_id"))
                    mQIDUserId = jsob.getString("user_id");
                // An email is preferred as the QID; the user id is used only when no email came
                // back.
                if (mEmailList != null && mEmailList.size() > 0)
                    mQid = mEmailList.get(0);
                else if (mQIDUserId != null && !mQIDUserId.isEmpty()) {
                    mQid = mQIDUserId;
                }

                if (mQid != null && !mQid.isEmpty())
                    return true;
                else
                    return false;
            } else
                return false;
        } catch (CloudHttp4XxException cloudHttp4XxException) {
            // connector throws CloudHttp4XxException only for a 4xx reply with an empty body and
            // CloudHttp5XxException after its 5xx retries run out; these map to the local codes.
            mErrorCode = 9000001;
            return false;
        } catch (CloudHttp5XxException cloudHttp5XxException) {
            mErrorCode = 9000002;
            return false;
        } catch (Exception ex) {
            DebugLog.log(ex);
            return false;
        }
    }

    // Keeps token values out of the debug log
    private static String maskToken(String token) {
        return TextUtils.isEmpty(token) ? "" : "***";
    }

    /**
     * Builds the headers for every cloud call: app version, app id, OS release, device digest from
     * QCL_AndroidDevice and model name. The map is new on each call, so callers may add entries to
     * it.
     */
    public HashMap<String, String> generateRequestProperties(String access_token) {
        HashMap<String, String> requestProperty = new HashMap<String, String>();
        requestProperty.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
        requestProperty.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
        requestProperty.put(REQUEST_PROPERTY_FIRMWARE_VERSION, Build.VERSION.RELEASE);
        requestProperty.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCL_AndroidDevice.getAndroidId(mContext));
        requestProperty.put(REQUEST_PROPERTY_DEVICE_MODEL, VlinkController1_1.getDeviceModelName());
        // An empty token adds no Authorization header; signInQid and fetchSearchAllInfo rely on
        // this to send anonymous requests.
        if (!TextUtils.isEmpty(access_token)) {
            requestProperty.put(REQUEST_PROPERTY_AUTHORIZATIOIN, REQUEST_PROPERTY_BEARER + access_token);
        }
        return requestProperty;
    }

    /**
     * Loads the organizations of the user into mOrganizationList and returns how many there are,
     * or 0 on any failure. Either qid or access_token must be non-empty.
     */
    public int fetchQidMeOrganization(String qid, String access_token) {
        if (TextUtils.isEmpty(qid) && TextUtils.isEmpty(access_token)) {
            return 0;
        }
        DebugLog.log("fetchQidMeOrganization() called");

        boolean onceUpdateToken = false;
        // With no token given, the stored one for qid is used; only in that case may an expired
        // token be refreshed, which also keeps the retry from looping on a caller's own token.
        if (TextUtils.isEmpty(access_token)) {
            access_token = QCL_CloudUtil.getAccessToken(mContext, qid, "");
            onceUpdateToken = true;
        }

        mAccessToken = access_token;

        try {
            if (access_token != null && access_token.length() > 0) {
                DebugLog.log("access_token: " + maskToken(access_token));
            }

            String connectDomain = getAccountConnectionDomain();

            String httpURL = "https://" + getAccountAuthority(connectDomain) + ME_ORGANIZATION_INFO;
            DebugLog.log("fetchQidMeOrganization httpURL = " + httpURL);

            // The organization call uses the 10-second timeout instead of the 30-second default.
            String response = connector(httpURL, generateRequestProperties(access_token), true, CONNECT_TIMEOUT_10SECOND);

            DebugLog.log("fetchQidMeOrganization response: " + response);
            JSONObject jsob = new JSONObject(response);
            // The code key is required; without it getInt throws and the method returns 0 from the
            // general catch.
            mErrorCode = jsob.getInt("code");
            DebugLog.log("fetchQidMeOrganization response: " + response);
            if (mErrorCode == 0) {
                if (jsob.has("result")) {
                    // The old list is cleared only when a result array is present; a reply with
                    // code 0 but no result leaves the list as it was and returns its old size.
                    mOrganizationList.clear();
                    JSONArray result = jsob.getJSONArray("result");

                    // One map is shared by all the parse calls in this reply, so ParserHelper can
                    // share user lists between the organizations of one reply.
                    HashMap<String, ArrayList<OrganizationUser>> organizationUserListHash = new HashMap<>();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject organizationObj = result.getJSONObject(i);
                        OrganizationInfo organizationResult = ParserHelper.organizationResultParser(organizationObj, organizationUserListHash);
                        DebugLog.log("fetchQidMeOrganization organizationResult = " + organizationResult);
                        mOrganizationList.add(organizationResult);
                    }
                }
                DebugLog.log("fetchQidMeOrganization size: " + mOrganizationList.size());
                return mOrganizationList.size();
            } else if (onceUpdateToken) {
                // 1013001 is the code this class treats as an invalid access token.
                if (mErrorCode == 1013001) {
                    if (qid != null && !qid.isEmpty()) {
                        // Stores an empty access token while keeping the current refresh token, so
                        // the retry below cannot reuse the rejected token.
                        QCL_CloudUtil.updateQidInfoIntoDB(mContext, qid, "", QCL_CloudUtil.getRefreshToken(mContext, qid));
                    }
                    // Passing an empty token to the retry makes it read the newly stored token and
                    // allows one more refresh if that one fails too.
                    if (signInQid("refresh_token", "", "", "", new QCL_CloudInfo("", qid, ""))) {
                        return fetchQidMeOrganization(qid, "");
                    } else
                        return 0;
                } else
                    return 0;
            } else
                return 0;
        } catch (CloudHttp4XxException cloudHttp4XxException) {
            // The catches set a code and fall through to the final return of 0.
            mErrorCode = 9000001;
        } catch (CloudHttp5XxException cloudHttp5XxException) {
            mErrorCode = 9000002;
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return 0;
    }

    /**
     * Loads the signed-in user from the me endpoint into mQid, the phone and email lists, the
     * display name, the user id and the site, and returns whether a non-empty user id came back.
     */
    public boolean fetchQidMeInfo(String qid, String access_token) {

        if (TextUtils.isEmpty(qid) && TextUtils.isEmpty(access_token)) {
            return false;
        }
        DebugLog.log("fetchQidMeInfo() called");

        boolean onceUpdateToken = false;
        // As in fetchQidMeOrganization, only a token read from storage may trigger the
        // refresh-and-retry branch.
        if (TextUtils.isEmpty(access_token)) {
            access_token = QCL_CloudUtil.getAccessToken(mContext, qid, "");
            onceUpdateToken = true;
        }

        mAccessToken = access_token;
        if (access_token != null && !access_token.isEmpty()) {
            // The identity is reset only once a token is known; with no token the method returns
            // at the final else with the old identity untouched.
            mQid = "";
            if (mPhoneList == null)
                mPhoneList = new ArrayList<String>();
            else
                mPhoneList.clear();
            if (mEmailList == null)
                mEmailList = new ArrayList<String>();
            else
                mEmailList.clear();
            mQIDDisplayName = "";
            mQIDUserId = "";

            try {
                if (access_token != null && access_token.length() > 0) {
                    DebugLog.log("access_token: " + maskToken(access_token));

                    String connectDomain = getAccountConnectionDomain();

                    String httpURL = "https://" + getAccountAuthority(connectDomain) + ME_INFO;
                    DebugLog.log("fetchQidMeInfo httpURL = " + httpURL);

                    // The me call uses the 10-second timeout.
                    String response = connector(httpURL, generateRequestProperties(access_token), true, CONNECT_TIMEOUT_10SECOND);


                    JSONObject jsob = new JSONObject(response);
                    // A missing code makes getInt throw, which lands in the general catch and
                    // returns false.
                    mErrorCode = jsob.getInt("code");
                    if (mErrorCode == 0) {
                        JSONObject jsInfo = jsob.getJSONObject("result");
                        // The emails value is read as text and parsed again as an array; each
                        // entry contributes only its email string, and empty ones are dropped.
                        if (jsInfo.has("emails")) {
                            String resultText = jsInfo.getString("emails");
                            JSONArray resultArray = new JSONArray(resultText);
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject email_object = resultArray.getJSONObject(i);
                                boolean is_primary = false;
                                boolean is_verified = false;
                                if (email_object.has("is_primary")) {
                                    is_primary = email_object.getBoolean("is_primary");
                                }
                                if (email_object.has("is_verified")) {
                                    is_verified = email_object.getBoolean("is_verified");
                                }

                                String email = "";
                                if (email_object.has("email")) {
                                    email = email_object.getString("email");
                                }
                                String added_on = "";
                                if (email_object.has("added_on")) {
                                    added_on = email_object.getString("added_on");
                                }
                                if (email != null && !email.isEmpty())
                                    mEmailList.add(email);
                            }
                        }
                        // Phones are parsed the same way; only the number is kept, without the
                        // country code, and empty numbers are dropped.
                        if (jsInfo.has("phones")) {
                            String resultText = jsInfo.getString("phones");
                            JSONArray resultArray = new JSONArray(resultText);
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject email_object = resultArray.getJSONObject(i);
                                boolean is_primary = false;
                                boolean is_verified = false;
                                if (email_object.has("is_primary")) {
                                    is_primary = email_object.getBoolean("is_primary");
                                }
                                if (email_object.has("is_verified")) {
                                    is_verified = email_object.getBoolean("is_verified");
                                }

                                String phone_number = "";
                                if (email_object.has("number")) {
                                    phone_number = email_object.getString("number");
                                }
                                String country_code = "";
                                if (email_object.has("country_code")) {
                                    country_code = email_object.getString("country_code");
                                }
                                String added_on = "";
                                if (email_object.has("added_on")) {
                                    added_on = email_object.getString("added_on");
                                }
                                if (phone_number != null && !phone_number.isEmpty())
                                    mPhoneList.add(phone_number);
                            }
                        }
                        if (jsInfo.has("display_name"))
                            mQIDDisplayName = jsInfo.getString("display_name");
                        if (jsInfo.has("user_id"))
                            mQIDUserId = jsInfo.getString("user_id");
                        if (jsInfo.has("site"))
                            mQIDSite = jsInfo.getString("site");

                        DebugLog.log("fetchQidMeInfo mQIDSite: " + mQIDSite);
                        // On this path the QID is always the user id, so a reply without user_id
                        // ends with false even if emails were found.
                        mQid = mQIDUserId;
                        DebugLog.log("fetchQidMeInfo qid: " + mQid);

                        if (mQid != null && !mQid.isEmpty())
                            return true;
                        else
                            return false;
                    } else if (onceUpdateToken) {
                        // Same refresh-and-retry as in fetchQidMeOrganization: clear the stored
                        // access token, sign in with the refresh token, then call again with an
                        // empty token.
                        if (mErrorCode == 1013001) {
                            if (qid != null && !qid.isEmpty()) {
                                QCL_CloudUtil.updateQidInfoIntoDB(mContext, qid, "", QCL_CloudUtil.getRefreshToken(mContext, qid));
                            }

                            if (signInQid("refresh_token", "", "", "", new QCL_CloudInfo("", qid, ""))) {
                                return fetchQidMeInfo(qid, "");
                            } else
                                return false;
                        } else
                            return false;
                    } else
                        return false;
                } else
                    return false;
            } catch (CloudHttp4XxException cloudHttp4XxException) {
                mErrorCode = 9000001;
                return false;
            } catch (CloudHttp5XxException cloudHttp5XxException) {
                mErrorCode = 9000002;
                return false;
            } catch (Exception ex) {
                DebugLog.log(ex);
                return false;
            }
        } else {
            // No token was given or stored, so the token code is reported without any network
            // call.
            mErrorCode = 1013001;
            return false;
        }
    }

    /**
     * Revokes the stored token for the QID on the account service and, if needClearData, deletes
     * the stored QID data. Returns true unless an exception is thrown, whatever the service
     * replies.
     */
    public boolean signOutQid(QCL_CloudInfo QIDInfo, boolean needClearData) {
        DebugLog.log("signOutQid() called");
        try {
            // The token is looked up by QID and device name; if none is stored, no request is sent
            // and only the optional clean-up runs.
            String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
            if (access_token != null && access_token.length() > 0) {
                DebugLog.log("access_token: " + maskToken(access_token));

                String connectDomain = getAccountConnectionDomain();

                String httpURL = "https://" + getAccountAuthority(connectDomain) + OAUTH_SIGNOUT;
                DebugLog.log("httpURL = " + httpURL);
                // The sign-out POST carries no app headers; the token goes only in the form body.
                HashMap<String, String> requestProperty = new HashMap<String, String>();
                ContentValues contentValues = new ContentValues();
                contentValues.put("access_token", access_token);
                String response = connectorByPost(httpURL, requestProperty, getQuery(contentValues), true);

                DebugLog.log("response: " + response);
            }
            // Clean-up runs after the request whether or not the service accepted it; an exception
            // from the request skips it and returns false.
            if (needClearData) {
                QCL_CloudUtil.deleteQidInfoFromDB(mContext, QIDInfo.getQid());
            }
            return true;
        } catch (Exception ex) {
            DebugLog.log(ex);
            return false;
        }
    }

    /**
     * Gets a new access token from the token endpoint with the given OAuth grant and saves it:
     * under the QID when QIDInfo has one, otherwise as the public token. Returns false on a null
     * QIDInfo or on any failure.
     */
    public boolean signInQid(String grant_type, String username, String password, String code, QCL_CloudInfo QIDInfo) {
        DebugLog.log("signInQid() called");
        if (QIDInfo == null) {
            return false;
        }

        // The current stored token is loaded first because the exchange_token grant sends it; the
        // refresh token is loaded for the refresh_token grant and as the fallback to store.
        mAccessToken = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
        String refresh_token = QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid());
        long startTime = System.currentTimeMillis();
        try {
            DebugLog.log("signInQid access_token: " + maskToken(mAccessToken));
            DebugLog.log("signInQid refresh_token: " + maskToken(refresh_token));
            DebugLog.log("signInQid grantType: " + grant_type);


            String connectDomain = getAccountConnectionDomain();

            String httpURL = "https://" + getAccountAuthority(connectDomain) + OAUTH_TOKEN;

            ContentValues contentValues = new ContentValues();
            // Every grant sends the app id and key from the asset data as client credentials.
            contentValues.put("client_id", mAppId);
            contentValues.put("client_secret", mAppKey);

            // Only these five grant types add a grant_type field; any other value sends just the
            // client fields.
            if (grant_type.equals("authorization_code")) {
                contentValues.put("grant_type", "authorization_code");
                contentValues.put("code", code);
                contentValues.put("redirect_uri", mRedUrl);
            } else if (grant_type.equals("client_credentials")) {
                contentValues.put("grant_type", "client_credentials");
            } else if (grant_type.equals("exchange_token")) {
                contentValues.put("grant_type", "exchange_token");
                contentValues.put("access_token", mAccessToken);
            } else if (grant_type.equals("password")) {
                contentValues.put("grant_type", "password");
                contentValues.put("username", username);
                contentValues.put("password", password);
            } else if (grant_type.equals("refresh_token")) {
                contentValues.put("grant_type", "refresh_token");
                contentValues.put("refresh_token", refresh_token);
            }
            DebugLog.log("signInQid httpURL = " + httpURL);
            startTime = System.currentTimeMillis();

            // getQuery URL-encodes each pair; a null value, such as a null code for
            // authorization_code, makes it throw, which the catch turns into false.
            String query = getQuery(contentValues);
            // An empty token means the POST has app headers but no Authorization header.
            String response = connectorByPost(httpURL, generateRequestProperties(""), query, true);

            // Only the length is logged because the body carries the new tokens.
            DebugLog.log("signInQid response length: " + response.length());
            JSONObject jsob = new JSONObject(response);
            // The reply must contain access_token; if it does not, getString throws and the catch
            // clears mAccessToken and returns false.
            mAccessToken = jsob.getString("access_token");
            if (QIDInfo.getQid() != null && !QIDInfo.getQid().isEmpty()) {
                // The old refresh token is kept unless the reply brings a new one.
                String refreshToken = refresh_token;
                if (jsob.has("refresh_token")) {
                    refreshToken = jsob.getString("refresh_token");
                }
                QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), mAccessToken, refreshToken);
            } else {
                QCL_CloudUtil.setPublicAccessToken(mContext, mAccessToken);
            }
            return true;
        } catch (Exception ex) {
            DebugLog.log(ex);
            // A failed sign-in leaves mAccessToken empty, which callers see through
            // getAccessToken.
            mAccessToken = "";
            return false;
        }
    }

    /**
     * Clears mErrorCode so a later check does not see the code of an earlier call.
     */
    public void resetTokenErrorCode() {
        mErrorCode = 0;
    }

    /**
     * Asks for the devices of every organization by passing an empty id.
     */
    public boolean fetchOrganizationDeviceList(QCL_CloudInfo QIDInfo) {
        return fetchOrganizationDeviceList(QIDInfo, "");
    }

    /**
     * Lists the devices of one organization, or of all of them when organizationId is empty, into
     * mOrganizationDeviceList. The result getter is getOrganizationDeviceList.
     */
    public boolean fetchOrganizationDeviceList(QCL_CloudInfo QIDInfo, String organizationId) {
        DebugLog.log("fetchOrganizationDeviceList() called : " + organizationId);
        if (QIDInfo == null) {
            return false;
        }

        String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
        mAccessToken = access_token;
        if (access_token != null && !access_token.isEmpty()) {
            ArrayList<CloudDeviceInfo> mRemoteDeviceList = null;
            // The list is emptied before the request, so any failure leaves it empty rather than
            // stale.
            if (mOrganizationDeviceList != null) {
                mOrganizationDeviceList.clear();
            }
            if (mOrganizationDeviceList == null) {
                mOrganizationDeviceList = new ArrayList<>();
            }

            try {
                if (!TextUtils.isEmpty(access_token)) {
                    mRemoteDeviceList = new ArrayList<CloudDeviceInfo>();
                    DebugLog.log("fetchOrganizationDeviceList access_token: " + maskToken(access_token));

                    String connectDomain = getVlinkConnectDomain();

                    // Only the first page of up to 200 devices is requested.
                    String pageOffset = String.format(OFFSET_LIMIT, "0", "200");
                    String organizationId_EL9500 = "";
                    if(TextUtils.isEmpty(organizationId)) {
                        //All
                        organizationId_EL9500 = ORGANIZATION_ID_ALL;
                    }else{
                        organizationId_EL9500 = String.format(ORGANIZATION_ID, organizationId);
                    }
                    // With an empty organization id the path ends
                    // "offset=0&limit=200&organization_id=all".
                    String httpURL = "https://" + connectDomain + ":" + VLINK_PORT + VLINK_GET_DEVICE_LIST_V12 + pageOffset + organizationId_EL9500;
                    DebugLog.log("fetchOrganizationDeviceList httpURL = " + httpURL);

                    String response = connector(httpURL, generateRequestProperties(access_token), true);

                    DebugLog.log("fetchOrganizationDeviceList response: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without a code gets -1, which falls through to the final return
                    // true.
                    mErrorCode = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                    JSONArray result = null;
                    if (jsonObject.has("result")) {
                        result = jsonObject.getJSONArray("result");
                    }

                    DebugLog.log("fetchOrganizationDeviceList mErrorCode: " + mErrorCode);
                    if (mErrorCode == 0 && result != null) {
                        for (int i = 0; i < result.length(); i++) {
                            // Each entry is handed to ParserHelper as JSON text; entries it
                            // returns as null are skipped.
                            CloudDeviceInfo vlinkConnectedDeviceInfo = ParserHelper.cloudDeviceInfoParser(result.getString(i));
                            if (vlinkConnectedDeviceInfo != null) {
                                // Belong type 4 marks organization devices; the other lists use 0
                                // for own devices and 1 for shared ones.
                                vlinkConnectedDeviceInfo.setBelongType(4);//organization
                                mOrganizationDeviceList.add(vlinkConnectedDeviceInfo);
                            }
                        }
                    } else if (mErrorCode == 1013001) {
                        if (QIDInfo != null) {
                            QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), "", QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid()));
                        }
                        if (signInQid("refresh_token", "", "", "", QIDInfo)) {
                            return fetchOrganizationDeviceList(QIDInfo, organizationId);
                        } else
                            return false;
                    }
                    // Every code except the token code reaches this line, so a non-zero code also
                    // returns true with an empty list; mErrorCode holds the code.
                    return true;
                } else
                    return false;
            } catch (CloudHttp4XxException cloudHttp4XxException) {
                mErrorCode = 9000001;
            } catch (CloudHttp5XxException cloudHttp5XxException) {
                mErrorCode = 9000002;
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
            return false;
        } else {
            mErrorCode = 1013001;
            return false;
        }
    }

    /**
     * Lists the devices owned by the QID into mMyDeviceList and returns true only for code 0 or
     * after a successful refresh-and-retry.
     */
    public boolean fetchMyDeviceList(QCL_CloudInfo QIDInfo) {
        DebugLog.log("fetchMyDeviceList() called");
        if (QIDInfo == null) {
            return false;
        }

        String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
        mAccessToken = access_token;
        if (access_token != null && !access_token.isEmpty()) {
            // Cleared before the request so a failure leaves the list empty.
            if (mMyDeviceList != null) {
                mMyDeviceList.clear();
            }

            long startTime = System.currentTimeMillis();
            long endTIme = System.currentTimeMillis();


            try {
                if (access_token != null && access_token.length() > 0) {
                    DebugLog.log("access_token: " + maskToken(access_token));

                    String connectDomain = getVlinkConnectDomain();
                    String pageOffset = String.format(OFFSET_LIMIT, "0", "200");
                    // Only the first page of up to 200 devices is fetched.
                    String httpURL = "https://" + connectDomain + ":" + VLINK_PORT + VLINK_MY_DEVICE_LIST+pageOffset;
                    DebugLog.log("httpURL = " + httpURL);

                    startTime = System.currentTimeMillis();
                    String response = connector(httpURL, generateRequestProperties(access_token), true);
                    endTIme = System.currentTimeMillis();
                    DebugLog.log("response: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing code counts as -1 and leads to false.
                    mErrorCode = jsonObject.has("code") ? jsonObject.getInt("code") : -1;
                    JSONArray result = null;
                    if (jsonObject.has("result")) {
                        result = jsonObject.getJSONArray("result");
                    }
                    if (mErrorCode == 0 && result != null) {
                        for (int i = 0; i < result.length(); i++) {
                            CloudDeviceInfo vlinkConnectedDeviceInfo = ParserHelper.cloudDeviceInfoParser(result.getString(i));
                            if (vlinkConnectedDeviceInfo != null) {
                                // Belong type 0 marks the user's own devices.
                                vlinkConnectedDeviceInfo.setBelongType(0);//mine
                                mMyDeviceList.add(vlinkConnectedDeviceInfo);
                            }
                        }
                    } else if (mErrorCode == 1013001) {
                        if (QIDInfo != null) {
                            QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), "", QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid()));
                        }
                        if (signInQid("refresh_token", "", "", "", QIDInfo)) {
                            return fetchMyDeviceList(QIDInfo);
                        } else
                            return false;
                    } else
                        return false;
                    return true;
                } else
                    return false;
            } catch (CloudHttp4XxException cloudHttp4XxException) {
                mErrorCode = 9000001;
            } catch (CloudHttp5XxException cloudHttp5XxException) {
                mErrorCode = 9000002;
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
            return false;
        } else {
            mErrorCode = 1013001;
            return false;
        }
    }

    /**
     * Lists the devices shared with the QID into mSharedToMeDeviceList; returns true only for code
     * 0 or after a successful refresh-and-retry.
     */
    public boolean fetchSharedDeviceList(QCL_CloudInfo QIDInfo) {
        DebugLog.log("getMyDeviceList() called");
        if (QIDInfo == null) {
            return false;
        }

        String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
        mAccessToken = access_token;
        if (access_token != null && !access_token.isEmpty()) {
            if (mSharedToMeDeviceList != null) {
                mSharedToMeDeviceList.clear();
            }

            long startTime = System.currentTimeMillis();
            long endTIme = System.currentTimeMillis();

            try {

                if (access_token != null) {
                    if (access_token.length() > 0) {
                        DebugLog.log("access_token: " + maskToken(access_token));

                        String connectDomain = getVlinkConnectDomain();

                        String pageOffset = String.format(OFFSET_LIMIT, "0", "200");
                        String httpURL = "https://" + connectDomain + ":" + VLINK_PORT + VLINK_SHARED_DEVICE_LIST + pageOffset;
                        DebugLog.log("httpURL = " + httpURL);
                        startTime = System.currentTimeMillis();
                        String response = connector(httpURL, generateRequestProperties(access_token), true);
                        endTIme = System.currentTimeMillis();
                        DebugLog.log("response: " + response);
                        JSONObject jsonObject = new JSONObject(response);
                        // Unlike the other list fetches, a missing code or result throws here and
                        // ends in the general catch with false.
                        mErrorCode = jsonObject.getInt("code");
                        if (mErrorCode == 0) {
                            JSONArray resultArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject deviceObject = resultArray.getJSONObject(i);
                                // Entries that carry an error key are left out of the list.
                                if (!deviceObject.has("error")) {
                                    CloudDeviceInfo vlinkConnectedDeviceInfo = ParserHelper.cloudDeviceInfoParser(resultArray.getString(i));
                                    if (vlinkConnectedDeviceInfo != null) {
                                        // Belong type 1 marks devices shared to the user.
                                        vlinkConnectedDeviceInfo.setBelongType(1);//shared to me
                                        mSharedToMeDeviceList.add(vlinkConnectedDeviceInfo);
                                    }
                                }
                            }
                        } else if (mErrorCode == 1013001) {
                            if (QIDInfo != null) {
                                QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), "", QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid()));
                            }
                            if (signInQid("refresh_token", "", "", "", QIDInfo)) {
                                return fetchSharedDeviceList(QIDInfo);
                            } else
                                return false;
                        } else
                            return false;
                        return true;
                    } else
                        return false;
                } else
                    return false;
            } catch (CloudHttp4XxException cloudHttp4XxException) {
                mErrorCode = 9000001;
            } catch (CloudHttp5XxException cloudHttp5XxException) {
                mErrorCode = 9000002;
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
            endTIme = System.currentTimeMillis();
            return false;
        } else {
            mErrorCode = 1013001;
            return false;
        }
    }

    /**
     * Handles the token code inside fetchSearchAllInfo: gets a new token and runs the whole fetch
     * again from retry count 0. An empty QID uses client credentials; a null QIDInfo leads to a
     * sign-in that returns false.
     */
    private boolean processInvalidAccessToken(QCL_CloudInfo QIDInfo, String refreshToken, boolean isCallByUI){
        DebugLog.log("P2PSessionJob - try to use refresh token to exchange new access token ");
        // An empty QID means the public token was used, so it is cleared and replaced by a
        // client_credentials sign-in.
        if(QIDInfo != null && QIDInfo.getQid().isEmpty()){
            QCL_CloudUtil.setPublicAccessToken(mContext,"");
            if(signInQid("client_credentials", "", "", "", QIDInfo)) {
                return fetchSearchAllInfo(QIDInfo, 0, isCallByUI);
            } else {
                return false;
            }
        } else {
            if(QIDInfo != null) {
                // The rejected access token is replaced by an empty one while the given refresh
                // token is kept for the sign-in.
                QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), "", refreshToken);
            }
            if(signInQid("refresh_token", "", "", "", QIDInfo)) {
                // The retry count starts over at 0, so the re-run gets a fresh budget of 5xx
                // retries.
                return fetchSearchAllInfo(QIDInfo,0, isCallByUI);
            } else {
                return false;
            }
        }
    }

    /**
     * Parses a network reply into a new CloudDeviceConnectionInfo and replaces
     * mCloudDeviceConnectionInfo with it only for code 0. Empty input or bad JSON returns false;
     * the token code runs the refresh path.
     */
    private boolean parseDeviceInfo(String networkData, QCL_CloudInfo QIDInfo, String refreshToken, boolean isCallByUI){

        if (TextUtils.isEmpty(networkData)) return false;
        CloudDeviceConnectionInfo newDeviceConnectionInfo;
        newDeviceConnectionInfo = new CloudDeviceConnectionInfo();
        try {
            JSONObject jsonObject = new JSONObject(networkData);
            mErrorCode = jsonObject.getInt("code");
            if (mErrorCode == 0) {
                // On code 0 the resources array is required under result; if it is missing, the
                // JSONException below returns false.
                JSONArray resultArray = jsonObject.getJSONObject("result").getJSONArray("resources");
                for (int i = 0; i < resultArray.length(); i++) {
                    // Resources without a type are skipped, as are types other than the four
                    // handled.
                    if (resultArray.getJSONObject(i).has("type")) {
                        if (resultArray.getJSONObject(i).getString("type").equals("wan_ip")) {
                            // Each wan_ip, lan_ip or ddns entry must have a protocol, and a
                            // matching http or https entry must have a port, or the whole parse
                            // fails.
                            if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
                                // A later entry of the same kind overwrites the port set by an
                                // earlier one.
                                newDeviceConnectionInfo.setExternalPort(resultArray.getJSONObject(i).getInt("port"));
                                // An entry is filed as IPv4 when it has ipv4, and only otherwise
                                // as IPv6.
                                if (resultArray.getJSONObject(i).has("ipv4")) {
                                    // Addresses are added at most once, so two entries with the
                                    // same ipv4 leave one list item.
                                    if (newDeviceConnectionInfo.getWanIpV4List().size() == 0) {
                                        newDeviceConnectionInfo.getWanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                    } else {
                                        if (!newDeviceConnectionInfo.getWanIpV4List().contains(resultArray.getJSONObject(i).getString("ipv4"))) {
                                            newDeviceConnectionInfo.getWanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                        }
                                    }
                                } else if (resultArray.getJSONObject(i).has("ipv6")) {
                                    if (newDeviceConnectionInfo.getWanIpV6List().size() == 0) {
                                        newDeviceConnectionInfo.getWanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                    } else {
                                        if (!newDeviceConnectionInfo.getWanIpV6List().contains(resultArray.getJSONObject(i).getString("ipv6"))) {
                                            newDeviceConnectionInfo.getWanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                        }
                                    }
                                }
                            } else if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
                                // https entries give only the SSL port; their addresses are not
                                // collected.
                                newDeviceConnectionInfo.setExternalSslPort(resultArray.getJSONObject(i).getInt("port"));
                            }
                        } else if (resultArray.getJSONObject(i).getString("type").equals("lan_ip")) {
                            // lan_ip entries fill the internal ports and the LAN lists by the same
                            // rules as wan_ip.
                            if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
                                newDeviceConnectionInfo.setInternalPort(resultArray.getJSONObject(i).getInt("port"));
                                if (resultArray.getJSONObject(i).has("ipv4")) {
                                    if (newDeviceConnectionInfo.getLanIpV4List().size() == 0) {
                                        newDeviceConnectionInfo.getLanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                    } else {
                                        if (!newDeviceConnectionInfo.getLanIpV4List().contains(resultArray.getJSONObject(i).getString("ipv4"))) {
                                            newDeviceConnectionInfo.getLanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                        }
                                    }
                                } else if (resultArray.getJSONObject(i).has("ipv6")) {
                                    if (newDeviceConnectionInfo.getLanIpV6List().size() == 0) {
                                        newDeviceConnectionInfo.getLanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                    } else {
                                        if (!newDeviceConnectionInfo.getLanIpV6List().contains(resultArray.getJSONObject(i).getString("ipv6"))) {
                                            newDeviceConnectionInfo.getLanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                        }
                                    }
                                }
                            } else if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
                                newDeviceConnectionInfo.setInternalSslPort(resultArray.getJSONObject(i).getInt("port"));
                            }
                        } else if (resultArray.getJSONObject(i).getString("type").equals("ddns")) {
                            // ddns http entries set the same external port as wan_ip and must
                            // carry a host, which is kept at most once.
                            if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
                                newDeviceConnectionInfo.setExternalPort(resultArray.getJSONObject(i).getInt("port"));
                                if (newDeviceConnectionInfo.getDdnsList().size() == 0) {
                                    newDeviceConnectionInfo.getDdnsList().add(resultArray.getJSONObject(i).getString("host"));
                                } else {
                                    if (!newDeviceConnectionInfo.getDdnsList().contains(resultArray.getJSONObject(i).getString("host"))) {
                                        newDeviceConnectionInfo.getDdnsList().add(resultArray.getJSONObject(i).getString("host"));
                                    }
                                }
                            } else if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
                                newDeviceConnectionInfo.setExternalSslPort(resultArray.getJSONObject(i).getInt("port"));
                            }
                        } else if (resultArray.getJSONObject(i).getString("type").equals("cloud_link_p2p")) {
                            // A cloud_link_p2p entry only sets the flag; it needs no protocol or
                            // port.
                            newDeviceConnectionInfo.setConnectByQUTK(true);

                        }
                    }
                }
                // The vlink id is the P2P constant when the flag is set and empty otherwise;
                // callers use it to tell whether the P2P path exists.
                newDeviceConnectionInfo.setVlinkId(newDeviceConnectionInfo.isConnectByQUTK() ? VLINKID_QNAP_CLOUDLINKP2P : "");
                DebugLog.log("P2PSessionJob isConnectByQUTK :"+ newDeviceConnectionInfo.isConnectByQUTK());
                // The old connection info is replaced only on success, so other codes leave it as
                // it was.
                mCloudDeviceConnectionInfo = newDeviceConnectionInfo;
                return true;
            } else if (mErrorCode == 1013001) {
                return processInvalidAccessToken(QIDInfo, refreshToken, isCallByUI);
            } else
                return false;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves one device through the CloudlinkP2P library in a single call that returns device,
     * network and geo parts, setting mSearchDeviceId, isQNELogin and mCloudDeviceConnectionInfo.
     * 5xx parts retry the whole call up to three more times through retryTimes; the token code
     * refreshes and runs it again.
     */
    public boolean fetchSearchAllInfo(QCL_CloudInfo QIDInfo, final int retryTimes, boolean isCallByUI){

        DebugLog.log("P2PSessionJob - fetchSearchAllInfo() retryCount:"+retryTimes);
        DebugLog.log("1216 fetchSearchAllInfo() isCallByUI:"+isCallByUI);

        long startTime = 0;
        long endTime = 0;

        // The shared CloudAPIController gets the app headers without a token on every call.
        CloudAPIController.getInstance().initSetting(mContext,generateRequestProperties(""));

        DebugLog.logLoginTimeStart("Get Cloud Device Connect Info");
        startTime = System.currentTimeMillis();
        endTime = System.currentTimeMillis();
        String eventStatus = "Failure";
        String errorMessage = "Unknown Error";
        QCL_ServerListDatabaseManager myServerListDatabaseManager =
                new QCL_ServerListDatabaseManager(mContext);

        // QIDInfo must not be null: it is used here before any check, and the exception would
        // escape the method.
        String serverUniqueID = QIDInfo.getServerUniqueID();
        try {
            // A server with no stored cloud QID must have a server id and cloud access permission;
            // otherwise the method stops before any network call.
            final String cloud_qid = myServerListDatabaseManager.getColumnValueByUniqueId(serverUniqueID, "cloud_qid");
            if (TextUtils.isEmpty(cloud_qid)) {
                boolean hasCloudAccessPermission = false;
                try {
                    hasCloudAccessPermission = myServerListDatabaseManager.hasCloudAccessPermission(serverUniqueID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                if (serverUniqueID == null || serverUniqueID.isEmpty() || !hasCloudAccessPermission) {
                    DebugLog.log("210913 - fetchSearchDeviceId() not hasCloudAccessPermission, serverUniqueId:" + serverUniqueID);
                    return false;
                }
            }

            // Both results are reset before the fetch, so an early return leaves an empty device
            // id and an empty connection info, not a previous device's data.
            mSearchDeviceId = "";
            mCloudDeviceConnectionInfo = new CloudDeviceConnectionInfo();
            String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
            String refresh_token = QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid());
            final String device_name = QIDInfo.getDeviceName();
            mAccessToken = access_token;
            // No stored token: report the token code without calling the library.
            if (access_token == null || access_token.isEmpty()) {
                mErrorCode = 1013001;
                return false;
            }
            if (access_token.length() <= 0 || device_name == null || device_name.length() <= 0) {
                return false;
            }
            DebugLog.log("P2PSessionJob -  fetchSearchAllInfo access_token: " + maskToken(access_token));
            DebugLog.log("P2PSessionJob -  fetchSearchAllInfo deviceName: " + device_name);

            // One library call for this device name and token; the reply is JSON with device,
            // geo_info and network parts.
            final String getCloudInfoResult = CloudlinkP2P.cloudlink_p2p_get_cloud_info(device_name, access_token);
            DebugLog.log("P2PSessionJob - response: " + getCloudInfoResult);
            JSONObject rootJsonObject = new JSONObject(getCloudInfoResult);

            // Each part is itself JSON text with a status_code and a data string that holds the
            // service's own reply.
            final String deviceData = rootJsonObject.optString("device");
            final String geoInfoData = rootJsonObject.optString("geo_info");
            final String networkData = rootJsonObject.optString("network");
            endTime = System.currentTimeMillis();
            DebugLog.log("P2PSessionJob - deviceData: " + deviceData);
            DebugLog.log("P2PSessionJob - geo_info: " + geoInfoData);
            DebugLog.log("P2PSessionJob - network: " + networkData);

            // Without the device part nothing can be resolved.
            if (TextUtils.isEmpty(deviceData)) {
                return false;
            }

            //Device Info Data parser
            JSONObject deviceDataObject = new JSONObject(deviceData);
            String deviceInfoData = deviceDataObject.optString("data");
            int deviceStatusCodeData = deviceDataObject.optInt("status_code");
            DebugLog.log("P2PSessionJob - deviceData: " + deviceInfoData);
            DebugLog.log("P2PSessionJob - deviceStatusCode: " + deviceStatusCodeData);

            //status code 4xx, 5xx, other exception process
            if (deviceStatusCodeData >= 400 && deviceStatusCodeData <= 417) {
                if (!TextUtils.isEmpty(deviceInfoData) && deviceInfoData.contains("code")) {
                    //process json error code
                } else {
                    errorMessage = "Cloud 4xx Error";
                    mErrorCode = 9000001;
                    return false;
                }
            } else if (deviceStatusCodeData >= 500 && deviceStatusCodeData <= 510) {
                // 5xx recurses with retryTimes plus one, so counts 0, 1, 2 and 3 allow four
                // library calls in all; at 3 it reports 9000002.
                if (retryTimes >= 3) {
                    errorMessage = "Cloud 5xx Error";
                    mErrorCode = 9000002;
                    return false;
                } else {
                    final int NEXT_CALL_RETRY_TIMES = retryTimes + 1;
                    return fetchSearchAllInfo(QIDInfo, NEXT_CALL_RETRY_TIMES, isCallByUI);
                }
            } else if (deviceStatusCodeData != 200 || TextUtils.isEmpty(deviceInfoData) || deviceInfoData.equals("null") || !deviceInfoData.contains("code")) {
                return false;
            }

            // process json device info and error code
            JSONObject jsonObject = new JSONObject(deviceInfoData);
            mErrorCode = jsonObject.optInt("code");
            DebugLog.log("P2PSessionJob - deviceData mErrorCode: " + mErrorCode);

            // processErrorCode
            if (mErrorCode == 1020027) {
                DebugLog.log("210913 - mErrorCode is 1020027");
                myServerListDatabaseManager.setCloudAccessPermission(serverUniqueID, false);
                return false;
            } else if (mErrorCode == 0) {
                JSONArray resultArray = jsonObject.getJSONArray("result");
                // An empty result array is reported as code 1000004.
                if (resultArray.length() == 0) {
                    mErrorCode = 1000004;
                    errorMessage = "Json Parse Fail";
                    DebugLog.log("P2PSessionJob - resultArray.length() = 0");
                    return false;
                }
                isQNELogin = false;
                // Only the first result is read; its info.device_type decides isQNELogin.
                if (resultArray.getJSONObject(0).has("info")) {
                    JSONObject infoObj = resultArray.getJSONObject(0).getJSONObject("info");
                    if (infoObj.has("device_type")) {
                        String nasModel = infoObj.getString("device_type");
                        if (nasModel.equalsIgnoreCase(DEVICETYPE_QNE) || nasModel.equalsIgnoreCase(DEVICETYPE_QNE_ADRA)) {
                            isQNELogin = true;
                        }
                    }
                }


                if (resultArray.getJSONObject(0).has("device_id")) {
                    mSearchDeviceId = resultArray.getJSONObject(0).getString("device_id");
                }

                DebugLog.log("P2PSessionJob - deviceData mSearchDeviceId: " + mSearchDeviceId);
                // A first result without a device id ends the fetch with false.
                if (TextUtils.isEmpty(mSearchDeviceId)) {
                    return false;
                }

                //Add public ip
                final JSONObject network_data = new JSONObject(networkData);
                String networkDataInfo = network_data.optString("data");
                int networkStatusCodeData = network_data.optInt("status_code");
                DebugLog.log("P2PSessionJob - networkData : " + networkDataInfo);
                DebugLog.log("P2PSessionJob - networkStatusCodeData : " + networkStatusCodeData);

                //status code 4xx, 5xx, other exception process
                if (networkStatusCodeData >= 400 && networkStatusCodeData <= 417) {
                    if (!TextUtils.isEmpty(networkDataInfo) && networkDataInfo.contains("code")) {
                        //process json error code
                    } else {
                        errorMessage = "Cloud 4xx Error";
                        mErrorCode = 9000001;
                        return false;
                    }
                } else if (networkStatusCodeData >= 500 && networkStatusCodeData <= 510) {
                    // A 5xx in the network part also restarts the whole library call, device
                    // lookup included, with the next retry count.
                    if (retryTimes >= 3) {
                        errorMessage = "Cloud 5xx Error";
                        mErrorCode = 9000002;
                        return false;
                    } else {
                        final int NEXT_CALL_RETRY_TIMES = retryTimes + 1;
                        return fetchSearchAllInfo(QIDInfo, NEXT_CALL_RETRY_TIMES, isCallByUI);
                    }
                } else if (networkStatusCodeData != 200 || TextUtils.isEmpty(networkDataInfo) || networkDataInfo.equals("null") || !networkDataInfo.contains("code")) {
                    return false;
                }

                // parse device network info data
                parseDeviceInfo(networkDataInfo, QIDInfo, refresh_token, isCallByUI);
                if (mCloudDeviceConnectionInfo == null) {
                    return false;
                }
                eventStatus = "Success";
                errorMessage = "";
                // The client's public IP is looked up only when the P2P vlink id is set.
                if (!TextUtils.isEmpty(mCloudDeviceConnectionInfo.getVlinkId())) {
                    JSONObject geo_info_data = new JSONObject(geoInfoData);
                    String geoInfoDataInfo = geo_info_data.optString("data");
                    int geoinfoStatusCodeData = geo_info_data.optInt("status_code");
                    DebugLog.log("P2PSessionJob - geoinfoData : " + geoInfoDataInfo);
                    DebugLog.log("P2PSessionJob - geoinfoStatusCodeData : " + geoinfoStatusCodeData);

                    if(!TextUtils.isEmpty(geoInfoDataInfo)) {
                        String public_ip = "";
                        final JSONObject getgeo_info_data = new JSONObject(geoInfoDataInfo);
                        // A geo reply without a code counts as -1, so no IP is taken from it and
                        // an empty IP is stored.
                        int error_code = getgeo_info_data.optInt("code", -1);
                        if (error_code == 0) {
                            JSONObject geo_public_ip_data_result = getgeo_info_data.getJSONObject("result");
                            // An IPv4 public IP is preferred; the IPv6 one is used only when the
                            // IPv4 one is missing or empty.
                            public_ip = geo_public_ip_data_result.optString("public_ip", "");
                            if (public_ip.isEmpty()) {
                                public_ip = geo_public_ip_data_result.optString("public_ipv6", "");
                            }
                        }

                        DebugLog.log("P2PSessionJob - public_ip : " + public_ip);

                        mCloudDeviceConnectionInfo.setClientPublicIp(public_ip);
                    }
                }

                DebugLog.log("P2PSessionJob - vlinkid  : " + mCloudDeviceConnectionInfo.getVlinkId());
                return true;
            } else if (mErrorCode == 1013001) {
                errorMessage = "Invalid Access Token";
                return processInvalidAccessToken(QIDInfo, refresh_token, isCallByUI);
            } else
                return false;
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            // The finally runs for each attempt, including early returns and recursive ones, so
            // every attempt records its own analytics event with the status and message set so
            // far.
            endTime = System.currentTimeMillis();
            DebugLog.logLoginTimeEnd("Get Cloud Device Connect Info");
            if (QIDInfo != null) {
                QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Get Connect Info", startTime, endTime, "", eventStatus, errorMessage, QIDInfo.getServerUniqueID());
            }
            // When no P2P vlink id was found, QCL_MobilePingHelper.doPing runs with the context.
            if (mCloudDeviceConnectionInfo == null || TextUtils.isEmpty(mCloudDeviceConnectionInfo.getVlinkId())) {
                QCL_MobilePingHelper.doPing(mContext);
            }
        }
        return false;
    }

    /**
     * Looks up a device by name on the device service and stores its id in mSearchDeviceId and its
     * type in isQNELogin. It returns true on a non-empty result; QIDInfo must not be null because
     * it is used before any check.
     */
    public boolean fetchSearchDeviceId(QCL_CloudInfo QIDInfo, boolean isCallByUI) {
        DebugLog.log("fetchSearchDeviceId() called");
        DebugLog.logLoginTimeStart("Get Cloud Device Id");
        QCL_ServerListDatabaseManager myServerListDatabaseManager =
                new QCL_ServerListDatabaseManager(mContext);
        String serverUniqueID = QIDInfo.getServerUniqueID();
        // Same permission gate as fetchSearchAllInfo: without a stored cloud QID, the server needs
        // an id and cloud access permission.
        final String cloud_qid = myServerListDatabaseManager.getColumnValueByUniqueId(serverUniqueID, "cloud_qid");
        if (TextUtils.isEmpty(cloud_qid)) {
            boolean hasCloudAccessPermission = false;
            try {
                hasCloudAccessPermission = myServerListDatabaseManager.hasCloudAccessPermission(serverUniqueID);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (serverUniqueID == null || serverUniqueID.isEmpty() || !hasCloudAccessPermission) {
                DebugLog.log("210913 - fetchSearchDeviceId() not hasCloudAccessPermission, serverUniqueId:" + serverUniqueID);
                return false;
            }
        }
        mSearchDeviceId = "";
        String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
        String refresh_token = QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid());
        String device_name = QIDInfo.getDeviceName();
        mAccessToken = access_token;
        // With no stored token the token code is reported and nothing is sent.
        if (access_token != null && !access_token.isEmpty()) {
            long startTime = System.currentTimeMillis();
            long endTIme = System.currentTimeMillis();
            String eventStatus = "Failure";
            String errorMessage = "Unknown Error";
            if (access_token != null) {
                try {
                    if (access_token.length() > 0) {
                        // An empty or null device name skips the request and falls to the final
                        // analytics with "Unknown Error".
                        if (device_name != null && device_name.length() > 0) {
                            DebugLog.log(" fetchSearchDeviceId access_token: " + maskToken(access_token));

                            String query_name = String.format(DEVICE_NAME, device_name);
                            String connectDomain = getVlinkConnectDomain();

                            // The device name goes into the query without encoding, after the
                            // search path's '?'.
                            String httpURL = "https://" + connectDomain + ":" + VLINK_PORT + VLINK_DEVICE_SEARCH + query_name;
                            DebugLog.log(" httpURL = " + httpURL);
                            startTime = System.currentTimeMillis();
                            String response = connector(httpURL, generateRequestProperties(access_token), true);
                            DebugLog.log("response: " + response);
                            endTIme = System.currentTimeMillis();
                            JSONObject jsonObject = new JSONObject(response);
                            mErrorCode = jsonObject.getInt("code");
                            // This code revokes the stored cloud access permission for the server,
                            // as in fetchSearchAllInfo.
                            if(mErrorCode == 1020027) {
                                DebugLog.log("210913 - mErrorCode is 1020027");
                                myServerListDatabaseManager.setCloudAccessPermission(serverUniqueID, false);
                                return false;
                            }else  if (mErrorCode == 0) {
                                JSONArray resultArray = jsonObject.getJSONArray("result");
                                // An empty result is code 1000004 and is recorded as a failure
                                // before returning.
                                if (resultArray.length() == 0) {
                                    mErrorCode = 1000004;
                                    errorMessage = "Json Parse Fail";
                                    if (QIDInfo != null) {
                                        QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Device Id", startTime, endTIme, "", eventStatus, errorMessage, QIDInfo.getServerUniqueID());
                                    }
                                    return false;
                                } else {
                                    isQNELogin = false;
                                    // Only the first result is read: its device_type sets
                                    // isQNELogin and its device_id, if present, becomes
                                    // mSearchDeviceId.
                                    if (resultArray.getJSONObject(0).has("info")) {
                                        JSONObject infoObj = resultArray.getJSONObject(0).getJSONObject("info");
                                        if (infoObj.has("device_type")) {
                                            String nasModel = infoObj.getString("device_type");
                                            if (nasModel.equalsIgnoreCase(DEVICETYPE_QNE) || nasModel.equalsIgnoreCase(DEVICETYPE_QNE_ADRA)) {
                                                isQNELogin = true;
                                            }
                                        }
                                    }
                                    if (resultArray.getJSONObject(0).has("device_id")) {
                                        mSearchDeviceId = resultArray.getJSONObject(0).getString("device_id");
                                    }
                                    // Success returns true even when the first result had no
                                    // device_id, and records no analytics event; the finally still
                                    // ends the timing log.
                                    return true;
                                }

                            } else if (mErrorCode == 1013001) {
                                if (QIDInfo != null) {
                                    QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Device Id", startTime, endTIme, "", eventStatus, "Invalid Access Token", QIDInfo.getServerUniqueID());
                                }
                                // An empty QID clears the public token and signs in with client
                                // credentials; otherwise the stored access token is cleared and
                                // the refresh token is used, and the search then runs again.
                                if(QIDInfo != null && QIDInfo.getQid().isEmpty()){
                                    QCL_CloudUtil.setPublicAccessToken(mContext, "");
                                    if (signInQid("client_credentials", "", "", "", QIDInfo)) {
                                        return fetchSearchDeviceId(QIDInfo, isCallByUI);
                                    } else {
                                        return false;
                                    }
                                } else {
                                    if (QIDInfo != null) {
                                        QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), "", refresh_token);
                                    }
                                    if (signInQid("refresh_token", "", "", "", QIDInfo)) {
                                        return fetchSearchDeviceId(QIDInfo, isCallByUI);
                                    } else {
                                        return false;
                                    }
                                }
                            } else {
                                eventStatus = "Failure";
                                errorMessage = "Unknown Error";
                                if (QIDInfo != null) {
                                    QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Device Id", startTime, endTIme, "", eventStatus, errorMessage, QIDInfo.getServerUniqueID());
                                }
                                return false;
                            }
                        }
                    }
                } catch (CloudHttp4XxException cloudHttp4XxException) {
                    eventStatus = "Failure";
                    errorMessage = "Cloud 4xx Error";
                    mErrorCode = 9000001;
                } catch (CloudHttp5XxException cloudHttp5XxException) {
                    errorMessage = "Cloud 5xx Error";
                    mErrorCode = 9000002;
                } catch (JSONException ex) {
                    eventStatus = "Failure";
                    mErrorCode = 1000004;
                    errorMessage = "Exception Error";
                } catch (Exception ex) {
                    eventStatus = "Failure";
                    errorMessage = "Exception Error";
                    DebugLog.log(ex);
                } finally {
                    DebugLog.logLoginTimeEnd("Get Cloud Device Id");
                }
            } else {
                DebugLog.logLoginTimeEnd("Get Cloud Device Id");
                eventStatus = "Failure";
                errorMessage = "Unknown Error";
            }
            if (QIDInfo != null) {
                // Every failure that did not return earlier is recorded here with the message set
                // above.
                QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Device Id", startTime, endTIme, "", eventStatus, errorMessage, QIDInfo.getServerUniqueID());
            }
            return false;
        } else {
            mErrorCode = 1013001;
            return false;
        }
    }

    /**
     * Resolves the device and stores the result; it returns false only when
     * getDeviceConnectionInfo returns null, and a null QIDInfo yields an empty info and thus true.
     */
    public boolean fetchDeviceConnectionInfo(String deviceId, QCL_CloudInfo QIDInfo, boolean isCallByUI) {
        mCloudDeviceConnectionInfo = getDeviceConnectionInfo(deviceId, QIDInfo, isCallByUI);
        return mCloudDeviceConnectionInfo != null;
    }

    /**
     * Fetches a device's network resources from the device service and returns new connection
     * info, or null on failure. Unlike fetchDeviceConnectionInfo it does not store the result; a
     * null QIDInfo returns an empty info, not null.
     */
    public CloudDeviceConnectionInfo getDeviceConnectionInfo(String deviceId, QCL_CloudInfo QIDInfo, boolean isCallByUI) {
        DebugLog.logLoginTimeStart("Get Cloud Device Connect Info");
        DebugLog.log("fetchDeviceConnectionInfo() called");
        if (QIDInfo == null) {
            return new CloudDeviceConnectionInfo();
        }

        String access_token = QCL_CloudUtil.getAccessToken(mContext, QIDInfo.getQid(), QIDInfo.getDeviceName());
        String refresh_token = QCL_CloudUtil.getRefreshToken(mContext, QIDInfo.getQid());

        mAccessToken = access_token;
        if (access_token != null && !access_token.isEmpty()) {
            CloudDeviceConnectionInfo newDeviceConnectionInfo;
            long startTime = System.currentTimeMillis();
            long endTIme = System.currentTimeMillis();
            String eventStatus = "Failure";
            String errorMessage = "Unknown Error";
            if (access_token != null) {
                try {
                    // A null or empty device id skips the request and ends with the "Unknown
                    // Error" analytics event and null.
                    if (access_token.length() > 0 && deviceId != null) {
                        if (deviceId.length() > 0) {
                            DebugLog.log("getDeviceConnectionInfo access_token: " + maskToken(access_token));

                            String query_name = String.format(VLINK_DEVICE_CONNECTION_INFO, deviceId);
                            String connectDomain = getVlinkConnectDomain();

                            String httpURL = "https://" + connectDomain + ":" + VLINK_PORT + query_name;
                            DebugLog.log("httpURL = " + httpURL);
                            startTime = System.currentTimeMillis();
                            String response = connector(httpURL, generateRequestProperties(access_token), true);
                            DebugLog.log("response: " + response);
                            endTIme = System.currentTimeMillis();
                            JSONObject jsonObject = new JSONObject(response);
                            mErrorCode = jsonObject.getInt("code");
                            // Success is recorded in analytics before the resources are parsed, so
                            // a parse error afterwards is recorded a second time as a failure.
                            if (mErrorCode == 0) {
                                if (QIDInfo != null) {
                                    eventStatus = "Success";
                                    QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Get Connect Info", startTime, endTIme, "", "Success", "", QIDInfo.getServerUniqueID());
                                }
                                // The resources are parsed by the same rules as parseDeviceInfo:
                                // http entries set ports and unique addresses, https entries set
                                // SSL ports, and cloud_link_p2p sets the P2P flag.
                                JSONArray resultArray = jsonObject.getJSONObject("result").getJSONArray("resources");
                                newDeviceConnectionInfo = new CloudDeviceConnectionInfo();
                                for (int i = 0; i < resultArray.length(); i++) {
                                    if (resultArray.getJSONObject(i).has("type")) {
                                        if (resultArray.getJSONObject(i).getString("type").equals("wan_ip")) {
                                            if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
                                                newDeviceConnectionInfo.setExternalPort(resultArray.getJSONObject(i).getInt("port"));
                                                if (resultArray.getJSONObject(i).has("ipv4")) {
                                                    if (newDeviceConnectionInfo.getWanIpV4List().size() == 0) {
                                                        newDeviceConnectionInfo.getWanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                                    } else {
                                                        if (!newDeviceConnectionInfo.getWanIpV4List().contains(resultArray.getJSONObject(i).getString("ipv4"))) {
                                                            newDeviceConnectionInfo.getWanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                                        }
                                                    }
                                                } else if(resultArray.getJSONObject(i).has("ipv6")) {
                                                    if (newDeviceConnectionInfo.getWanIpV6List().size() == 0) {
                                                        newDeviceConnectionInfo.getWanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                                    } else {
                                                        if (!newDeviceConnectionInfo.getWanIpV6List().contains(resultArray.getJSONObject(i).getString("ipv6"))) {
                                                            newDeviceConnectionInfo.getWanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                                        }
                                                    }
                                                }
                                            } else if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
                                                newDeviceConnectionInfo.setExternalSslPort(resultArray.getJSONObject(i).getInt("port"));
                                            }
                                        } else if (resultArray.getJSONObject(i).getString("type").equals("lan_ip")) {
                                            if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
                                                newDeviceConnectionInfo.setInternalPort(resultArray.getJSONObject(i).getInt("port"));
                                                if (resultArray.getJSONObject(i).has("ipv4")) {
                                                    if (newDeviceConnectionInfo.getLanIpV4List().size() == 0) {
                                                        newDeviceConnectionInfo.getLanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                                    } else {
                                                        if (!newDeviceConnectionInfo.getLanIpV4List().contains(resultArray.getJSONObject(i).getString("ipv4"))) {
                                                            newDeviceConnectionInfo.getLanIpV4List().add(resultArray.getJSONObject(i).getString("ipv4"));
                                                        }
                                                    }
                                                } else if(resultArray.getJSONObject(i).has("ipv6")) {
                                                    if (newDeviceConnectionInfo.getLanIpV6List().size() == 0) {
                                                        newDeviceConnectionInfo.getLanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                                    } else {
                                                        if (!newDeviceConnectionInfo.getLanIpV6List().contains(resultArray.getJSONObject(i).getString("ipv6"))) {
                                                            newDeviceConnectionInfo.getLanIpV6List().add(resultArray.getJSONObject(i).getString("ipv6"));
                                                        }
                                                    }
                                                }
                                            } else if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
                                                newDeviceConnectionInfo.setInternalSslPort(resultArray.getJSONObject(i).getInt("port"));
                                            }
                                        } else if (resultArray.getJSONObject(i).getString("type").equals("ddns")) {
                                            if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
                                                newDeviceConnectionInfo.setExternalPort(resultArray.getJSONObject(i).getInt("port"));
                                                if(newDeviceConnectionInfo.getDdnsList().size() == 0) {
                                                    newDeviceConnectionInfo.getDdnsList().add(resultArray.getJSONObject(i).getString("host"));
                                                } else {
                                                    if (!newDeviceConnectionInfo.getDdnsList().contains(resultArray.getJSONObject(i).getString("host"))) {
                                                        newDeviceConnectionInfo.getDdnsList().add(resultArray.getJSONObject(i).getString("host"));
                                                    }
                                                }
                                            } else if (resultArray.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
                                                newDeviceConnectionInfo.setExternalSslPort(resultArray.getJSONObject(i).getInt("port"));
                                            }
                                        }else if (resultArray.getJSONObject(i).getString("type").equals("cloud_link_p2p")) {
                                            newDeviceConnectionInfo.setConnectByQUTK(true);
                                        }
                                    }
                                }
                                newDeviceConnectionInfo.setVlinkId(newDeviceConnectionInfo.isConnectByQUTK() ? VLINKID_QNAP_CLOUDLINKP2P : "");
                                DebugLog.log("P2PSessionJob isConnectByQUTK :"+ newDeviceConnectionInfo.isConnectByQUTK());
                                // For the P2P path, a second, blocking geo request with the
                                // 30-second timeout fills the client's public IP.
                                if (newDeviceConnectionInfo.isConnectByQUTK()) {
                                    newDeviceConnectionInfo.setClientPublicIp(getClientPublicIp());
                                }
                                return newDeviceConnectionInfo;
                            } else if (mErrorCode == 1013001) {
                                if (QIDInfo != null) {
                                    QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Get Connect Info", startTime, endTIme, "", eventStatus, "Invalid Access Token", QIDInfo.getServerUniqueID());
                                }
                                if (QIDInfo != null) {
                                    //Public Token refresh
                                    if (!QIDInfo.getQid().isEmpty()) {
                                        if (QIDInfo != null) {
                                            QCL_CloudUtil.updateQidInfoIntoDB(mContext, QIDInfo.getQid(), "", refresh_token);
                                        }
                                        if (signInQid("refresh_token", "", "", "", QIDInfo)) {
                                            return getDeviceConnectionInfo(deviceId, QIDInfo, isCallByUI);
                                        } else {
                                            return null;
                                        }
                                    } else {
                                        QCL_CloudUtil.setPublicAccessToken(mContext,"");
                                        if(signInQid("client_credentials", "", "", "", QIDInfo)) {
                                            return getDeviceConnectionInfo(deviceId, QIDInfo, isCallByUI);
                                        } else {
                                            return null;
                                        }
                                    }
                                } else {
                                    return null;
                                }
                            } else {
                                if (QIDInfo != null) {
                                    QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Get Connect Info", startTime, endTIme, "", eventStatus, "Unknown Error", QIDInfo.getServerUniqueID());
                                }
                                return null;
                            }
                        }
                    }
                } catch (CloudHttp4XxException cloudHttp4XxException) {
                    // Exceptions set the message and code and fall through to the failure
                    // analytics and the null return.
                    errorMessage = "Cloud 4xx Error";
                    mErrorCode = 9000001;
                } catch (CloudHttp5XxException cloudHttp5XxException) {
                    errorMessage = "Cloud 5xx Error";
                    mErrorCode = 9000002;
                } catch (Exception ex) {
                    errorMessage = "Exception Error";
                    DebugLog.log(ex);
                } finally {
                    DebugLog.logLoginTimeEnd("Get Cloud Device Connect Info");
                }
            } else {
                DebugLog.logLoginTimeEnd("Get Cloud Device Connect Info");
                errorMessage = "Unknown Error";
            }
            // Records the failure of any path that did not return earlier.
            if (QIDInfo != null) {
                QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Get Connect Info", startTime, endTIme, "", eventStatus, errorMessage, QIDInfo.getServerUniqueID());
            }
            return null;
        } else {
            mErrorCode = 1013001;
            return null;
        }
    }

    /**
     * Joins the values into URL-encoded form pairs joined by '&', in the set's iteration order;
     * for example client_id a and grant_type password give "client_id=a&grant_type=password".
     * Every value must be non-null, since toString is called on it.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> pair : params.valueSet()) {

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Called from another thread to abort a blocking request; the local copy keeps the check and
     * the disconnect on the same object even if the request clears the field in between.
     */
    public void cancelRequest() {
        HttpURLConnection connection = mConnection;
        if (connection != null)
            connection.disconnect();

    }

    /**
     * GET with the 30-second connect and read timeout; errors are logged and rethrown unchanged.
     */
    private String connector(String urlPath, HashMap<String, String> requestProperty, boolean useHttps) throws Exception {
        try {
            return connector(urlPath, requestProperty, useHttps, CONNECT_TIMEOUT);
        } catch (MalformedURLException malformedURLException) {
            DebugLog.log(malformedURLException);
            throw malformedURLException;
        } catch (IOException ioException) {
            DebugLog.log(ioException);
            throw ioException;
        }
    }

    /**
     * GET with retries: 5xx waits and resends, 4xx returns the error body, 200 returns the body,
     * and each line read gets a newline added. Every other status leaves no body and returns an
     * empty string, which callers then fail to parse.
     */
    private String connector(String urlPath, HashMap<String, String> requestProperty, boolean useHttps, int timeout) throws Exception {
        URL url = null;
        mConnection = null;

        BufferedReader reader;
        StringBuilder stringBuilder = null;
        int maxRetries = 0;
        try {
            url = new URL(urlPath);
            mConnection = (HttpURLConnection) url.openConnection();
            // With useHttps the connection is cast to HttpsURLConnection, so the URL must use
            // https or the cast throws.
            if (useHttps)
                mConnection = (HttpsURLConnection) url.openConnection();
            mConnection.setRequestMethod("GET");
            mConnection.setUseCaches(false);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(false);
            mConnection.setReadTimeout(timeout);
            mConnection.setConnectTimeout(timeout);
            if (requestProperty != null && requestProperty.size() > 0) {
                for (Map.Entry<String, String> entry : requestProperty.entrySet()) {
                    mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Runs up to four times: the first attempt plus MAX_API_RETRY resends on 5xx.
            for (maxRetries = 0; maxRetries <= MAX_API_RETRY; ++maxRetries) {
                int responseCode = mConnection.getResponseCode();
                DebugLog.log("connector response code: " + responseCode);
                if (500 <= responseCode && responseCode <= 510) {
                    // On the last allowed attempt a 5xx throws instead of waiting again.
                    if (maxRetries == MAX_API_RETRY)
                        throw new CloudHttp5XxException();
                    // The wait grows by one second per attempt: 1, 2, then 3 seconds.
                    int sleeptime = maxRetries + 1;
                    Thread.sleep(sleeptime * 1000);
                    DebugLog.log("connector Max try test: " + sleeptime);
                    // A used connection cannot send again, so a new one is set up with the same
                    // method, headers and timeout.
                    reopenConnection(url, "GET", requestProperty, null, timeout);
                } else if (400 <= responseCode && responseCode <= 417) {
                    InputStream inputStream = mConnection.getErrorStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    DebugLog.log("4xx StringBuilder: " + stringBuilder.toString());
                    // A 4xx with an empty body throws; a non-empty body is returned so the caller
                    // can read the service's JSON code.
                    if (stringBuilder.toString().equals(""))
                        throw new CloudHttp4XxException();
                    break;
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    break;
                }
            }
        } catch (MalformedURLException malformedURLException) {
            DebugLog.log(malformedURLException);
            throw malformedURLException;
        } catch (IOException ioException) {
            DebugLog.log(ioException);
            throw ioException;
        } finally {
            // The connection is always dropped and the field cleared, so cancelRequest afterwards
            // does nothing.
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        // Empty string when no branch read a body.
        return stringBuilder != null ? stringBuilder.toString() : "";
    }

    /**
     * POST counterpart of connector: writes the form body first and then follows the same retry
     * and reply rules, always with the 30-second timeout.
     */
    private String connectorByPost(String urlPath, HashMap<String, String> requestProperty, String params, boolean useHttps) throws Exception {
        URL url = null;
        mConnection = null;
        BufferedReader reader;
        StringBuilder stringBuilder = null;
        int maxRetries = 0;
        try {
            url = new URL(urlPath);
            mConnection = (HttpURLConnection) url.openConnection();
            if (useHttps)
                mConnection = (HttpsURLConnection) url.openConnection();
            mConnection.setRequestMethod("POST");
            mConnection.setUseCaches(false);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            mConnection.setReadTimeout(CONNECT_TIMEOUT);
            mConnection.setConnectTimeout(CONNECT_TIMEOUT);
            if (requestProperty != null && requestProperty.size() > 0) {
                for (Map.Entry<String, String> entry : requestProperty.entrySet()) {
                    mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // getQuery's output is URL-encoded ASCII, so its character count equals the byte count
            // that writeBytes sends, which fixed-length streaming requires.
            if (params != null)
                mConnection.setFixedLengthStreamingMode(params.length());

            // The body is written before getResponseCode, which sends the request.
            DataOutputStream printout = new DataOutputStream(mConnection.getOutputStream());
            if (params != null)
                printout.writeBytes(params);

            for (maxRetries = 0; maxRetries <= MAX_API_RETRY; ++maxRetries) {
                int responseCode = mConnection.getResponseCode();
                DebugLog.log("connector response code: " + responseCode);
                if (500 <= responseCode && responseCode <= 510) {
                    if (maxRetries == MAX_API_RETRY)
                        throw new CloudHttp5XxException();
                    int sleeptime = maxRetries + 1;
                    Thread.sleep(sleeptime * 1000);
                    DebugLog.log("connectorByPost Max try test: " + sleeptime);
                    // The body is passed along so the new connection sends it again.
                    reopenConnection(url, "POST", requestProperty, params, CONNECT_TIMEOUT);
                } else if (400 <= responseCode && responseCode <= 417) {
                    InputStream inputStream = mConnection.getErrorStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    DebugLog.log("4xx StringBuilder: " + stringBuilder.toString());
                    if (stringBuilder.toString().equals(""))
                        throw new CloudHttp4XxException();
                    break;
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line + "\n");
                    }
                    break;
                }
            }
        } catch (MalformedURLException malformedURLException) {
            DebugLog.log(malformedURLException);
            throw malformedURLException;
        } catch (IOException ioException) {
            DebugLog.log(ioException);
            throw ioException;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        return stringBuilder != null ? stringBuilder.toString() : "";
    }

    /**
     * Replaces mConnection with a fresh connection set up like the first one, so the next
     * getResponseCode sends the request again. For POST the body is written again.
     */
    private void reopenConnection(URL url, String method, HashMap<String, String> requestProperty, String params, int timeout) throws IOException {
        mConnection.disconnect();
        // The new connection replaces mConnection, so cancelRequest and the caller's finally act
        // on it.
        mConnection = (HttpURLConnection) url.openConnection();
        mConnection.setRequestMethod(method);
        mConnection.setUseCaches(false);
        mConnection.setDoInput(true);
        // Output is turned on only for POST; a GET sends no body.
        mConnection.setDoOutput("POST".equals(method));
        mConnection.setReadTimeout(timeout);
        mConnection.setConnectTimeout(timeout);
        if (requestProperty != null && requestProperty.size() > 0) {
            for (Map.Entry<String, String> entry : requestProperty.entrySet()) {
                mConnection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // A POST body must be written again on each new connection before getResponseCode, with
        // the same fixed length as before.
        if ("POST".equals(method)) {
            if (params != null)
                mConnection.setFixedLengthStreamingMode(params.length());
            DataOutputStream printout = new DataOutputStream(mConnection.getOutputStream());
            if (params != null)
                printout.writeBytes(params);
        }
    }

    /**
     * Fixed flags that do not read mCloudServerSiteType.
     */
    public static boolean useAlphaSite() {
        return false;
    }

    public static boolean useProductionSite() {
        return true;
    }

    /**
     * Asks the device service for the caller's public IP, preferring IPv4, and stores it in
     * mDeviceIp. It returns false if the request, the parse or the code fails; mDeviceIp is
     * written in every case, empty on failure.
     */
    public boolean getGeoInfo(boolean isInChina, int timeout) {
        boolean success = true;
        String ip = "";
        // No port is added, so the default https port applies, and no app headers or token are
        // sent.
        String url = "https://" + getVlinkConnectDomain(isInChina) + VLINK_UTILITY_GEO_SEARCH;
        String responseValue;
        try {
            DebugLog.log("getGeoInfo: " + url);
            responseValue = connector(url, null, true, timeout);
            JSONObject root = new JSONObject(responseValue);
            DebugLog.log("getGeoInfo: " + responseValue);

            // A reply without a code counts as -1 and fails.
            int error_code = root.optInt("code", -1);
            if (error_code == 0) {
                JSONObject geo_info = root.getJSONObject("result");

                ip = geo_info.optString("public_ip", "");
                if(ip.isEmpty()) {
                    ip = geo_info.optString("public_ipv6", "");
                }
            } else {
                success = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            success = false;
        }

        mDeviceIp = ip;
        return success;

    }

    /**
     * Runs getGeoInfo for the current region with the 30-second timeout and returns the IP it
     * stored, or an empty string when it failed.
     */
    private String getClientPublicIp() {

        getGeoInfo(QCL_RegionUtil.isInChina(mContext), CONNECT_TIMEOUT);

        return mDeviceIp;
    }

    /**
     * Returns the live list that fetchOrganizationDeviceList clears and refills.
     */
    public ArrayList<CloudDeviceInfo> getOrganizationDeviceList() {
        return mOrganizationDeviceList;
    }

    /**
     * Returns the live list that fetchQidMeOrganization clears and refills.
     */
    public ArrayList<OrganizationInfo> getOrganizationList() {
        return mOrganizationList;
    }

    /**
     * The app id and key as loaded from the assets; empty when loading failed or no context was
     * given.
     */
    public String getAppId() {
        return  mAppId;
    }

    public String getAppKey() {
        return  mAppKey;
    }
}
