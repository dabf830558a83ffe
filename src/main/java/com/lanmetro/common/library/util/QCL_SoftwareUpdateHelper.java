package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * What the app update check keeps between runs, in the "software_update" preferences: whether
 * the check runs at start (on unless switched off), the version last seen, the newest version
 * offered, and the name of a downloaded update package to clean up.
 */
public class QCL_SoftwareUpdateHelper {
    private static final String PREFERENCES = "software_update";
    private static final String KEY_AUTO_UPDATE = "auto_software_update";
    private static final String KEY_SOFTWARE_VERSION = "software_version";
    private static final String KEY_AVAILABLE_VERSION = "auto_software_update_available_version";
    private static final String KEY_SOFTWARE_NAME = "software_name";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isAutoSoftwareUpdateEnabled(Context context) {
        return preferences(context).getBoolean(KEY_AUTO_UPDATE, true);
    }

    public static String getSoftwareVersion(Context context) {
        return preferences(context).getString(KEY_SOFTWARE_VERSION, "");
    }

    public static void setSoftwareVersion(Context context, String version) {
        preferences(context).edit().putString(KEY_SOFTWARE_VERSION, version).apply();
    }

    public static void setAutoSoftwareUpdateAvailableVersion(Context context, String version) {
        preferences(context).edit().putString(KEY_AVAILABLE_VERSION, version).apply();
    }

    /** The file name of a downloaded update package, or "". */
    public static String getSoftwareName(Context context) {
        return preferences(context).getString(KEY_SOFTWARE_NAME, "");
    }

    /** Deletes the named update package from the app's download folder, then forgets its name. */
    public static class deleteFileTask extends AsyncTask<String, Void, Void> {
        private final Context mContext;

        public deleteFileTask(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(String... names) {
            File folder = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            for (String name : names) {
                if (folder != null && name != null && !name.isEmpty()) {
                    new File(folder, name).delete();
                }
            }
            preferences(mContext).edit().remove(KEY_SOFTWARE_NAME).apply();
            return null;
        }
    }
}
