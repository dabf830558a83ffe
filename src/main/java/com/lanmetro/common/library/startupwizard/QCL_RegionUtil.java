package com.lanmetro.common.library.startupwizard;

import android.content.Context;

/**
 * The service region the user chose in the startup wizard, or that the region ping found:
 * 1 China, 0 global, -1 not chosen yet (served as global). Kept in the "startup_wizard"
 * preferences.
 */
public class QCL_RegionUtil {
    private static final String PREFERENCES = "startup_wizard";
    private static final String KEY_REGION = "region";

    public static int getCurrentRegion(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_REGION, -1);
    }

    public static void setCurrentSelectRegionToDB(Context context, int region) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_REGION, region).apply();
    }

    public static boolean isInChina(Context context) {
        return getCurrentRegion(context) == 1;
    }
}
