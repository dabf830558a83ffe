package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.login.QCL_NASRelatedInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QCL_HelperUtil {

    /** The app's package name, which picks its database file and its cloud-link app id. */
    public static String getVlinkAppPackageName(Context context) {
        return context.getPackageName();
    }

    /** The app's label as the launcher shows it. */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isApplicationInstalled(FragmentActivity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Local time as "yyyy-MM-dd HH:mm:ss", the form the transfer tables sort by. */
    public static String getDateTimeNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String convertMsToDisplayTime(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String convertMsToDisplayTime(Integer ms) {
        return convertMsToDisplayTime(ms == null ? 0L : ms.longValue());
    }

    /**
     * The new address when the NAS answered the plain-HTTP request url with a redirect to another
     * host or port (for instance to its HTTPS port), else null. The connection must be open.
     */
    public static QCL_RedirectInfo getRedirectAddress(HttpURLConnection connection, String url) {
        try {
            URL requested = new URL(url);
            URL target = connection.getURL();
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && !TextUtils.isEmpty(location)) {
                target = new URL(requested, location);
            }
            int requestedPort = requested.getPort() == -1 ? requested.getDefaultPort() : requested.getPort();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            if (!target.getHost().equalsIgnoreCase(requested.getHost()) || targetPort != requestedPort) {
                return new QCL_RedirectInfo(target.getHost(), String.valueOf(targetPort));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** True when the system info gathered at login lacks the cuid, firmware or a model name. */
    public static boolean needCallSysinfoReq(QCL_NASRelatedInfo nasInfo) {
        return nasInfo == null || TextUtils.isEmpty(nasInfo.getCuid()) || TextUtils.isEmpty(nasInfo.getFwVersion())
                || TextUtils.isEmpty(nasInfo.getModelname()) || TextUtils.isEmpty(nasInfo.getDisplayModelname());
    }
}
