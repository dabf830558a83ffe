/*
 * Callback with the observer, the newest media row ID and its file path.
 */
package com.zendavel.qphoto.qsync;

public interface ImageVideoContentUpdateListener {
    void notifyImageVideoContentChanged(QsyncMediaTableObserver observer, int lastId, String filePath);
}
