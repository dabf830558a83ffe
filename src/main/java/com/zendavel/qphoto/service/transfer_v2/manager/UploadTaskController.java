/*
 * Runs upload tasks stored in FileTransferDB one at a time. checkControllerState picks the oldest
 * row with status 2 among the mAction actions, wraps it in an UploadTaskRunnable, observes it and
 * submits it. The runnable reports back through update(). There, progress is relayed, and a final
 * ErrorCode is mapped to a stored status that may spread to other tasks. update() then clears
 * mTaskRunnable and usually asks for a state check, which starts the next task. The user-facing
 * methods edit status rows, cancel the running task when it is affected, then refresh the list,
 * send one status notice or request a state check.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.Context;
import android.util.Log;

import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.database.DBStringHelper;
import com.zendavel.qphoto.service.transfer_v2.componet.CancelReason;
import com.zendavel.qphoto.service.transfer_v2.componet.ErrorCode;
import com.zendavel.qphoto.service.transfer_v2.componet.SpeedSummary;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskResult;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.componet.UploadTaskRunnable;

import java.util.Observable;
import java.util.Observer;

public class UploadTaskController extends UploadTaskManager.TaskController implements Observer {

    private static final String TAG = "UploadTaskController";
    /**
     * The single upload in flight, or null when idle; set in checkControllerState and cleared in
     * update() once a final result arrives, and while set no other task starts.
     */
    private TaskRunnable mTaskRunnable = null;

    /**
     * Action values passed to the bulk queries, updates and deletes to limit them to these rows;
     * the per-id calls do not use it.
     */
    private final int[] mAction = {
            1,
            6,
            3
    };

    /**
     * Oldest create_time first, so tasks start in the order addTask stamped them; one added at 100
     * ms runs before one added at 200 ms.
     */
    private final String mExecutOrder = "create_time ASC";

    private final int[] mCompleteStatus = {
            1
    };

    private final int[] mStatusWaiting = {
            2
    };

    /**
     * Formats to the condition status = 5, which startTask passes with its update.
     */
    private final String mStopCondition = String.format("%s = %s", "status", 5);
    /**
     * The status column followed by DBStringHelper's clause for mCompleteStatus with the flag
     * false; the bulk start, retry, stop and policy methods select with it.
     */
    private final String mUncompletedSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mCompleteStatus, false));

    private final int[] mNetworkRetryStatus = new int[]{
            1,
            5
    };
    /**
     * Same form as mUncompletedSelect but built from {1, 5}, adding 5, the status the stop methods
     * write; the network-change retry and error propagation use it.
     */
    private final String mUncompletedExcludeStopSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mNetworkRetryStatus, false));

    public UploadTaskController(int taskGroup, Context context, UploadTaskManager.ControllerCallback callback) {
        super(taskGroup, context, callback);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only a TaskResult sent by an UploadTaskRunnable is handled; anything else is ignored.
        if (o instanceof UploadTaskRunnable) {
            if (arg instanceof TaskResult) {
                TaskResult result = (TaskResult) arg;
                logInternal("Update called taskId:" + result.task.getUid() + " status:" + result.task.getStatus() + " errorCode:" + result.errorCode);

                // UPDATE_STATUS is an interim report: this branch writes nothing to the database,
                // keeps mTaskRunnable and starts no other task.
                if (result.errorCode == ErrorCode.UPDATE_STATUS) {
                    if (result.data instanceof SpeedSummary) {
                        SpeedSummary summary = (SpeedSummary) result.data;
                        logInternal("transfer summary : " + summary.transferredFileSize + "  " + summary.totalFileSize + " " + summary.averageSpeed);

                        notifyTaskProgressChange(result.task.getUid(), summary.transferredFileSize, summary.totalFileSize, summary.averageSpeed);
                        // Equal sizes give the in-memory task status 24 and tell listeners; this
                        // also fires when both sizes are 0.
                        if (summary.totalFileSize == summary.transferredFileSize) {
                            result.task.setStatus(24);
                            notifyTaskStatusChange(result.task.getUid(), result.task.getStatus());
                        }
                    } else {
                        notifyTaskStatusChange(result.task.getUid(), result.task.getStatus());
                    }
                } else {
                    // Any other code is a final result: by default only this task's status is sent
                    // and then a state check follows, and the switch changes these per code.
                    boolean needDataChangeNotify = false;
                    boolean needtoCheckServiceState = true;
                    TransferTask task = result.task;

                    switch (result.errorCode) {
                        case ErrorCode.SUCCESS:
                            task.setStatus(1);
                            CommonResource.increaseUploadDisplayCompleteCount();
                            needDataChangeNotify = true;
                            break;
                        case ErrorCode.NOT_SPECIFIC:
                        case ErrorCode.FAILED:
                        case ErrorCode.FAILED_INVALID_PARAM:
                        case ErrorCode.FAILED_NETWORK_CONNECTION_ERROR:
                        case ErrorCode.FAILED_EXCEPTION_THROW:
                        case ErrorCode.FAILED_FILE_LENGTH_EXCEED_STATION_LIMITATION:
                            task.setStatus(6);
                            break;
                        case ErrorCode.CANCELED:
                            task.setStatus(5);
                            switch (result.cancelReason) {
                                case CancelReason.NETWORK_CHANGE:
                                    needtoCheckServiceState = false;
                                    break;
                                case CancelReason.TASK_DELETED:
                                    needDataChangeNotify = true;
                                    break;
                                case CancelReason.SERVICE_DESTROYED:
                                    // Replaces the 5 set above with 2, the status
                                    // checkControllerState picks, so the interrupted upload is
                                    // queued again later; no state check is made while the service
                                    // goes down.
                                    task.setStatus(2);
                                    needtoCheckServiceState = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case ErrorCode.FAILED_SERVER_AUTHFAILED:
                            task.setStatus(8);
                            // Auth, SSL and insufficient-space failures also rewrite the matching
                            // tasks of the same server; FAILED_NO_NETWORK,
                            // FAILED_SETTING_WIFI_ONLY and the permission error rewrite them for
                            // every server.
                            handleErrorPropagation(8, result.task.getServerID());
                            needDataChangeNotify = true;
                            break;
                        case ErrorCode.FAILED_NO_NETWORK:
                            task.setStatus(16);
                            handleErrorPropagation(16);
                            needDataChangeNotify = true;
                            needtoCheckServiceState = false;
                            break;
                        case ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR:
                            task.setStatus(12);
                            handleErrorPropagation(12, result.task.getServerID());
                            needDataChangeNotify = true;
                            break;
                        case ErrorCode.FAILED_SETTING_WIFI_ONLY:
                            task.setStatus(10);
                            handleErrorPropagation(10);
                            needDataChangeNotify = true;
                            needtoCheckServiceState = false;
                            break;
                        case ErrorCode.FAILED_INSUFFICIENT_SPACE:
                            task.setStatus(14);
                            handleErrorPropagation(14, result.task.getServerID());
                            break;
                        case ErrorCode.FAILED_FILE_NOT_EXIST:
                            task.setStatus(15);
                            break;
                        case ErrorCode.FAILED_NO_FILE_READ_WRITE_PERMISSION:
                            task.setStatus(27);
                            handleErrorPropagation(27);
                            break;
                        // An unknown code leaves the task's status as it was, but it is still
                        // written, notified and followed by a state check.
                        default:
                            logInternal("update() ErrorCode :" + result.errorCode + " not handled, this should not happened");
                            break;
                    }

                    // Persists, by uid, whatever status the switch left on the task.
                    useDatabase().updateStatus(task.getUid(), task.getStatus());

                    if (needDataChangeNotify) {
                        notifyDataSetChange();
                    } else {
                        notifyTaskStatusChange(result.task.getUid(), result.task.getStatus());
                    }

                    // Cleared before notifyManagerCheckState, since checkControllerState returns
                    // early while mTaskRunnable is set and would never start the next task.
                    mTaskRunnable = null;

                    if (needtoCheckServiceState) {
                        notifyManagerCheckState();
                    }
                }
            }
        }

    }

    // Applies the status to the other retryable tasks of the same server
    private void handleErrorPropagation(int newStatus, String serverId) {
        // Single quotes are doubled for the SQL literal: serverId ab'c gives server_id='ab''c' AND
        // followed by the mUncompletedExcludeStopSelect clause.
        String escapedServerId = serverId == null ? null : serverId.replace("'", "''");
        String condition = String.format("%s='%s' AND %s", "server_id", escapedServerId, mUncompletedExcludeStopSelect);
        useDatabase().updateStatusWithAction(mAction, newStatus, condition);
    }

    /**
     * Same update without the server filter, so it covers every server.
     */
    private void handleErrorPropagation(int newStatus) {
        useDatabase().updateStatusWithAction(mAction, newStatus, mUncompletedExcludeStopSelect);
    }

    @Override
    public void checkControllerState() {
        if (mTaskRunnable != null) {
            logInternal("checkControllerState(), current task processing");
            return;
        }

        TransferTask task = useDatabase().queryTask(mAction, mStatusWaiting, true, mExecutOrder);

        if (task == null) {
            return;
        }
        logInternal("next task :" + task.getUid());
        mTaskRunnable = new UploadTaskRunnable(mContext, task);
        // Registered before submission, so update() is in place before the runnable can report
        // anything.
        mTaskRunnable.addObserver(this);
        logInternal("checkControllerState(), - create newTask:" + mTaskRunnable);
        submitTaskToManager(mTaskRunnable);
    }

    @Override
    public void onServiceStart() {

    }

    @Override
    public void onServiceDestroy() {
        // update() turns this cancel into status 2, so the task is picked again later.
        cancelRunningTaskCheck(CancelReason.SERVICE_DESTROYED);
    }

    private boolean isCurrentProcessingTask(int taskId) {
        if (mTaskRunnable != null && mTaskRunnable.getTask().getUid() == taskId) {
            return true;
        }
        return false;
    }

    @Override
    public void addTask(TransferTask task) {
        // Status 2 and the current time make the new row eligible for checkControllerState in
        // create_time order.
        task.setStatus(2);
        task.setCreateTime(System.currentTimeMillis());
        useDatabase().insert(task);

        notifyManagerCheckState();
        notifyDataSetChange();
    }

    @Override
    public void removeTask(int taskId) {
        if (isCurrentProcessingTask(taskId)) {
            cancelRunningTaskCheck(CancelReason.TASK_DELETED);
        }

        useDatabase().delete(taskId);
        notifyDataSetChange();
    }

    @Override
    public void startTask(int taskId) {
        // The condition status = 5 goes with the update, unlike retryTask, which writes 2 with no
        // condition.
        useDatabase().updateStatus(taskId, 2, mStopCondition);
        notifyTaskStatusChange(taskId, 2);
        notifyManagerCheckState();
    }


    @Override
    public void stopTask(int taskId) {
        // A running task's runnable is cancelled too, but status 5 is written here without waiting
        // for update().
        if (isCurrentProcessingTask(taskId)) {
            cancelRunningTaskCheck(CancelReason.USER_CANCEL);
        }
        useDatabase().updateStatus(taskId, 5);
        notifyTaskStatusChange(taskId, 5);
    }


    @Override
    public void retryTask(int taskId) {
        useDatabase().updateStatus(taskId, 2);
        notifyTaskStatusChange(taskId, 2);
        notifyManagerCheckState();
    }

    @Override
    public void changeNetworkPolicy(int policy, int taskId) {
        // Writing status 2 with the new policy queues the task again for the next state check.
        useDatabase().changeNetworkPolicy((long) taskId, policy);
        useDatabase().updateStatus((long) taskId, 2);
        notifyManagerCheckState();
    }

    @Override
    public void startAllUncompletedTask() {
        // With no running task every matching row is reset; otherwise the running task's id is
        // excluded so its row keeps its status.
        if (mTaskRunnable == null || mTaskRunnable.getTask() == null) {
            useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
        } else {
            String condition = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAction, 2, condition);
        }
        notifyDataSetChange();
        notifyManagerCheckState();
    }

    @Override
    public void changeUncompletedNetworkPolicy(int policy) {
        useDatabase().changeNetworkPolicy(mAction, policy, mUncompletedSelect);
        // Both steps use mUncompletedSelect, so the same rows get the new policy and status 2.
        useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
    }

    @Override
    public void retryAllUncompletedTask() {
        if (mTaskRunnable == null || mTaskRunnable.getTask() == null) {
            useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
        } else {
            String condition = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAction, 2, condition);
        }
        notifyManagerCheckState();
    }

    @Override
    public void stopAllUncompletedTask() {
        // mTaskRunnable stays set after cancel, because only update() clears it. So the running
        // row is excluded below and gets status 5 from update()'s CANCELED branch, where
        // USER_CANCEL takes the default case.
        cancelRunningTaskCheck(CancelReason.USER_CANCEL);
        if (mTaskRunnable == null || mTaskRunnable.getTask() == null) {
            useDatabase().updateStatusWithAction(mAction, 5, mUncompletedSelect);
        } else {
            String condition = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAction, 5, condition);
        }
        notifyDataSetChange();
    }

    @Override
    public void removeAll() {
        // Cancelling with TASK_DELETED makes update() refresh the list for the running task.
        cancelRunningTaskCheck(CancelReason.TASK_DELETED);
        useDatabase().deleteTasks(mAction);
        notifyDataSetChange();
    }

    @Override
    public void removeAllComplete() {
        useDatabase().deleteTasks(mAction, mCompleteStatus, true);
        notifyDataSetChange();
    }

    @Override
    public void removeAllWithServer(String serverId) {
        useDatabase().deleteTasksWithServer(mAction, mCompleteStatus, true, serverId);
        notifyDataSetChange();
    }

    @Override
    public void onNetworkChange(int arg0) {
        // Only values 2 and 3 trigger a retry; any other value leaves tasks untouched.
        if (arg0 == 2 ||
                arg0 == 3) {
            retryAllUncompletedOnNetworkChange();
        }

    }

    private void retryAllUncompletedOnNetworkChange() {
        // Uses mUncompletedExcludeStopSelect rather than mUncompletedSelect, so its status list
        // also names 5 alongside 1.
        useDatabase().updateStatusWithAction(mAction, 2, mUncompletedExcludeStopSelect);
        notifyDataSetChange();
        notifyManagerCheckState();
    }

    private void cancelRunningTaskCheck(int cancelReason) {
        if (mTaskRunnable != null) {
            mTaskRunnable.cancel(cancelReason);
        }
    }

    private String getExcludeIdSelectString(String condition, int id) {
        // Condition C with id 7 gives C AND _id NOT IN(7).
        return String.format("%s AND %s NOT IN(%d)", condition, "_id", id);
    }

    private void logInternal(String string) {
        Log.i(TAG, string);
    }
}
