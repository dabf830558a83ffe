package com.zendavel.qphoto.common.util;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's caches (internal and external cache folders).
 */
public class CacheParse {

    /**
     * Deletes every file in the cache folders and below; the folders directly in a cache folder
     * stay, emptied, since the image loaders keep using them.
     */
    public static void deleteCacheIngoreFirstLevelFolder(Context context) {
        for (File cacheDir : new File[]{context.getCacheDir(), context.getExternalCacheDir()}) {
            File[] files = cacheDir != null ? cacheDir.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
