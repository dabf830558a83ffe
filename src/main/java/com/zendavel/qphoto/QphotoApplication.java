/*
 * Sets up process-wide state when the app starts. It keeps the application context and initialises
 * QPhotoManager and PhotoDisplayUtil with it. It tracks the resumed activity through lifecycle
 * callbacks, reads the version name from the package, and puts a crash printer in front of the
 * existing uncaught-exception handler. Static getters then hand these values to code that has no
 * context of its own, and the cast manager is made on first request. All fields are static and
 * keep their start values until onCreate has run.
 */
package com.zendavel.qphoto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;

/**
 * The application: keeps the application context, the version name and the activity in front for
 * the code that has no context of its own.
 */
public class QphotoApplication extends Application {
    private static String mVersion = "1.0.0";
    private static Context mContext = null;
    private static Activity mFrontActivity = null;
    private static ChromeCastManager mCastMgr = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        QPhotoManager.init(mContext);
        PhotoDisplayUtil.init(mContext);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume replaces the recorded activity, so it is always the one most
                // recently resumed.
                mFrontActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only the recorded activity clears the field, so a late pause from another
                // activity leaves a newer resumed one in place.
                if (mFrontActivity == activity) {
                    mFrontActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        try {
            // Flags of 0 ask for the basic package data, which includes the version name. If the
            // lookup throws, mVersion keeps "1.0.0" and the crash printer below is not installed.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion = pInfo.versionName;
            // Crashes are printed, then passed on to the handler that was set before.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    System.out.println("You crashed thread " + thread.getName());
                    System.out.println("Exception was: " + throwable.toString());
                    throwable.printStackTrace();
                    // The earlier handler, when there is one, still runs after the printout, so
                    // the normal crash handling is kept.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }
    }

    /** The resumed activity, or null while none is in front. */
    public static Activity getFrontActivity() {
        return mFrontActivity;
    }

    public static Context getContext() {
        return mContext;
    }

    public static Context getQphotoApplicationContext() {
        return mContext;
    }

    /**
     * The cast manager, made at the first call; each call hands it the caller's context.
     */
    public static ChromeCastManager getCastManager(Context context) {
        // Made once per process with the first caller's context, and reused by every later call.
        if (mCastMgr == null) {
            mCastMgr = ChromeCastManager.initialize(context, "CAST_APPLICATION_ID");
        }
        // Runs on every call, so the manager holds the context of the latest caller, such as the
        // page now asking for it.
        mCastMgr.setContext(context);
        return mCastMgr;
    }

    public static String getVersion() {
        return mVersion;
    }
}
