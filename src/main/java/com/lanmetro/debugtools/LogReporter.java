package com.lanmetro.debugtools;

import android.content.Context;

/**
 * Whether the log reporter (sending the debug log) is on, kept in the "debug_tools" preferences.
 * isLogReorterEnabled also keeps the filter that the reporter applies to log lines.
 */
public class LogReporter {
    private static final String PREFERENCES = "debug_tools";
    private static final String KEY_ENABLED = "log_reporter_enabled";
    private static final String KEY_FILTER = "log_reporter_filter";

    public static boolean getLogReorterEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static boolean isLogReorterEnabled(Context context, String filter) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_FILTER, filter).apply();
        return getLogReorterEnabled(context);
    }

    /** The log report entry shows only while debug mode is on. */
    public static boolean isShowLogReportUI(Context context) {
        return DebugLog.isEnableDebugMode(context, false);
    }
}
