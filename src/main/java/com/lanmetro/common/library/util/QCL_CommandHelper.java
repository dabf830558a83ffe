package com.lanmetro.common.library.util;

import android.content.Context;
import android.os.Build;

public class QCL_CommandHelper {
    /** The User-Agent the app sends: "<app name>/<version> (Android <release>; <model>)". */
    public static String getAPPUserAgentName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()) + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
