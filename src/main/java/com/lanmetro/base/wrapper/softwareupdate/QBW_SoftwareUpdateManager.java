/*
 * Checks whether a newer build of the app exists, either by downloading a release XML and parsing
 * it, or through Google Play's in-app update service, and then drives the matching dialogs and
 * install steps. The XML check returns a download URL, "0" or "2". getSoftwareUpdateStatus stores
 * that result in a static field that checkSoftwareUpdateOrNewFeatureIsShowing reads later, and
 * checkAppUpdateWhenResume posts it to showMessageDialogOnceEvent for the observer set up by
 * setAppUpdateObserver. The Play path caches AppUpdateInfo in a static field, so startUpdateApp
 * needs checkAppUpdateWithGoogleService or handleAppUpdateInfoForResume to have run first. All
 * state is static and shared across callers and threads.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.lanmetro.base.ui.activity.about.QBU_SoftwareUpdateManager;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.debugver.TestSpecificVersion;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * To check software update status.
 */

public class QBW_SoftwareUpdateManager extends QBU_SoftwareUpdateManager {
    public static final String TAG = QBW_SoftwareUpdateManager.class.getSimpleName();
    public static final String DEBUG_TAG = "[QBW][SOFWARE UPDATE MANAGER]--- ";
    /**
     * Milliseconds, applied separately to connecting and to reading, so one slow request can take
     * longer than five seconds in total.
     */
    public static final int TIMEOUT = 5000;
    public static ActivityResultLauncher<IntentSenderRequest> mActivityResultLauncher;

    /**
     * Last result stored by getSoftwareUpdateStatus: a download URL, "0" or "2", and empty until
     * that background check finishes; checkSoftwareUpdateOrNewFeatureIsShowing only acts on it
     * when it contains "http".
     */
    private static String softwareUpdateStatus = "";
    /**
     * Written only when a check finds a download URL, so a later check that finds nothing leaves
     * the previous version here.
     */
    private static String newVersion = "";
    /**
     * Starts true so the release dialog is not blocked before any check; rewritten by each check
     * that gets a non-empty response.
     */
    private static boolean mIsValidAndroidVersion = true;
    /**
     * Once set from the test configuration, it replaces the default release URLs for later checks,
     * since nothing in this class clears it.
     */
    private static String mCustomSoftwareReleaseSite = "";

    /**
     * flag used for showing appUpdate downloading message once
     */
    private static boolean mShowDownloadingMsg = false;

    /**
     * app update info got from google play service
     */
    private static AppUpdateInfo mAppUpdateInfo;

    /**
     * Passed to AppUpdateOptions.newBuilder by both places that start a Play update flow; as a
     * static int it is 0 unless assigned.
     */
    private static int mAppUpdateType;

    private static ProgressDialog downloadProgressDialog;

    /**
     * Returns the version found by the last check that produced a download URL, or an empty string
     * before any such check.
     */
    public static String getNewVersion()
    {
        return newVersion;
    }

