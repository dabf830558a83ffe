/*
 * Serves as the app's launch splash screen. onCreate loads saved preferences, screen size and
 * debug flags into static SystemConfig fields that other screens read, starts a server controller
 * on a background thread and loads stored certificates. getNextPageIntent refreshes a few more
 * flags and then builds the intent for the next page: the login screen with action "fromSplash"
 * when the tutorial has run before, otherwise the tutorial. The server received in the launch
 * intent is forwarded as the "server" extra. A Back or Home key press sets mCancel, and after that
 * getNextPageIntent returns an intent with no target class.
 */
package com.zendavel.qphoto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.login.QphotoTutorialActivity;
import com.lanmetro.base.ui.activity.splash.QBU_Splash;
import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateManager;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.util.Timer;

public class QPhoto extends QBU_Splash {
    /**
     * Passed to the base splash's setTimeout in onCreate, and only when automatic software update
     * checking is enabled.
     */
    private final static int TIME_JUMPTONEXTPAGE = 5000;
    /**
     * Set by a Back or Home key press; once true, getNextPageIntent sets neither a target class
     * nor the server extra.
     */
    private boolean mCancel = false;
    private Timer mTaskScheduler = null;
    private QBW_ServerController mServerController = null;
    /**
     * Read from the "server" parcelable extra of the launching intent in onCreate and forwarded
     * unchanged to the next page; stays null when the intent carries none.
     */
    protected QCL_Server SelServer = null;

    /**
     * Global flags are recomputed on every call before the target is chosen, so auto-login, debug
     * toast and thumbnail display reflect the preferences at that moment rather than at onCreate.
     */
    protected Intent getNextPageIntent()
    {
        Intent SplashShowIntent = new Intent();
        // The preference sets the auto-login flag first, defaulting to false when the key was
        // never written; the controller check below can still turn it off.
        if (getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("auto_login", false)) {
            QPhotoLogin.useAutoLogin = true;
            DebugLog.log("loadInitImage: QPhotoLogin.useAutoLogin = true");
        } else {
            QPhotoLogin.useAutoLogin = false;
            DebugLog.log("loadInitImage: QPhotoLogin.useAutoLogin = false");
        }

        // mServerController is assigned by the thread started in onCreate, so it can still be null
        // here if that thread has not run yet; in that case the preference value stands.
        if(mServerController != null)
        {
            // Status 2: the server controller is still in an activating operation
            if(mServerController.getStatus() == 2)
            {
                QPhotoLogin.useAutoLogin = false;
            }
        }

        SystemConfig.WEBDAV_TURNON = 0;

        int flags = getApplicationInfo().flags;
        boolean isDebugApp = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Only a debuggable build reads debug toasts from the "debug_toast" preference; a release
        // build forces 0 whatever is stored.
        if (isDebugApp){
            SystemConfig.ENABLE_DEBUG_TOAST = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("debug_toast", 0);
        }else {
            SystemConfig.ENABLE_DEBUG_TOAST = 0;
        }
        QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(QPhoto.this));

        // Defaults to 1 when the preference is absent.
        SystemConfig.DISPLAY_PHOTO_THUMB = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("display_photo_thumb_on_listing", 1);

        if(!mCancel)
        {
            SplashShowIntent.putExtra("server", SelServer);
            // secondLaunch is 0 when QBU_Tutorial reports first-run mode and 1 otherwise; 1 routes
            // to QPhotoLogin with action "fromSplash", and 0 routes to the tutorial activity.
            Constants.secondLaunch = QBU_Tutorial.isFirstTimeRunMode(QPhoto.this)? 0 : 1;
            if (Constants.secondLaunch == 1) {
                SplashShowIntent.setAction("fromSplash");
                SplashShowIntent.setClass(QPhoto.this, QPhotoLogin.class);
            } else {
                SplashShowIntent.setClass(QPhoto.this, QphotoTutorialActivity.class);
            }
        }
        return SplashShowIntent;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getIDimgProtraitSplash() {
        return R.drawable.ic_portrait_splash;
    }

