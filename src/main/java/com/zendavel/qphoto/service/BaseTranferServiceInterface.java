/*
 * Declares operations that a transfer service implements: notifying a task manager thread,
 * starting and stopping tasks, managing a download queue, listing FileItem tasks, reporting
 * SummaryInfo status and removing all items.
 */
package com.zendavel.qphoto.service;

import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.component.SummaryInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public interface BaseTranferServiceInterface {
    public void notifyTaskManagerThread();
    public void updateAllIncompletedTaskOverwritePolicy();
    /**
     * Only this method and hasTasks take a QCL_Server argument; every other method in this
     * interface takes no arguments.
     */
    public boolean stopCurrentRunningTaskAndThread(QCL_Server server);
    public void startAllIncompletedNotStopTasksAndThread();
    public boolean hasTasks(QCL_Server server);
    public void manageDownloadQueue();
    public ArrayList<FileItem> getTaskList();
    public SummaryInfo getServiceStatusInfo();
    public void removeAllItems();
}
