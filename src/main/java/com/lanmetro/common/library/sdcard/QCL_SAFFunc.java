/*
 * Maps Storage Access Framework tree and document Uris to file paths and manages the folder grants
 * behind them. getStorageInfo lists the mounted volumes with the primary one first, and
 * getAbsolutePath splits a document id into a volume and a relative part, then finds the volume's
 * root in that list. A grant starts with chooseDocumentFolderForPermission, and the picked tree
 * Uri is kept with setDocumentFolderPermission. getExternalStoragePermissionInfo reads the kept
 * grants back with their paths, and deleteExternalStorageDocumentFile walks from one of them down
 * to a file.
 */
package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework: write access to folders on other volumes (SD cards), which the user
 * grants by picking the folder in the system picker, and the file paths behind its document ids
 * ("primary:DCIM/Camera", "1234-ABCD:Pictures").
 */
public class QCL_SAFFunc {
    /**
     * Uris from any other provider are not resolved to a path and do not count as granted folders.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static String getInternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /** The mounted volumes; the primary shared storage is always among them. */
    public static List<QCL_StorageInfo> getStorageInfo(Context context) {
        List<QCL_StorageInfo> list = new ArrayList<>();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // getStorageVolumes needs API 24 (N); on older releases the list holds only the primary
        // entry added below.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (StorageVolume volume : manager.getStorageVolumes()) {
                // Unmounted volumes are skipped. The primary volume is skipped here because it is
                // added below with its path from Environment.
                if (!Environment.MEDIA_MOUNTED.equals(volume.getState()) || volume.isPrimary()) {
                    continue;
                }
                QCL_StorageInfo info = new QCL_StorageInfo();
                info.mUUID = volume.getUuid() == null ? "" : volume.getUuid();
                // getDirectory exists from API 30 (R). Before that the path is assumed to be
                // /storage/<uuid>, for example "/storage/1234-ABCD".
                File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? volume.getDirectory() : null;
                info.mAbsolutePath = directory != null ? directory.getAbsolutePath() : "/storage/" + info.mUUID;
                info.mIsRemovable = volume.isRemovable() ? "Yes" : "No";
                list.add(info);
            }
        }
        QCL_StorageInfo primary = new QCL_StorageInfo();
        primary.mAbsolutePath = getInternalStorageRoot();
        primary.mIsRemovable = Environment.isExternalStorageRemovable() ? "Yes" : "No";
        // Index 0 puts the primary storage first, ahead of the other volumes.
        list.add(0, primary);
        return list;
    }

    /** The file path of a picked folder (isTree) or document, or "" for one not on a volume. */
    public static String getAbsolutePath(Context context, Uri uri, boolean isTree) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!isExternalStorageDocument(uri)) {
            return "";
        }
        // For the id "1234-ABCD:Pictures", volumeId is "1234-ABCD" and relative is "Pictures",
        // which gives "/storage/1234-ABCD/Pictures" when that is the volume's root. An id without
        // a colon names the root of a volume.
        String documentId = isTree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        int colon = documentId.indexOf(':');
        String volumeId = colon < 0 ? documentId : documentId.substring(0, colon);
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        String root = "/storage/" + volumeId;
        // "primary" is matched without regard to case and maps to the internal storage root, not
        // to /storage/primary.
        if ("primary".equalsIgnoreCase(volumeId)) {
            root = getInternalStorageRoot();
        } else {
            // When no uuid matches, root stays /storage/<volumeId>. When several match, the last
            // one wins.
            for (QCL_StorageInfo info : getStorageInfo(context)) {
                if (volumeId.equalsIgnoreCase(info.mUUID)) {
                    root = info.mAbsolutePath;
                }
            }
        }
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    public static void chooseDocumentFolderForPermission(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
    }

    /** Keeps the access the user granted to the picked folder across restarts. */
    public static void setDocumentFolderPermission(Activity activity, Uri treeUri) {
        activity.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** The folders the app keeps write access to. */
    public static List<QCL_ExternalStoragePermissionInfo> getExternalStoragePermissionInfo(Context context) {
        List<QCL_ExternalStoragePermissionInfo> list = new ArrayList<>();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Read-only grants and grants from other providers are left out.
            if (permission.isWritePermission() && isExternalStorageDocument(permission.getUri())) {
                QCL_ExternalStoragePermissionInfo info = new QCL_ExternalStoragePermissionInfo();
                info.mTreeUri = permission.getUri();
                info.mAbsolutePath = getAbsolutePath(context, info.mTreeUri, true);
                list.add(info);
            }
        }
        return list;
    }

    /** Deletes folderPath/fileName through the granted folder that contains it. */
    public static boolean deleteExternalStorageDocumentFile(Context context, QCL_ExternalStoragePermissionInfo info, String folderPath, String fileName) {
        // When the grant does not cover folderPath, nothing is deleted and the method returns
        // false.
        if (!QCL_StorageHelper.isHasSubPath(folderPath, info.mAbsolutePath)) {
            return false;
        }
        DocumentFile folder = DocumentFile.fromTreeUri(context, info.mTreeUri);
        // The part of folderPath below the grant's root is walked one name at a time. For the
        // grant "/storage/1234-ABCD" and the folder "/storage/1234-ABCD/Pictures/2", the walk goes
        // to "Pictures" and then "2". Empty names from leading or doubled slashes are skipped, and
        // a missing folder leaves folder null, which ends the walk.
        for (String name : folderPath.substring(info.mAbsolutePath.length()).split("/")) {
            if (folder != null && !name.isEmpty()) {
                folder = folder.findFile(name);
            }
        }
        DocumentFile file = folder == null ? null : folder.findFile(fileName);
        // Returns false when the folder or the file is not found, or when the provider does not
        // delete it.
        return file != null && file.delete();
    }
}