    /**
     * Blocking network call, so it must run off the main thread, as Android rejects network access
     * there. It returns the first download URL when the XML lists a newer version for this app,
     * "0" when there is no newer version, no URL, or the device SDK is outside the listed range,
     * and "2" on any exception or when the response or parse result is empty.
     */
    public static String checkSoftwareUpdateStatus(Context context, String appName)
    {
        QCL_AndroidDevice.isGooglePlayServicesAvailable(context);
        DebugLog.log("google play service not available or ENABLE_GOOGLE_IN_APP_UPDATE flag is false");

        TestSpecificVersion testSpecificVersion = new TestSpecificVersion(context);
        String[] testWeb = testSpecificVersion.getTestWeb();

        // The test configuration switches to a custom release site only when its first entry is
        // "1"; an empty second entry is replaced by a built-in test address.
        if(testWeb != null) {
            DebugLog.log("checkSoftwareVersion() called, IS_SW_UPDATE_USE_TEST_WEB:" + testWeb[0] + ", " + testWeb[1]);
            if ("1".equals(testWeb[0])) {
                if(testWeb[1].isEmpty())
                    testWeb[1] = "http://203.0.113.10/SoftwareReleaseSSS.xml";

                setCustomSoftwareReleaseSite(testWeb[1]);
            }
        }else{
            DebugLog.log("checkSoftwareVersion() called, IS_SW_UPDATE_USE_TEST_WEB is null");
        }


            String destUrl;
            String result;
            try {

                // Resolved on every call, so a custom site set just above takes effect in this
                // same check.
                destUrl = getDestUrl(context);
                DebugLog.log(DEBUG_TAG + destUrl);

                // getRequest returns "" on failure, which skips the parsing below and falls
                // through to the final "2".
                result = getRequest(destUrl, context.getApplicationContext());
                DebugLog.log(DEBUG_TAG + result);

                if (!TextUtils.isEmpty(result)) {
                    // The Jackson pass only feeds the SDK range check; if it fails,
                    // softwareUpdateInfo stays null and isValidAndroidVersion treats the device as
                    // allowed, so the SAX pass below still runs.
                    SoftwareUpdateInfo softwareUpdateInfo = null;
                    try {
                        softwareUpdateInfo = getXmlObjectMapper().readValue(result, SoftwareUpdateInfo.class);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }

                    // Kept in the static field so checkSoftwareUpdateOrNewFeatureIsShowing can
                    // suppress the release dialog on unsupported devices.
                    mIsValidAndroidVersion = isValidAndroidVersion(context, softwareUpdateInfo);
                    if (!mIsValidAndroidVersion)
                        return "0";


                    // The same response text is parsed a second time with SAX, which yields the
                    // version comparison and download URLs.
                    InputStream inStream = new ByteArrayInputStream(result.getBytes());
                    XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

                    if (xmlReader != null) {
                        // do not resolve external entities from the downloaded xml
                        try {
                            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }

                        // A missing package throws here, and the outer catch turns that into "2".
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                        // Without a caller-given name, the handler matches entries against this
                        // app's package name.
                        QBW_XmlSoftwareReleaseParser MyExampleHandler = new QBW_XmlSoftwareReleaseParser();
                        if (appName != null && appName.length() > 0) {
                            MyExampleHandler.setmApplicationName(appName);
                        } else
                            MyExampleHandler.setmApplicationName(packageInfo.packageName);
                        MyExampleHandler.setmPlatformName("Android");
                        String curr_version = packageInfo.versionName;

                        // A version name without a dot gets the version code appended, so
                        // versionName "5" with versionCode 120 is compared as "5.120".
                        if (!curr_version.contains(".")) {
                            curr_version += "." + packageInfo.versionCode;
                        }

                        MyExampleHandler.setOriVersion(curr_version);
                        xmlReader.setContentHandler(MyExampleHandler);
                        InputSource inputSource = new InputSource();
                        inputSource.setByteStream(inStream);
                        // The handler collects its result while parsing; it is read back through a
                        // static accessor rather than from this instance.
                        xmlReader.parse(inputSource);

                        QBW_XmlSoftwareReleaseResult xmlParserData = QBW_XmlSoftwareReleaseParser.getXMLData();
                        if (xmlParserData != null) {
                            if (xmlParserData.isHasNewVersion()) {
                                // Reports an update only when there is a non-empty first URL; a
                                // new version with an empty or missing list still gives "0".
                                if (xmlParserData.getDownloadUrlList() != null && xmlParserData.getDownloadUrlList().size() > 0 && xmlParserData.getDownloadUrlList().get(0).length() > 0) {
                                    newVersion = xmlParserData.getNewVersion();
                                    return xmlParserData.getDownloadUrlList().get(0);
                                } else return "0";
                            } else return "0";

                        }
                    }
                }

            } catch (Exception e) {
                // Covers network, SAX setup and parse errors alike, so callers see every failure
                // as "2".
                DebugLog.log(DEBUG_TAG + e);
                return "2";
            }

        // Reached when the response was empty, no XMLReader was created, or the parser produced no
        // data.
        return "2";
    }

