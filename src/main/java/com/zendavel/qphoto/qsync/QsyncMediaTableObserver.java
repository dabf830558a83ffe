/*
 * Watches a media content URI and reports newly added rows to a listener. On each change it reads
 * the highest _ID. If that ID is above the last one seen, it looks up that row's file path and
 * notifies the listener with it. mMaxId is the state shared between the constructor and onChange.
 * onChange needs the four-argument constructor, which sets the context and URI it queries.
 */
package com.zendavel.qphoto.qsync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.zendavel.debugtools.DebugLog;

public class QsyncMediaTableObserver extends ContentObserver {

    private Uri mUri;
    private Context mContext;
    /**
     * -1 means no rows were found or the ID has not been read yet.
     */
    private int mMaxId = -1;
    private ImageVideoContentUpdateListener mImageVideoContentUpdateListener;

    public QsyncMediaTableObserver(Handler handler) {
        super(handler);
    }

    public QsyncMediaTableObserver(Handler handler, Context context, Uri contentUri,
            ImageVideoContentUpdateListener changeListener) {
        this(handler);
        mContext = context;
        mUri = contentUri;
        mImageVideoContentUpdateListener = changeListener;
        if (mMaxId < 0) {
            mMaxId = getLatestMediaRecordId();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int lastId = getLatestMediaRecordId();
        DebugLog.log("latestMediaId: " + lastId + ", mMaxId: " + mMaxId);
        // Only a rise reports a new row. An equal ID, such as an edit to an existing row, does not
        // notify. A lower ID after a deletion moves mMaxId down: with mMaxId 10, deleting row 10
        // sets it to 9, so a later insert of 11 still notifies.
        if (lastId > mMaxId) {
            mMaxId = lastId;
            String filePath = getLatestCapturedRecordFilePath();
            DebugLog.log("filePath: " + filePath);
            // An empty path means the row is gone or has no DATA value, and no notification is
            // sent.
            if (filePath.length() > 0 && mImageVideoContentUpdateListener != null)
                mImageVideoContentUpdateListener.notifyImageVideoContentChanged(this, mMaxId,
                        filePath);
        } else {
            mMaxId = lastId;
        }
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Sorts by _ID descending and takes the first row; returns -1 for a null cursor or an empty
     * table.
     */
    private int getLatestMediaRecordId() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(mUri, new String[] {
                MediaStore.MediaColumns._ID
        }, null, null, MediaStore.MediaColumns._ID + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return id;
        }
        if (cursor != null) {
            cursor.close();
        }
        return -1;
    }

    /**
     * Queries only the row whose ID is mMaxId, so mMaxId must be updated before this is called.
     */
    private String getLatestCapturedRecordFilePath() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(ContentUris.withAppendedId(mUri, mMaxId), new String[] {
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA
        }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String s = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            cursor.close();
            return s != null ? s : "";
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }
}
