package com.lanmetro.common.library.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/** File sizes: measured on disk and written for people, in steps of 1024. */
public class QCL_FileSizeConvert {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** "0 B", "512 B", "1.5 KB", "2.35 MB" and so on; a negative size counts as 0. */
    public static String convertToStringRepresentation(long size) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(value) + " " + UNITS[unit];
    }

    public static String convertToStringRepresentation(Context context, long size) {
        return convertToStringRepresentation(size);
    }

    public static long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0;
    }

    /** The size of a file, or of everything under a folder. */
    public static long getFileListSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileListSize(child);
            }
        }
        return size;
    }
}
