/*
 * Sets up process-wide state when the app starts: it initializes the photo and display helpers,
 * records the installed version name, stores the cast application id and places a crash handler in
 * front of any existing default. The version and id are static, so getVersion and getCastManager
 * read what onCreate stored. The cast manager is created lazily on the first request and shared
 * afterwards.
 */
package com.zendavel.qphoto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.lanmetro.debugtools.DebugLog;

public class UILApplication extends MultiDexApplication {
    private static String mVersion = "1.0.0";
    private static String APPLICATION_ID = "";
    private static ChromeCastManager mCastMgr = null;

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    @TargetApi(9)
    @Override
    public void onCreate() {
        try {
            QPhotoManager.init(getApplicationContext());
            PhotoDisplayUtil.init(getApplicationContext());
            // If the package lookup throws, the rest of the try is skipped: the version keeps its
            // default and the crash handler is never installed, though super.onCreate still runs.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion = pInfo.versionName;
            APPLICATION_ID = "CAST_APPLICATION_ID";
            // Replaces the process-wide default handler. Crashes are printed, then passed to the
            // handler that was there before, or the process is ended if there was none.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    System.out.println("You crashed thread " + thread.getName());
                    System.out.println("Exception was: " + throwable.toString());
                    throwable.printStackTrace();
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(10);
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }
        super.onCreate();
    }

    public static ChromeCastManager getCastManager(Context context) {
        // The manager is created once, with whatever id is stored at that moment. Later calls keep
        // that instance and only swap in the newest context, so it holds the last caller's
        // context.
        if (mCastMgr == null) {
            mCastMgr = ChromeCastManager.initialize(context,
                    APPLICATION_ID);
        }
        mCastMgr.setContext(context);

        return mCastMgr;
    }

    public static String getVersion() {
        return mVersion;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
