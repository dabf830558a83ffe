package com.zendavel.qphoto.controller;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on external storage. Relative paths are taken under the external storage
 * root, as FileUploadController builds them.
 */
public class FileController {

    public static boolean isFileExist(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath).exists();
    }

    /**
     * True when the folder exists afterwards, whether it was made now or before.
     */
    public static boolean mkdir(String relativePath) {
        File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isPathFileExist(String absolutePath) {
        return absolutePath != null && new File(absolutePath).exists();
    }

    /**
     * The folder that photos and videos taken with the system camera are written to before upload.
     */
    public static void createTempDirectory() {
        mkdir("qphoto/tmp");
    }
}
