/*
 * Sends the app's debug messages to logcat under one fixed tag, gated by a static enabled flag,
 * and times named steps by pairing a start call with an end call on the same group and step. The
 * flag lives only in memory. setEnable with a Context also saves it, while isEnableDebugMode reads
 * the saved value without touching the flag, so a caller must pass that value to setEnable to
 * restore it after a restart. Error logs ignore the flag.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

/**
 * The app's log: messages go to logcat under one tag while logging is enabled. The enabled state
 * is kept in the "debug_tools" preferences so that it survives a restart.
 */
public class DebugLog {
    private static final String TAG = "QPhoto";
    private static final String PREFERENCES = "debug_tools";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    /**
     * Off until a setEnable call; the saved preference is not read here.
     */
    private static boolean enable = false;
    /**
     * Start times keyed by "group/step". Every access synchronizes on the map itself, so a step
     * can be started and ended on different threads.
     */
    private static final HashMap<String, Long> startTimes = new HashMap<>();

    public static boolean getEnable() {
        return enable;
    }

    public static void setEnable(boolean value) {
        enable = value;
    }

    public static void setEnable(Context context, boolean value) {
        enable = value;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEBUG_MODE, value).apply();
    }

    /** The saved debug mode, or defaultValue when none was saved. */
    public static boolean isEnableDebugMode(Context context, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_DEBUG_MODE, defaultValue);
    }

    public static void log(String message) {
        if (enable) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void log(Throwable error) {
        if (enable) {
            Log.d(TAG, Log.getStackTraceString(error));
        }
    }

    public static void logE(String message) {
        // Not gated by the enabled flag, so errors reach logcat even while debug logging is off.
        Log.e(TAG, String.valueOf(message));
    }

    public static void logLoginTimeStart(String step) {
        logTimeStart("login", step);
    }

    public static void logLoginTimeEnd(String step) {
        logTimeEnd("login", step);
    }

    public static void logTimeStart(String group, String step) {
        synchronized (startTimes) {
            startTimes.put(group + "/" + step, System.currentTimeMillis());
        }
    }

    public static void logTimeInfo(String group, String info) {
        log(group + ": " + info);
    }

    public static void logTimeEnd(String group, String step) {
        Long start;
        synchronized (startTimes) {
            // remove, not get, so each start is measured once: a second end call, or an end with
            // no start, logs nothing. Example: a start at 1000 ms and an end at 1250 ms log
            // "login/connect took 250 ms".
            start = startTimes.remove(group + "/" + step);
        }
        if (start != null) {
            log(group + "/" + step + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
