package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The phone's photo and video albums (MediaStore buckets).
 */
public class QBW_DeviceAlbumHelper {

    /**
     * One item per bucket that holds photos or videos, photo albums first; each album's thumbnail
     * is its newest file. Empty when storage may not be read.
     */
    public static ArrayList<QCL_DeviceAlbumItem> getAlbumListFromDevice(Context context) {
        LinkedHashMap<String, QCL_DeviceAlbumItem> albums = new LinkedHashMap<>();
        Uri[] sources = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        String[] projection = {MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED};
        for (Uri source : sources) {
            try (Cursor cursor = context.getContentResolver().query(source, projection, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    String bucketId = cursor.getString(0);
                    String path = cursor.getString(2);
                    if (bucketId == null || path == null || albums.containsKey(bucketId)) {
                        continue;
                    }
                    String folder = new File(path).getParent();
                    QCL_DeviceAlbumItem album = new QCL_DeviceAlbumItem();
                    album.setBucketId(bucketId);
                    album.setAlbumName(cursor.getString(1));
                    album.setFullPath(folder);
                    album.setPrefix(folder + "/");
                    album.setThumbnailPath(path);
                    album.setDate(String.valueOf(cursor.getLong(3) * 1000));
                    albums.put(bucketId, album);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return new ArrayList<>(albums.values());
    }
}
