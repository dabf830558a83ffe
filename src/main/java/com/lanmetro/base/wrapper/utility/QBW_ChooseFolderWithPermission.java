package com.lanmetro.base.wrapper.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folder that downloads go to, and the storage access it needs: on Android 11 and later a
 * folder outside the app's own may only be written once the user picks it in the system folder
 * chooser (request code 102, handled in the caller's onActivityResult).
 */
public class QBW_ChooseFolderWithPermission {
    public static final int REQUEST_CODE_CHOOSE_FOLDER = 102;
    private static final String PREFERENCES_NAME = "qbw_choose_folder";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    /** The folder the user was last asked to pick. */
    private static String sPermissionChooseFolder = "";

    /** The path with one "/" at its end. */
    public static String formatDir(String path) {
        if (path == null) {
            return "";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The download folder: the one set by setAsDownloadFolderPath, else defaultPath, else the
     * app's folder in the public Download folder. Made when missing.
     */
    public static String getDownloadPath(Context context, String defaultPath) {
        String fallback = defaultPath != null ? defaultPath
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()).getAbsolutePath();
        String path = formatDir(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_DOWNLOAD_PATH, fallback));
        new File(path).mkdirs();
        return path;
    }

    public static void setAsDownloadFolderPath(Context context, String path) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DOWNLOAD_PATH, formatDir(path)).apply();
    }

    public static String getPermissionChooseFolder() {
        return sPermissionChooseFolder;
    }

    /** Whether the picked folder is the one that was asked for, or a folder inside it. */
    public static boolean isPermissionChooseTargetFolder(String pickedPath) {
        return !pickedPath.isEmpty() && formatDir(sPermissionChooseFolder).startsWith(formatDir(pickedPath));
    }

    /** Tells why, then opens the system folder chooser, asking for path. */
    public static void showChooseDownloadFolderForPermission(final Fragment fragment, String path) {
        sPermissionChooseFolder = formatDir(path);
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(fragment.getString(R.string.qbw_choose_download_folder_msg, sPermissionChooseFolder))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_CHOOSE_FOLDER);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Keeps the access to the picked folder when the chooser returned one. */
    public static void shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_FOLDER && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            QCL_SAFFunc.setDocumentFolderPermission(activity, data.getData());
        }
    }

    /**
     * Asks MediaStore to delete these files (Android 11 and later): the user must confirm, through
     * the PendingIntent handed to callback as the message's obj.
     */
    public static void deleteFileByMediaStore(Context context, List<String> paths, Handler.Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : paths) {
            try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    uris.add(ContentUris.withAppendedId(files, cursor.getLong(0)));
                }
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        PendingIntent request = MediaStore.createDeleteRequest(context.getContentResolver(), uris);
        callback.handleMessage(Message.obtain(null, 0, request));
    }
}
