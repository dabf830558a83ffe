/*
 * Callbacks TaskManager uses to push per-task status, progress and whole-list changes, each tagged
 * with the group id.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

public interface TransferStateListener {
    void onTaskStatusChange(int type, int taskId, int status);

    void onTaskProgressChange(int type, int taskId, long currentFileSize, long totalFileSize, float averageSpeed);

    void onTaskStructChange(int type,TaskManager.TaskList list);
}
