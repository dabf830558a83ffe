/*
 * Reads image records through the content resolver: one method finds the highest record id under a
 * URI, the other maps a record id to its stored file path. Both close their cursor in finally,
 * even on early return.
 */
package com.zendavel.qphoto.common.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreUtil {
    public static int getLatestMediaRecordId(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        String[] mediaIdColumns = { MediaStore.Images.Media._ID };
        Cursor cur = null;
        int recordId = 0;

        try {
            // Sorting by id descending puts the largest id first, e.g. ids 3, 7, 5 come back as 7,
            // 5, 3 and 7 is returned.
            cur = cr.query(uri, mediaIdColumns, null, null, MediaStore.Images.Media._ID + " DESC");
            if (cur != null && cur.moveToFirst()) {
                int idColumnIdx = cur.getColumnIndex(MediaStore.Images.Media._ID);
                recordId = cur.getInt(idColumnIdx);
            } else {
                return -1;
            }
        } catch (Exception e) {
            // A failed query falls through with recordId still 0, while a missing cursor or empty
            // result returns -1.
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return recordId;
    }

    public static String getFilePathById(Context context, Uri uri, int mediaId) {
        ContentResolver cr = context.getContentResolver();
        String[] mediaColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        Uri mediaUri = ContentUris.withAppendedId(uri, mediaId);
        Cursor cur = null;

        try {
            cur = cr.query(mediaUri, mediaColumns, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int dataColumnIdx = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                return cur.getString(dataColumnIdx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // An empty string stands for both no matching row and a failed query.
        return "";
    }
}
