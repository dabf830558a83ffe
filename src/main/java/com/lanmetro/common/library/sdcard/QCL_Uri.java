package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Uris for local files that other apps may open: content Uris of the app's file provider
 * (authority "<package>.fileprovider", declared in the manifest, which serves every path under
 * the "root" name), so a Uri's path is "/root" followed by the file's path.
 */
public class QCL_Uri {
    private static final String ROOT = "/root";

    /** A Uri for file; the intent, if given, lets the app it starts read and write it. */
    public static Uri fromFile(File file, Context context, Intent intent) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return uri;
    }

    /** A local path as from fromFile; any other text (content:, http:) as it is. */
    public static Uri parse(String path, Context context, Intent intent) {
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        return path.startsWith("/") ? fromFile(new File(path), context, intent) : Uri.parse(path);
    }

    /** The file path behind a Uri made by fromFile, or the path of any other Uri. */
    public static String getPath(Uri uri) {
        String path = uri.getPath();
        if ("content".equals(uri.getScheme()) && path != null && path.startsWith(ROOT + "/")) {
            return path.substring(ROOT.length());
        }
        return path;
    }

    /** {display name, size in bytes} of a content Uri; "" for what the provider does not give. */
    public static String[] getFileInfoFromContentUri(Context context, Uri uri) {
        String[] info = {"", ""};
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                info[0] = name < 0 || cursor.isNull(name) ? "" : cursor.getString(name);
                info[1] = size < 0 || cursor.isNull(size) ? "" : cursor.getString(size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static Uri getImageUriFromFS(Context context, File file) {
        return findInMediaStore(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file);
    }

    public static Uri getVideoUriFromFS(Context context, File file) {
        return findInMediaStore(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
    }

    /** The media store row of the file, or null when it has none. */
    private static Uri findInMediaStore(Context context, Uri collection, File file) {
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(collection, String.valueOf(cursor.getLong(0)));
            }
        }
        return null;
    }
}