    /**
     * A non-empty custom site wins; otherwise the region check picks one of two fixed release-XML
     * URLs.
     */
    private static String getDestUrl(Context context) {
        if (mCustomSoftwareReleaseSite != null && !mCustomSoftwareReleaseSite.isEmpty())
            return mCustomSoftwareReleaseSite;
        else{   //check user cell, if user in china, use China xml
            return QCL_RegionUtil.isInChina(context) ? "https://update-cn.vendor.example/SoftwareReleaseS.xml" : "https://update.vendor.example/SoftwareReleaseS.xml";
        }
    }

    /**
     * Returns the whole body with each line ended by "\n", or "" when the request fails before any
     * reading starts; a failure part-way through reading returns the text read so far.
     */
    private static String getRequest(String path, Context context) {
        StringBuilder result = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        try {

            // HTTPS handling is chosen by a substring test on the whole path, not by parsing the
            // scheme.
            if (path.contains("https")) {
                URL url = new URL(path);
                HttpsURLConnection httpsUrl = (HttpsURLConnection) url.openConnection();
                connection = httpsUrl;
                httpsUrl.setUseCaches(false);
                httpsUrl.setDoOutput(false);
                httpsUrl.setDoInput(true);
                httpsUrl.setRequestMethod("GET"); //connection_method https
                httpsUrl.setConnectTimeout(TIMEOUT);
                httpsUrl.setReadTimeout(TIMEOUT);
                httpsUrl.connect();

                reader = new BufferedReader(new InputStreamReader(httpsUrl.getInputStream()));
            } else {
                URL url = new URL(path);
                HttpURLConnection urlConnection = null;
                urlConnection = (HttpURLConnection) url.openConnection();
                connection = urlConnection;

                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET"); //connection_method http
                urlConnection.setConnectTimeout(TIMEOUT);
                urlConnection.setReadTimeout(TIMEOUT);
                urlConnection.connect();

                // getResponseCode is logged only on the plain HTTP branch; neither branch checks
                // the code, and an error status makes getInputStream throw into the catch below.
                DebugLog.log("Connection_response_code" + urlConnection.getResponseCode());

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }

            // The builder is created only after the connection opens, which is what makes an early
            // failure return "" instead of partial text.
            result = new StringBuilder();
            String line = "";
            String LineSeparator = "\n";
            while ((line = reader.readLine()) != null) {
                result.append(line + LineSeparator);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("getRequest failed : " + e);
        } finally {
            // Runs on success and failure, so the connection is released even when reading throws.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result != null ? result.toString() : "";
    }

    /**
     * Shows at most one dialog and returns true if it did: the new-feature dialog takes precedence
     * over the new-release dialog. Errors are logged and give false.
     */
    public static boolean checkSoftwareUpdateOrNewFeatureIsShowing(Context ctx) {
        PackageInfo packageInfo = null;
        PackageManager packageManager = ctx.getPackageManager();

        // If this lookup fails, packageInfo stays null and the versionName read below throws into
        // the outer catch, giving false.
        try {
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        try {

            //Auto Software Update
            DebugLog.log("[SoftUpdate] - mIsValidAndroidVersion:" + mIsValidAndroidVersion);
            // New Feature
            String softwareVersion = QCL_SoftwareUpdateHelper.getSoftwareVersion(ctx);
            String currVersion = packageInfo.versionName;

            // On first run the stored version is empty, so the current version is saved and the
            // comparison below cannot show the feature dialog.
            if(softwareVersion.length() == 0) {
                QCL_SoftwareUpdateHelper.setSoftwareVersion(ctx, currVersion);
                softwareVersion = currVersion;
            }

            // The feature dialog appears when the installed version is newer than the stored one;
            // this method does not update the stored version itself.
            if (currVersion != null && softwareVersion != null && currVersion.length() > 0 && softwareVersion.length() > 0) {
                // Versions compare part by part as numbers, so "1.10" sorts after "1.9".
                if (QBW_XmlSoftwareReleaseParser.compareVersion(currVersion, softwareVersion) > 0) {

                    QBU_DialogManagerV2.showSoftwareFeatureDialog(ctx, currVersion);
                    return true;
                }
            }

            // Only a URL passes the "http" test, so "0", "2" and an empty status never show the
            // release dialog.
            if (QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(ctx) && softwareUpdateStatus != null && softwareUpdateStatus.length() > 0 && softwareUpdateStatus.contains("http")) {

                if (mIsValidAndroidVersion) {
                    QBU_DialogManagerV2.showNewVersionReleaseDialog(ctx, softwareUpdateStatus, getNewVersion(), true);
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }


    /**
     * Returns false only when an application entry named like this package lists system
     * requirements and the device SDK lies outside them. A null parse result, no matching entry, a
     * missing or non-numeric minimum, or any exception all give true, and a missing or non-numeric
     * maximum means no upper bound. The first matching entry with requirements decides.
     */
    private static boolean isValidAndroidVersion(Context ctx, SoftwareUpdateInfo softwareUpdateInfo) {
        if(softwareUpdateInfo == null) {
            DebugLog.log("[SoftUpdate] - softwareUpdateInfo is null");
            return true;
        }

        boolean result = false;
        try {
            // A missing Utility or application list throws a NullPointerException, which the outer
            // catch turns into true.
            for(SoftwareUpdateInfo.Utility.Application app : softwareUpdateInfo.getUtility().getApplication()) {
                if(app.getApplicationName().equals(ctx.getPackageName())) {

                    if(app.getPlatform().getSoftware().getSystemRequirements() != null) {
                        DebugLog.log("[SoftUpdate] - DeviceSDK:" + Build.VERSION.SDK_INT);
                        DebugLog.log("[SoftUpdate] - androidSDK:" + app.getPlatform().getSoftware().getSystemRequirements().getAndroidSDK());
                        DebugLog.log("[SoftUpdate] - maxAndroidSDK:" + app.getPlatform().getSoftware().getSystemRequirements().getMaxAndroidSDK());

                        int minAndroidSDK;
                        int maxAndroidSDK;

                        try {
                            minAndroidSDK = Integer.valueOf(app.getPlatform().getSoftware().getSystemRequirements().getAndroidSDK());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;    //has exception, ignore system requirements
                        }

                        try {
                            maxAndroidSDK = Integer.valueOf(app.getPlatform().getSoftware().getSystemRequirements().getMaxAndroidSDK());
                        } catch (Exception e) {
                            e.printStackTrace();
                            maxAndroidSDK = Integer.MAX_VALUE;
                        }

                        // Both bounds are inclusive: with androidSDK "21" and maxAndroidSDK "33",
                        // SDK 33 passes and SDK 34 fails.
                        result = Build.VERSION.SDK_INT >= minAndroidSDK && Build.VERSION.SDK_INT <= maxAndroidSDK;
                        DebugLog.log("[SoftUpdate] - result:" + result);
                        return result;
                    } else {
                        DebugLog.log("[SoftUpdate] - androidSDK is null");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;//has exception, ignore system requirements
        }

        return true;
    }

    /**
     * A new mapper is built per call. Unknown elements are skipped instead of failing, and names
     * match regardless of case, so an element such as ApplicationName still binds to
     * applicationName.
     */
    private static ObjectMapper getXmlObjectMapper() {
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
        );

        xmlMapper.configure(
                MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES,
                true
        );
        return xmlMapper;
    }

    /**
     * The future always completes normally, never exceptionally: "4" when an update is already
     * downloaded, "1" when an update is available and allowed, "3" when a developer-triggered
     * update is in progress, "0" otherwise, and "2" when the Play request fails. The info is
     * cached in mAppUpdateInfo for startUpdateApp.
     */
    private static CompletableFuture<String> checkAppUpdateWithGoogleService(Context ctx) {
        CompletableFuture<String> future = new CompletableFuture();

        AppUpdateManager mAppUpdateManager = AppUpdateManagerFactory.create(ctx);

        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            mAppUpdateInfo = appUpdateInfo;
            int available_ver_code = appUpdateInfo.availableVersionCode();

            DebugLog.log("updateAvailability= " + appUpdateInfo.updateAvailability() +
                    ",  availableVersionCode= " + available_ver_code +
                    ",  installStatus= " + appUpdateInfo.installStatus() +
                    ", cur app ver code= " + getInstallAppInfo(ctx, ctx.getPackageName()).versionCode +
                    ", cur app ver name= " + getInstallAppInfo(ctx, ctx.getPackageName()).versionName);

            //caching the available version for future use
            QCL_SoftwareUpdateHelper.setAutoSoftwareUpdateAvailableVersion(ctx, String.valueOf(available_ver_code));


            // Checked first, so a finished download reports "4" even if Play also reports an
            // update as available.
            if (appUpdateInfo.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
                DebugLog.log("Update app downloaded");
                future.complete("4");

            } else if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE
                    && (appUpdateInfo.isUpdateTypeAllowed(0) || appUpdateInfo.isUpdateTypeAllowed(1))) {

                    // The two types tested above are the AppUpdateType values 0 and 1, flexible
                    // and immediate, so either one qualifies.
                    DebugLog.log("Update available, ver= " + available_ver_code);
                    future.complete("1");


            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                DebugLog.log("Update in progress");
                future.complete("3");

            } else {
                DebugLog.log("Update not available, ver= " + available_ver_code);
                future.complete("0");
            }
        }).addOnFailureListener(e -> {
            DebugLog.log(e.getMessage());
            future.complete("2");
        });

        return future;
    }

    /**
     * Called from the background thread in getSoftwareUpdateStatus with the result of
     * checkSoftwareUpdateStatus.
     */
    public static void setSoftwareUpdateStatus(String result) {
        QBW_SoftwareUpdateManager.softwareUpdateStatus = result;
    }

    private static void setCustomSoftwareReleaseSite(String url) {
        mCustomSoftwareReleaseSite = url;
    }

    /**
     * Jackson binds to the fields directly and ignores the getters and setters. The nested classes
     * mirror the XML tree Utility, Application, Platform, Software, SystemRequirements; only the
     * SDK limits are read by this class.
     */
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
            fieldVisibility = JsonAutoDetect.Visibility.ANY,
            setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class SoftwareUpdateInfo {
        private Utility utility;

        public Utility getUtility() {
            return utility;
        }

        public void setUtility(Utility utility) {
            this.utility = utility;
        }

        public static class Utility {
            /**
             * Repeated Application elements sit directly under Utility with no wrapper element,
             * and together they form this list.
             */
            @JacksonXmlElementWrapper(useWrapping = false)
            private List<Application> application;

            public List<Application> getApplication() {
                return application;
            }

            public void setApplication(List<Application> application) {
                this.application = application;
            }

            public static class Application {
                private String applicationName;
                private Platform platform;

                public String getApplicationName() {
                    return applicationName;
                }

                public void setApplicationName(String applicationName) {
                    this.applicationName = applicationName;
                }

                public Platform getPlatform() {
                    return platform;
                }

                public void setPlatform(Platform platform) {
                    this.platform = platform;
                }

                public static class Platform {
                    private String platformName;
                    private Software software;

                    public String getPlatformName() {
                        return platformName;
                    }

                    public void setPlatformName(String platformName) {
                        this.platformName = platformName;
                    }

                    public Software getSoftware() {
                        return software;
                    }

                    public void setSoftware(Software software) {
                        this.software = software;
                    }

                    public static class Software {
                        private SystemRequirements systemRequirements;

                        public SystemRequirements getSystemRequirements() {
                            return systemRequirements;
                        }

                        public void setSystemRequirements(SystemRequirements systemRequirements) {
                            this.systemRequirements = systemRequirements;
                        }

                        public static class SystemRequirements {
                            /**
                             * Kept as strings and parsed by isValidAndroidVersion, so a bad value
                             * only disables that bound instead of failing deserialization.
                             */
                            private String androidSDK;
                            private String maxAndroidSDK;

                            public String getAndroidSDK() {
                                return androidSDK;
                            }

                            public void setAndroidSDK(String androidSDK) {
                                this.androidSDK = androidSDK;
                            }

                            public String getMaxAndroidSDK() {
                                return maxAndroidSDK;
                            }

                            public void setMaxAndroidSDK(String maxAndroidSDK) {
                                this.maxAndroidSDK = maxAndroidSDK;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the package cannot be found.
     */
    private static PackageInfo getInstallAppInfo(Context context, String app_package_name)
    {
        PackageInfo pinfo = null;
        try{
            pinfo = context.getPackageManager().getPackageInfo(app_package_name, 0);

        } catch( Exception e)
        {
            return null;
        }

        return pinfo;
    }

    /**
     * Asks Play Core to install an update that has already downloaded; this only has an effect in
     * that state.
     */
    public static void startInstallDownloadedApp(Context context)
    {
        AppUpdateManager mAppUpdateManager = AppUpdateManagerFactory.create(context);

        mAppUpdateManager.completeUpdate();
    }

    /**
     * Registers an install-state listener, then starts the Play update flow with the cached
     * mAppUpdateInfo and mAppUpdateType, so a check must have stored that info first. The listener
     * removes itself on INSTALLED, FAILED, CANCELED or UNKNOWN; after DOWNLOADED it stays
     * registered.
     */
    public static void startUpdateApp(Context context, ActivityResultLauncher<IntentSenderRequest> activityResultLauncher)
    {
        AppUpdateManager mAppUpdateManager = AppUpdateManagerFactory.create(context);

        InstallStateUpdatedListener installStateUpdatedListener = new
                InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state) {
                        switch (state.installStatus()) {
                            case InstallStatus.DOWNLOADED:
                                DebugLog.log("DOWNLOADED");
                                // Reset so that the next download shows its toast again.
                                mShowDownloadingMsg = false;
                                break;

                            case InstallStatus.INSTALLING:
                                DebugLog.log("INSTALLING");
                                break;

                            case InstallStatus.PENDING:
                                DebugLog.log("PENDING");
                                break;

                            case InstallStatus.INSTALLED:
                                DebugLog.log("INSTALLED");
                                //remove listener
                                mAppUpdateManager.unregisterListener(this);
                                break;

                            case InstallStatus.DOWNLOADING:
                                DebugLog.log("DOWNLOADING");
                                // DOWNLOADING is reported many times during one download; the flag
                                // limits the toast and Play Store page to the first report.
                                if (!mShowDownloadingMsg) {
                                    mShowDownloadingMsg = true;
                                    Toast.makeText(context, context.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                                    openGooglePlayAppPage(context);
                                }
                                break;

                            case InstallStatus.UNKNOWN:
                            case InstallStatus.FAILED:
                            case InstallStatus.CANCELED:
                                DebugLog.log("installStatus= " + state.installStatus());
                                mShowDownloadingMsg = false;

                                //remove listener
                                mAppUpdateManager.unregisterListener(this);
                                break;

                            default:
                                break;
                        }
                    }
                };

        mAppUpdateManager.registerListener(installStateUpdatedListener);

        // Without a launcher the listener stays registered, but no update flow is started.
        if (activityResultLauncher != null)
            mAppUpdateManager.startUpdateFlowForResult(
                    mAppUpdateInfo,
                    activityResultLauncher,
                    AppUpdateOptions.newBuilder(mAppUpdateType).build());

    }

    private static void openGooglePlayAppPage(Context context)
    {
        // A market: URI opens this app's Play Store page; it needs an app that handles that
        // scheme.
        String url = String.format("market://details?id=%s", context.getPackageName());

        PackageManager packageManager = context.getPackageManager();

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);

    }

    /**
     * Runs the XML check on a one-off single-thread executor and posts its result to
     * showMessageDialogOnceEvent. Calling shutdown right after submitting still lets the queued
     * check finish; it only stops the executor taking new work, so its thread ends afterwards.
     */
    public static void checkAppUpdateWhenResume(Context context, ActivityResultLauncher<IntentSenderRequest> activityResultLauncher)
    {
        QCL_AndroidDevice.isGooglePlayServicesAvailable(context);
        DebugLog.log("google play service not available");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        CompletableFuture.runAsync(() -> {
            String resultedForSWUpdate = QBW_SoftwareUpdateManager.checkSoftwareUpdateStatus(context, context.getPackageName());
            DebugLog.log("[checkAppUpdate] resultedForSWUpdate= " + resultedForSWUpdate);

            // postValue is needed because this runs on the worker thread; observers receive the
            // value on the main thread.
            showMessageDialogOnceEvent.postValue(resultedForSWUpdate);

        }, executor);
        executor.shutdown();
    }

    /**
     * Resumes an update that is already running, installs one that has finished downloading, and
     * otherwise starts a new flow on the common pool. The given info is cached first, because
     * startUpdateApp reads it from the static field.
     */
    private static void handleAppUpdateInfoForResume(ActivityResultLauncher<IntentSenderRequest> activityResultLauncher, AppUpdateManager mAppUpdateManager, Context context, AppUpdateInfo appUpdateInfo) {
        mAppUpdateInfo = appUpdateInfo;

        DebugLog.log("updateAvailability= " + appUpdateInfo.updateAvailability() + ", mAppUpdateType = " + mAppUpdateType + ", installStatus= " + appUpdateInfo.installStatus());
        if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // If an in-app update is already running, resume the update.
            if (activityResultLauncher != null) {
                AppUpdateOptions appUpdateOptions = AppUpdateOptions.newBuilder(mAppUpdateType)
                        .build();


                mAppUpdateManager.startUpdateFlowForResult(
                        mAppUpdateInfo,
                        activityResultLauncher,
                        appUpdateOptions);
            }
        } else if (appUpdateInfo.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
            mAppUpdateManager.completeUpdate();
        } else {
            CompletableFuture.runAsync(() -> QBW_SoftwareUpdateManager.startUpdateApp(context, activityResultLauncher));
        }
    }

    /**
     * Carries check results from background work to the observer registered in
     * setAppUpdateObserver.
     */
    public static SingleLiveEvent<String> showMessageDialogOnceEvent = new SingleLiveEvent<>();

    public static String resultedForSWUpdate = "0";

    /**
     * Observes update check results and shows the matching dialog.
     */
    public static void setAppUpdateObserver(Activity activity) {
        // The application context is used for strings and the update manager, and the activity is
        // used for dialogs.
        Context context = activity.getApplicationContext();

        // The activity must be a LifecycleOwner or this cast throws; the observer follows that
        // activity's lifecycle.
        showMessageDialogOnceEvent.observe((LifecycleOwner) activity, new Observer<String>() {
            @Override
            public void onChanged(String result) {
                String fail_msg = "";

                // "4" installs a downloaded update, "5" shows a failure message, and "0" and "2"
                // do nothing. Any other non-empty value, such as the URL from
                // checkSoftwareUpdateStatus, is treated as a release to offer when auto update is
                // enabled.
                switch (result) {
                    case "4":
                        startInstallDownloadedApp(context);
                        break;
                    case "5":
                        fail_msg = context.getString(R.string.str_app_upgrade_fail);
                        break;
                    case "0":
                    case "2":
                        break;
                    default:
                        if(!result.isEmpty() && QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(context)){

                            // This is the version found by the background check that posted the
                            // result.
                            String newVersion = getNewVersion();
                            // The URL posted by the background check is handed to the dialog.
                            String softwareUpdateStatus = result;
                            QBU_DialogManagerV2.showNewVersionReleaseDialog(activity, softwareUpdateStatus, newVersion, false);
                        }
                        break;
                }

                if (!fail_msg.isEmpty()) {
                    QBU_DialogManagerV2.showMessageDialog(activity, null, fail_msg, true, R.string.ok, null);
                }
            }
        });

    }

    /**
     * Deletes a previously downloaded apk and checks the update status in the background.
     */
    public static void getSoftwareUpdateStatus(Context context, String appName) {
        // Deletes any previously downloaded apk, then runs the XML check on a new thread and
        // stores its result in softwareUpdateStatus. The status keeps its old value until that
        // thread finishes.
        try {

            // An apk is deleted only when a software name has been stored; the deletion runs as
            // its own task, separate from the check.
            if (QCL_SoftwareUpdateHelper.getSoftwareName(context) != null && QCL_SoftwareUpdateHelper.getSoftwareName(context).length() > 0) {
                //delete the downloaded apk
                QCL_SoftwareUpdateHelper.deleteFileTask dFile = new QCL_SoftwareUpdateHelper.deleteFileTask(context);
                dFile.execute(QCL_SoftwareUpdateHelper.getSoftwareName(context));
            }

            // A separate thread is needed because checkSoftwareUpdateStatus makes a blocking
            // network request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setSoftwareUpdateStatus(QBW_SoftwareUpdateManager.checkSoftwareUpdateStatus(context, appName));
                }
            }).start();

        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
