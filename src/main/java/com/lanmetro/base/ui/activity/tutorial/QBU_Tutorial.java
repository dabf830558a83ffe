package com.lanmetro.base.ui.activity.tutorial;

import android.content.Context;

/**
 * Whether the app runs for the first time: true until the user has gone through the tutorial
 * once and tapped its Start.
 */
public class QBU_Tutorial {
    private static final String PREFERENCES = "qbu_tutorial";
    private static final String KEY_FIRST_TIME_RUN = "first_time_run";

    public static boolean isFirstTimeRunMode(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_TIME_RUN, true);
    }

    static void setFirstTimeRunMode(Context context, boolean firstTime) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_TIME_RUN, firstTime).apply();
    }
}
