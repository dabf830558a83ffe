/*
 * Receives events from a delete operation: start, progress, an end with success or failure, a
 * folder that lacks storage permission, and a MediaStore delete PendingIntent.
 */
package com.zendavel.qphoto.fragment;

import android.app.PendingIntent;

public interface QPhotoOperationManagerCallback {
    enum EndReason {
        REASON_SUCCESS,
        REASON_FAIL,
    }

    public void onOperationStart();
    public void onOperationProcessing(int current);
    public void onOperationEnd(EndReason reason);
    public void onSDCardNoPermission(String path);
    void onMediaStoreDeletePermissionGrant(PendingIntent intent);
}