    @Override
    protected int getIDimgLandscapeSplash() {
        return R.drawable.ic_landscape_splash;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the launching intent has no "server" extra, SelServer becomes null.
        Intent intent = getIntent();
        if(intent != null) {
            SelServer = intent.getParcelableExtra("server");
        }
        super.onCreate(savedInstanceState);
        // When this activity is not the task root and was started as a plain launcher MAIN intent,
        // the app already has a task running; finishing here avoids placing a second splash on top
        // of it and skips the rest of setup.
        if (!isTaskRoot()) {
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        if(QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)) {
            setTimeout(TIME_JUMPTONEXTPAGE);
            QBW_SoftwareUpdateManager.getSoftwareUpdateStatus(QPhoto.this, "");
        }

        SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = DebugLog.isEnableDebugMode(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
        int flags = getApplicationInfo().flags;
        boolean isDebugApp = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Logging is on for debuggable builds, and for release builds only when the internal debug
        // mode flag read just above is set.
        DebugLog.setEnable(getApplicationContext(), isDebugApp || SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);

        LogReporter.isLogReorterEnabled(QPhoto.this, getString(R.string.DEBUG_LOG_FILTER));

        // Controller construction and init run off the main thread, which is why getNextPageIntent
        // must allow mServerController to still be null.
        new Thread(new Runnable() {
            public void run() {
                mServerController = new QBW_ServerController(getApplicationContext());
                mServerController.init();
            }
        }).start();

        QBW_QidHelper.updateAllQIDInfoByThread(this);

        // For Scree size
        Display display = getWindowManager().getDefaultDisplay();
        SystemConfig.WINDOW_WIDTH = display.getWidth();
        SystemConfig.WINDOW_HEIGHT = display.getHeight();
        DebugLog.log("width: " + SystemConfig.WINDOW_WIDTH + ", height: " + SystemConfig.WINDOW_HEIGHT);
        // Fills the shared SystemConfig.DISPLAY_METRICS object in place, then DENSITY_DPI is
        // copied out of it.
        display.getMetrics(SystemConfig.DISPLAY_METRICS);
        SystemConfig.DENSITY_DPI = SystemConfig.DISPLAY_METRICS.densityDpi;
        DebugLog.log("QPhoto::onCreatecom.qnap.qphoto.common.SystemConfig.DENSITY_DPI = " + SystemConfig.DENSITY_DPI);

        // All three rules default to 0 when unset. UPLOAD_WRITE_RULE is then derived as the
        // inverse of MOVE_WRITE_RULE: upload_rule 0 gives 1, and any nonzero value gives 0.
        SystemConfig.MOVE_WRITE_RULE = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
        SystemConfig.DOWNLOAD_WRITE_RULE = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
        SystemConfig.VIEW_PHOTO_RULE = getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getInt("view_photo_rule", 0);
        // For Upload
        SystemConfig.UPLOAD_WRITE_RULE = SystemConfig.MOVE_WRITE_RULE==0 ? 1 : 0;
        DebugLog.log("ScreenSize"+SystemConfig.WINDOW_WIDTH+" "+SystemConfig.WINDOW_HEIGHT);

        preLanguage = getResources().getConfiguration().locale.toString();
        DebugLog.log("Fri-OnCreate"+preLanguage);

        //initial certificate
        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(getApplicationContext());


        SharedPreferences prefs =
                getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        // On a TAS device, the download folder size and auto-login settings are reset and
        // wifi_only is turned off; the preference is written only when it is currently true.
        if(QCL_BoxServerUtil.isTASDevice()){
            CommonResource.resetTASDownloadFolderSize(this);
            CommonResource.resetTASAutoLogin(this);
            if(prefs.getBoolean("wifi_only",false)) {
                prefs.edit().putBoolean("wifi_only", false).commit();
            }
        }


        // A stored value that does not parse as an integer is overwritten with the default "128",
        // so later readers can parse it; a missing key yields "128" and passes.
        String videoResolution = prefs.getString("video_playback_resolution", "128");
        try {
            Integer.parseInt(videoResolution);
        } catch (Exception e) {
            prefs.edit().putString("video_playback_resolution", "128").commit();
        }
    }

    private String preLanguage = null;

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        DebugLog.log("keyCode: " + keyCode);
        // Back and Home both cancel the splash: mCancel stops getNextPageIntent from choosing a
        // page, any scheduler timer is cancelled, and the activity finishes and consumes the key.
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
        {
            mCancel = true;
            if(mTaskScheduler != null)
            {
                mTaskScheduler.cancel();
            }
            finish();
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        DebugLog.log("keyCode: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }
}
