/*
 * Runs upload tasks one at a time on a worker thread named "Upload", creating an observed runnable
 * per task and reacting to its results in update. Progress reports (error code 3) become progress
 * and list events. Any other code is mapped to a task status, saved to the database, and fed into
 * the shared upload counts and notification. After that, notifyDataSetChange is called if the
 * process queue still holds tasks. Network changes re-queue unfinished tasks whose status allows a
 * retry, and a nested data pool supplies list typing and ordering.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;
import android.util.Log;

import com.zendavel.qphoto.common.CommonResource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Observable;

public class UploadExecutor extends SingleThreadTaskExecutor {
    static final private String TAG = "UploadExecutor";
    public UploadExecutor(Context context) {
        super(context, 0);
    }

    @Override
    protected TaskRunnable createTaskExecuteRunnable(TransferTask task) {
        // Returns null for a null task; otherwise registers this executor as observer so the
        // runnable's results reach update.
        UploadTaskRunnable runnable = null;
        if (task != null) {
            runnable = new UploadTaskRunnable(mContext, task);
            runnable.addObserver(this);
        }
        return runnable;
    }

    @Override
    protected ITransferTaskExecutor.DataPool createTaskDataPool() {
        return new UploadDataPool(mContext);
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.i(TAG,"HKtest,update called ");
        // Notifications from other observables, or payloads that are not a TaskResult, are
        // ignored.
        if (observable instanceof UploadTaskRunnable && data instanceof TaskResult) {
            TaskResult result = (TaskResult) data;
            Log.i(TAG,"HKtest0406"+", id : " + result.task.getUid()+" result.errorCode : " +result.errorCode+ " status : " +result.task.status);
            // error code 3: transfer still in progress
            if (result.errorCode == 3) {
                if (result.data instanceof SpeedSummary) {
                    SpeedSummary summary = (SpeedSummary) result.data;

                    dispatchProgressChangeEvent(result.task.getUid(),
                            summary.transferredFileSize,
                            summary.totalFileSize,
                            summary.averageSpeed);

                    // A report whose sizes match, e.g. 5000 of 5000 bytes, also sets status 24 and
                    // refreshes the task's list row, on top of the progress event.
                    if(summary.totalFileSize == summary.transferredFileSize) {
                        result.task.status = 24;
                        dispatchListDataChangeEvent(result.task.getUid(), false, null);
                    }

                } else {
                    // A progress report without a SpeedSummary only refreshes the task's list row.
                    Log.i(TAG,"HKtest, "+" status :"+ result.task.status);
                    dispatchListDataChangeEvent(result.task.getUid(), false, null);
                }
            } else {
                // Only a success (code 0) sets isSort, so a finished upload rearranges the whole
                // pool instead of sending a single-row event.
                boolean isSort = false;
                TransferTask task = result.task;
                // map the finished task's error code to its task status
                switch (result.errorCode) {
                    case 0: {
                        task.status = 1;
                        isSort = true;
                        CommonResource.increaseUploadDisplayCompleteCount();

                        break;
                    }
                    case 2: {
                        task.status = 5;
                        break;
                    }
                    case 1025: {
                        task.status = 6;
                        break;
                    }
                    case 1026: {
                        task.status = 8;
                        break;
                    }
                    case 1027: {
                        // For code 1027 the status depends on the action: actions 3 and 5 give
                        // status 2, any other gives 16; notifyNetworkChange retries both statuses.
                        if (task.getAction() == 3
                                || task.getAction() == 5) {
                            task.status = 2;
                        } else {
                            task.status = 16;
                        }
                        break;
                    }
                    case 1029: {
                        task.status = 12;
                        break;
                    }
                    case 1034: {
                        task.status = 10;
                        break;
                    }
                    case 1035: {
                        task.status = 6;
                        break;
                    }
                    case 1036: {
                        task.status = 14;
                        break;
                    }
                    case 1037: {
                        task.status = 15;
                        break;
                    }
                    // Unlisted codes get status 6, the same as 1025 and 1035, which
                    // notifyNetworkChange treats as retryable.
                    default: {
                        task.status = 6;
                        break;
                    }
                }
            if (isSort) {
                this.dataPool.doArrangeData(true);
            } else {
                dispatchListDataChangeEvent(result.task.getUid(), false, null);
            }

                // Writes the new status and file id for the task's uid, so the stored record
                // matches the status chosen above.
                database().updateStatusAndFileId(task.getStatus(), task.getFileId(), task.getUid());
                TaskListSummary summary = dataPool.getTaskListSummary();
                // Counts come from the pool summary after the status change; the third argument is
                // always passed as 0.
                CommonResource.setUploadInfo(summary.getTotalCount(), summary.getCompleteCount(), 0, summary.getUncompletedCount());
                CommonResource.updateNotification(mContext, false);
                // Clearing mRunnable means notifyNetworkChange no longer skips this finished task
                // as the running one.
                mRunnable = null;
                if (dataPool.getProcessQueueSize() > 0) {
                    notifyDataSetChange(false);
                }
            }
        }
    }

    @Override
    public void notifyNetworkChange(int status) {
        // Nothing happens when the summary reports no uncompleted tasks, whatever the network
        // status.
        TaskListSummary summary = dataPool.getTaskListSummary();
        if (summary.getUncompletedCount() > 0) {
            ArrayList<TransferTask> originalList = new ArrayList<TransferTask>();
            // Walks a copy of the pool's list 0, which getTaskListType assigns to every task whose
            // status is not 1.
            originalList.addAll(dataPool.getCacheList(0));
            ArrayList<TransferTask> failedQueue = new ArrayList<TransferTask>();
            // only network states 2 and 3 trigger a retry of unfinished tasks
            if (status == 2 || status == 3) {

                for (TransferTask failedTask : originalList) {
                    // The task whose runnable is currently executing is never re-queued.
                    if ((mRunnable != null) && (((TaskRunnable) mRunnable).mTask.getUid() == failedTask.getUid())) {
                        continue;
                    }
                    // Statuses 16, 2 and 6 retry on network status 2 or 3, but status 10 retries
                    // only for a wifi-only task on status 2. For example, a wifi-only task in
                    // status 10 is retried when status is 2, not when it is 3.
                    boolean canRetry = (failedTask.getStatus() == 10 && failedTask.isWifiOnlyTask() && status == 2)
                            || failedTask.getStatus() == 16
                            || failedTask.getStatus() == 2
                            || failedTask.getStatus() == 6;
                    if (canRetry) {
                        failedQueue.add(failedTask);
                    }
                }
                // When no task qualifies, no event is dispatched and notifyDataSetChange is not
                // called.
                if (failedQueue.size() > 0) {
                    dataPool.retryTask(failedQueue);
                    dispatchListDataChangeEvent(false, summary);
                    notifyDataSetChange(false);
                }
            }
        }
    }

    @Override
    protected String getThreadName() {
        return "Upload";
    }

    /**
     * Data pool for uploads that supplies list typing and the display and queue orderings to the
     * base pool.
     */
    class UploadDataPool extends ITransferTaskExecutor.DataPool {
        private UploadDisplayComparator comparator = null;
        private UploadQueueComparator queueComparator = null;

        public UploadDataPool(Context context) {
            super(context);
        }

        @Override
        protected int getTaskListType(TransferTask task) {
            // Only status 1, set for a successful result, puts a task in list 1. Every other
            // status, including failures and running tasks, goes to list 0.
            if (task.getStatus() != 1) {
                return 0;
            }
            return 1;
        }

        @Override
        protected Comparator<TransferTask> getComparator() {
            // Created on first request and reused afterwards; the queue comparator below follows
            // the same pattern.
            if (comparator == null) {
                comparator = new UploadDisplayComparator();
            }
            return comparator;
        }

        @Override
        protected Comparator<TransferTask> getQueueComparator() {
            if (queueComparator == null) {
                queueComparator = new UploadQueueComparator();
            }
            return queueComparator;
        }

        /**
         * Orders by descending groupId, then ascending createTime within a group. For example,
         * groups 7 and 3 sort with 7 first, and within one group a createTime of 100 comes before
         * 200. Equal groupId and createTime compare as 0.
         */
        private class UploadDisplayComparator implements Comparator<TransferTask> {
            @Override
            public int compare(TransferTask lhs, TransferTask rhs) {
                if (lhs.groupId == rhs.groupId) {
                    if (lhs.createTime == rhs.createTime) {
                        return 0;
                    } else if (lhs.createTime > rhs.createTime) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    if (lhs.groupId < rhs.groupId) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        }

        /**
         * Uses the same ordering as the display comparator: higher groupId first, earlier
         * createTime first within a group.
         */
        private class UploadQueueComparator implements Comparator<TransferTask> {
            @Override
            public int compare(TransferTask lhs, TransferTask rhs) {
                if (lhs.groupId == rhs.groupId) {
                    if (lhs.createTime == rhs.createTime) {
                        return 0;
                    } else if (lhs.createTime > rhs.createTime) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    if (lhs.groupId < rhs.groupId) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        }
    }
}
