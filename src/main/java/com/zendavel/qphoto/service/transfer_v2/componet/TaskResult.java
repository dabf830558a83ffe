/*
 * Bundles a finished task with its error code, an optional payload and a cancel reason, for
 * delivery to observers.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class TaskResult {
    public int errorCode;
    public TransferTask task;
    public Object data;
    /**
     * This stays -1 unless the four-argument constructor sets it.
     */
    public int cancelReason = -1;

    public TaskResult(int errorCode, TransferTask task) {
        this.errorCode = errorCode;
        this.task = task;
    }

    public TaskResult(int errorCode, TransferTask task, Object data) {
        this.errorCode = errorCode;
        this.task = task;
        this.data = data;
    }

    public TaskResult(int errorCode, int cancelReason, TransferTask task, Object data) {
        this.errorCode = errorCode;
        this.cancelReason = cancelReason;
        this.task = task;
        this.data = data;
    }
}
