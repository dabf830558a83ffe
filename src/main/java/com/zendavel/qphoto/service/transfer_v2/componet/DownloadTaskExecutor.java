/*
 * Runs download tasks one at a time and turns each task's finished result into a stored status. A
 * task taken from the queue is wrapped in a DownloadTaskRunnable that reports back to update().
 * update() either forwards progress or maps the result code to a task status, saves it to the
 * database and refreshes the summary and notification. It then clears mRunnable and calls
 * notifyDataSetChange when tasks are still queued. DownloadDataPool keeps tasks with status 1 in
 * the completed list and all others in the uncompleted list, both sorted by descending groupId and
 * then ascending createTime. notifyNetworkChange puts certain stalled tasks back in the queue when
 * the network type is 2 or 3.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;

import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Observable;

/**
 * Download executor that supplies the runnable, data pool and result-to-status mapping for the
 * single-thread executor base.
 */
public class DownloadTaskExecutor extends SingleThreadTaskExecutor {

    String TAG = "DownloadTaskExecutor";

    public DownloadTaskExecutor(Context context) {
        super(context, 1);
    }

    @Override
    protected String getThreadName() {
        return TAG + "_thread";
    }

    @Override
    protected TaskRunnable createTaskExecuteRunnable(TransferTask mTask) {
        // A null task yields a null runnable.
        if (mTask != null) {
            DownloadTaskRunnable runnable = new DownloadTaskRunnable(mContext, mTask);
            // Registering as observer is what routes the runnable's TaskResult notifications into
            // update().
            runnable.addObserver(this);
            return runnable;
        } else {
            return null;
        }
    }

    @Override
    protected ITransferTaskExecutor.DataPool createTaskDataPool() {
        return new DownloadDataPool(mContext);
    }

    @Override
    public void update(Observable observable, Object object) {
        // Notifications from other observables, or with a payload other than TaskResult, are
        // ignored.
        if (observable instanceof DownloadTaskRunnable && object instanceof TaskResult) {
            TaskResult result = (TaskResult) object;
            // error code 3 carries a progress update
            if(result.errorCode == 3){
                if(result.data != null && result.data instanceof SpeedSummary){
                    SpeedSummary summary = (SpeedSummary) result.data;
                    dispatchProgressChangeEvent(result.task.getUid(), summary.transferredFileSize, summary.totalFileSize, summary.averageSpeed);
                }else{
                    dispatchListDataChangeEvent(result.task.getUid(), false, null);
                }
            }else{
                // Only result code 0 sets this, and it decides between a full list rebuild and a
                // single-task change event.
                Boolean isCompleeSuccess = false;
                TransferTask task = result.task;
                // Codes -1, 1, 1025, 1028 and 1035 all end in status 6. A code not listed leaves
                // the status as it was, yet it is still written to the database below.
                switch (result.errorCode) {
                    case -1:
                    case 1:
                    case 1025:
                    case 1035:
                        task.status = 6;
                        break;
                    case 0:
                        isCompleeSuccess = true;
                        task.status = 1;
                        CommonResource.increaseDownloadDisplayCompleteCount();
                        break;
                    case 2:
                        task.status = 5;
                        break;
                    case 1026:
                        task.status = 8;
                        break;
                    case 1027:
                        task.status = 16;
                        break;
                    case 1028:
                        task.status = 6;
                        break;
                    case 1029:
                        task.status = 12;
                        break;
                    case 1034:
                        task.status = 10;
                        break;
                    case 1036:
                        // The path comes from the currently running runnable's task, not from
                        // result.task. Status 23 is used when that path contains the configured
                        // download path, otherwise 14.
                        String str = ((TaskRunnable)mRunnable).mTask.getLocalFilePath();
                        if(str.contains(SystemConfig.getDownloadPath(mContext))) {
                            task.status = 23;
                        } else {
                            task.status = 14;
                        }
                        break;
                    case 1037:
                        task.status = 15;
                        break;
                    default:
                        break;
                }

                // Status 1 moves the task to the completed list, so success forces
                // doArrangeData(true) to refile every task. Other outcomes keep the task
                // uncompleted and only signal a change for that uid.
                if (isCompleeSuccess) {
                    dataPool.doArrangeData(true);
                } else {
                    dispatchListDataChangeEvent(result.task.getUid(), false, null);
                }

                database().updateStatus(task.getStatus(), task.getUid());
                TaskListSummary summary = dataPool.getTaskListSummary();
                // Download counts for the notification come from the pool summary after the
                // rebuild; the third value is always passed as 0.
                CommonResource.setDownloadInfo(summary.getTotalCount(), summary.getCompleteCount(), 0, summary.getUncompletedCount());

                CommonResource.updateNotification(mContext, false);
                // Clearing the runnable marks no transfer as active before the executor is told to
                // continue with the remaining queue.
                mRunnable = null;
                if(dataPool.getProcessQueueSize() > 0){
                    notifyDataSetChange(false);
                }
            }
        }
    }

