package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Space and places on the phone's storage. */
public class QCL_StorageHelper {
    private static String[] sPaths = new String[0];

    /** Free bytes on the shared external storage, or on the app's internal storage. */
    public static long getFreeSDSize(Context context, boolean external) {
        File dir = external ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        try {
            return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean canWrite(String path) {
        return path != null && new File(path).canWrite();
    }

    /** True when path is base itself or lies under it. */
    public static boolean isHasSubPath(String path, String base) {
        if (path == null || base == null || base.isEmpty()) {
            return false;
        }
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return path.equals(root) || path.startsWith(root + "/");
    }

    /** Looks up the mounted storage volumes; getPaths() then gives their root folders. */
    public static void determineStorageOptions(Context context) {
        List<String> paths = new ArrayList<>();
        for (QCL_StorageInfo info : QCL_SAFFunc.getStorageInfo(context)) {
            paths.add(info.mAbsolutePath);
        }
        sPaths = paths.toArray(new String[0]);
    }

    public static String[] getPaths() {
        return sPaths;
    }
}
