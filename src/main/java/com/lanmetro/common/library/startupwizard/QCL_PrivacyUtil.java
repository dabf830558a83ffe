package com.lanmetro.common.library.startupwizard;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for the usage analytics of cloud calls. The vendor's analytics service is not part of
 * this project: each event goes to the app's log only.
 */
public class QCL_PrivacyUtil {
    public static void addCgiAnalytics(Context context, String category, String action, long startTime, long endTime,
                                       String label, String status, String errorMessage, String serverUniqueId) {
        DebugLog.log("analytics " + category + "/" + action + " " + status + " " + (endTime - startTime) + " ms"
                + (errorMessage == null || errorMessage.isEmpty() ? "" : " " + errorMessage));
    }
}
