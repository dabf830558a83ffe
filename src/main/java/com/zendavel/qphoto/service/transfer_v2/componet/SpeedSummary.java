/*
 * Holds a progress snapshot: bytes transferred so far, the total bytes, and an average speed
 * stored exactly as the caller passes it.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class SpeedSummary {
    public long transferredFileSize;
    public long totalFileSize;
    public float averageSpeed;

    public SpeedSummary(long transferredFileSize, long totalFileSize, float speed) {
        this.transferredFileSize = transferredFileSize;
        this.totalFileSize = totalFileSize;
        this.averageSpeed = speed;
    }
}
