/*
 * Reads the phone's photo and video albums from MediaStore. getAlbumListFromDevice queries images
 * and then videos, newest first, and keeps one entry per bucket id. getDeviceAlbumByBucketId
 * searches that list. getPhotoListFromDevice merges getListFromDevice results for photos (type 1)
 * and videos (type 2) of one bucket and sorts them by date. A failing query is logged, and the
 * methods return whatever was read so far instead of throwing.
 */
package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
        // Keyed by bucket id so each album appears once; insertion order keeps image buckets ahead
        // of video-only buckets.
        LinkedHashMap<String, QCL_DeviceAlbumItem> albums = new LinkedHashMap<>();
        Uri[] sources = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        String[] projection = {MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED};
        for (Uri source : sources) {
            try (Cursor cursor = context.getContentResolver().query(source, projection, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                // A null cursor skips the loop, so that source adds nothing.
                while (cursor != null && cursor.moveToNext()) {
                    String bucketId = cursor.getString(0);
                    String path = cursor.getString(2);
                    // Rows arrive newest first, so the first row seen for a bucket is its newest
                    // file and becomes the thumbnail. Because images are read first, a bucket
                    // holding both keeps its newest photo even when a video is newer.
                    if (bucketId == null || path == null || albums.containsKey(bucketId)) {
                        continue;
                    }
                    // The album's folder is the parent of the file's path, e.g.
                    // ".../DCIM/Camera/a.jpg" gives ".../DCIM/Camera", and the prefix adds the
                    // trailing "/".
                    String folder = new File(path).getParent();
                    QCL_DeviceAlbumItem album = new QCL_DeviceAlbumItem();
                    album.setBucketId(bucketId);
                    album.setAlbumName(cursor.getString(1));
                    album.setFullPath(folder);
                    album.setPrefix(folder + "/");
                    album.setThumbnailPath(path);
                    // DATE_MODIFIED is in seconds; multiplying by 1000 stores milliseconds as
                    // text, e.g. 1500 becomes "1500000".
                    album.setDate(String.valueOf(cursor.getLong(3) * 1000));
                    albums.put(bucketId, album);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return new ArrayList<>(albums.values());
    }

    /** The album (bucket) with this id, or null when the phone has none. */
    public static QCL_DeviceAlbumItem getDeviceAlbumByBucketId(Context context, String bucketId) {
        // Rescans every bucket on the device on each call. Stored ids are never null, so a null
        // bucketId matches nothing and the method returns null.
        for (QCL_DeviceAlbumItem album : getAlbumListFromDevice(context)) {
            if (album.getBucketId().equals(bucketId)) {
                return album;
            }
        }
        return null;
    }

    /** The photos and videos of the album, newest first. */
    public static ArrayList<QCL_DeviceAlbumItem> getPhotoListFromDevice(Context context, String bucketId) {
        // Photos are added first, then videos. The sort is stable, so items with equal dates keep
        // photos ahead of videos.
        ArrayList<QCL_DeviceAlbumItem> items = getListFromDevice(context, bucketId, 1);
        items.addAll(getListFromDevice(context, bucketId, 2));
        Collections.sort(items, new Comparator<QCL_DeviceAlbumItem>() {
            @Override
            public int compare(QCL_DeviceAlbumItem left, QCL_DeviceAlbumItem right) {
                // Compares right against left, which gives descending order; the dates are the
                // millisecond strings set in getListFromDevice.
                return Long.compare(Long.parseLong(right.getDate()), Long.parseLong(left.getDate()));
            }
        });
        return items;
    }

    /** The album's files of one item type (1 photos, 2 videos), newest first. */
    public static ArrayList<QCL_DeviceAlbumItem> getListFromDevice(Context context, String bucketId, int itemType) {
        ArrayList<QCL_DeviceAlbumItem> items = new ArrayList<>();
        // Any itemType other than 1 reads videos, while the item still records the itemType that
        // was passed.
        Uri source = itemType == 1 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The fifth column is the photo's orientation; for videos MIME_TYPE fills that slot again
        // so the projection keeps the same width, and it is not read.
        String[] projection = {MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE,
                itemType == 1 ? MediaStore.Images.ImageColumns.ORIENTATION : MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(source, projection, MediaStore.MediaColumns.BUCKET_ID + "=?",
                new String[]{bucketId}, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path == null) {
                    continue;
                }
                QCL_DeviceAlbumItem item = new QCL_DeviceAlbumItem();
                item.setBucketId(bucketId);
                item.setAlbumName(cursor.getString(0));
                item.setThumbnailPath(path);
                item.setFullPath(path);
                item.setPrefix(new File(path).getParent() + "/");
                // Seconds are turned into milliseconds, as in the album list, so both lists sort
                // on the same scale.
                item.setDate(String.valueOf(cursor.getLong(2) * 1000));
                item.setMimeType(cursor.getString(3));
                item.setItemType(itemType);
                // a photo's turn in degrees, as the player stores it
                item.setOrientation(itemType == 1 ? cursor.getInt(4) : 0);
                items.add(item);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Rows read before an exception are still returned.
        return items;
    }
}
