package com.zendavel.qdk.qtshttp;

/**
 * Told how many bytes a transfer has moved so far.
 */
public interface IQtsHttpTransferedProgressListener {
    void onProgress(long transferedBytes);
}