    /**
     * Status 1 is filed as list type 1 (completed) and every other status as type 0 (uncompleted).
     */
    class DownloadDataPool extends ITransferTaskExecutor.DataPool {

        private DownloadDisplayComparator comparator = null;
        private DownloadQueueComparator queueComparator =null;

        public DownloadDataPool(Context context) {
            super(context);
        }

        @Override
        protected int getTaskListType(TransferTask Task) {
            if (Task.getStatus() == 1 ) {
                return 1;
            } else {
                return 0;
            }
        }


        @Override
        protected Comparator<TransferTask> getComparator() {
            // The DataPool constructor calls these getters before this class's field initializers
            // run, so the lazy creation is what supplies a comparator there. The explicit null
            // initializers then run, and the next call creates a fresh instance.
            if(comparator == null){
                comparator = new DownloadDisplayComparator();
            }
            return comparator;
        }

        @Override
        protected Comparator<TransferTask> getQueueComparator() {
            if(queueComparator == null){
                queueComparator = new DownloadQueueComparator();
            }
            return queueComparator;
        }

        /**
         *
         * the biggest group id first
         * if the group's id is equaled
         * the oldest time will first
         */
        private class DownloadDisplayComparator implements Comparator<TransferTask>{

            @Override
            public int compare(TransferTask lhs, TransferTask rhs) {
                // Example: groupId 5 against 3 returns -1, so group 5 sorts first. With equal
                // groups, createTime 100 against 200 returns -1, so the older task sorts first.
                if(lhs.groupId == rhs.groupId){

                    if (lhs.createTime == rhs.createTime){
                        return 0;
                    }else if (lhs.createTime > rhs.createTime){
                        return 1;
                    }else {
                        return -1;
                    }
                }else {
                    if(lhs.groupId < rhs.groupId) return 1;
                    else return -1;
                }
            }
        }

        private class DownloadQueueComparator implements Comparator<TransferTask>{

            @Override
            public int compare(TransferTask lhs, TransferTask rhs) {
                // Same ordering as the display comparator, so the queue head (the next task
                // polled) is the oldest task of the highest groupId.
                if(lhs.groupId == rhs.groupId){

                    if (lhs.createTime == rhs.createTime){
                        return 0;
                    }else if (lhs.createTime > rhs.createTime){
                        return 1;
                    }else {
                        return -1;
                    }
                }else {
                    if(lhs.groupId < rhs.groupId) return 1;
                    else return -1;
                }
            }
        }
    }

    @Override
    public void notifyNetworkChange(int networkType) {
        TaskListSummary summary = dataPool.getTaskListSummary();
        // Nothing is done when there are no uncompleted tasks or when the network type is not 2 or
        // 3.
        if(summary.getUncompletedCount()>0){
            ArrayList<TransferTask> retryTasks = new ArrayList<>();
            // Iterates over a snapshot copy of the pool's live uncompleted list.
            ArrayList<TransferTask> allUncomplete =  new ArrayList<TransferTask>(
            dataPool.getCacheList(0));

            if(networkType == 2 || networkType == 3) {
                for (TransferTask task : allUncomplete) {
                    // Status 16 (set for result code 1027) is retried on either network type.
                    // Status 10 (code 1034) is retried only for wifi-only tasks and only when the
                    // type is 2.
                    if ((task.getStatus() == 10 && task.isWifiOnlyTask() && networkType == 2) ||
                            task.getStatus() == 16) {
                        retryTasks.add(task);
                    }
                }

                if(retryTasks.size() > 0){
                    dataPool.retryTask(retryTasks);
                    // The summary was taken before the retry. Retrying only changes queue
                    // membership and status, not the list sizes, so the counts still hold.
                    dispatchListDataChangeEvent(false, summary);
                    notifyDataSetChange(false);
                }
            }

        }

    }
}
