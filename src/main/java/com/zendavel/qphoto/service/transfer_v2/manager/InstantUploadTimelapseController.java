/*
 * Handles timelapse instant-upload tasks stored in the transfer database and reacts to upload
 * results as an Observer. addTask stores each incoming file and keeps running byte totals for the
 * newest capture group. When that total passes half of the 300 MiB cap, the camera is warned. Past
 * the full cap, the oldest task is trimmed in continuous mode, or the camera is stopped.
 * checkControllerState submits a TimelapseInstantUploadTaskRunnable for the first action 8/10 row
 * with status 2, in create_time order, but only when no runnable is held or the held one is
 * canceled. update writes each final result back, clears mTaskRunnable and asks the manager to
 * check state again, which closes the loop.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.database.DBStringHelper;
import com.zendavel.qphoto.service.transfer_v2.componet.CancelReason;
import com.zendavel.qphoto.service.transfer_v2.componet.CaptureGroupSizeInfo;
import com.zendavel.qphoto.service.transfer_v2.componet.ErrorCode;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantGroupTask;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.SpeedSummary;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskResult;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.TimelapseInstantUploadTaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;

/**
 * The class is registered as an observer on every runnable it creates, so all upload results come
 * back through update.
 */
public class InstantUploadTimelapseController extends UploadTaskManager.TaskController  implements Observer {
    private static final String TAG = "InstantTimelapse-";
    public static final long TOLERATE_SIZE_RANGE = 5000000;
    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes. Above this, checkSizeInfo trims the oldest task in
     * continuous-record mode and stops the camera otherwise.
     */
    public static final long CACHE_MAX_SIZE = 300 * 1024 * 1024;
    /**
     * Half the cap, 157,286,400 bytes. From here up to the cap checkSizeInfo sends the
     * unstable-network warning. Once a success or a new session finds the total back below it, the
     * recover message is sent.
     */
    public static final long CACHE_NOTIFICATION_SIZE = CACHE_MAX_SIZE / 2;

    public static final long NETWORK_CHECK_DELAY_MILLIS = 15 * 1000;

    /**
     * The runnable this controller drives. checkControllerState will not create another while it
     * is set and not canceled. update nulls it after terminal results so the next queued task can
     * start.
     */
    private TaskRunnable mTaskRunnable = null;

    /**
     * Child upload action codes. They are used for the queue query, bulk status rewrites, error
     * propagation and deletions.
     */
    private final int[] mAction = new int[]{8, 10};
    /**
     * The child actions plus 1026, the action mGroupTaskAction uses for group rows, so bulk
     * deletes remove children and their group rows together.
     */
    private final int[] mAllChangeAction = new int[]{8, 1026, 10};
    /**
     * Only action 8 rows are candidates for handleRemoveFirstTaskInQueue; action 10 rows are never
     * trimmed there.
     */
    private final int[] mDeleteAbleAction = new int[]{8};
    private final int[] mGroupTaskAction = new int[]{1026};
    private final int[] mStatusWaiting = new int[]{2};
    /**
     * Statuses 1 and 26; update stores 26 after a successful upload. Queries pair this array with
     * a true or false flag, as the finished and waiting counts in processDeleteAllUncompletedTask
     * do.
     */
    private final int[] mCompleteStatus = new int[]{1, 26};
    private final int[] mQueueCheckStatus = new int[]{1, 26, 22, 3};
    /**
     * Differs from mCompleteStatus only by status 5, so mUncompletedSelect and
     * mUncompletedExcludeStopSelect differ only in how rows at status 5 are treated.
     */
    private final int[] mNetworkRetryStatus = new int[]{1, 26, 5};

    /**
     * Ascending create_time returns the earliest row first. addTask stamps create_time just before
     * insert, so files upload and get trimmed in arrival order.
     */
    private final String mExecutOrder = "create_time" + " ASC";
    private final String mGroupTaskOrder = "create_time" + " DESC";

    private final String mStopCondition = String.format("%s = %s", "status", 5);
    /**
     * Status clause built from mCompleteStatus with the helper's false flag. The start, retry,
     * stop and network-policy bulk methods rewrite rows matching it.
     */
    private final String mUncompletedSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mCompleteStatus, false));
    /**
     * Same form built from mNetworkRetryStatus; only handleErrorPropagation uses it.
     */
    private final String mUncompletedExcludeStopSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mNetworkRetryStatus, false));

    //Delete Size Track
    private CaptureGroupSizeInfo currentSizeInfo;
    /**
     * Tracks the same group as currentSizeInfo but only ever grows: its total rises in addTask and
     * its uploaded bytes rise on success, which feeds the camera progress event. currentSizeInfo's
     * total falls on each success or trim, so it reflects what is still cached.
     */
    private CaptureGroupSizeInfo displaySizeInfo;

    private final int MSG_CONNECTION_CHECK_WIFI_ONLY = 0;
    private final int MSG_CHECK_MERGE_TASK = 1;

    /**
     * Set when the network drops (type 1), or when a wifi-only link becomes unstable while
     * recording. The next SESSION_ACQUIRE_SUCCESS clears it and may send the recover message.
     * addTask clears it when a new group starts, so an earlier group's flag is not carried over.
     */
    private boolean networkChanged = false;

    /**
     * Acts only on MSG_CONNECTION_CHECK_WIFI_ONLY. In continuous-record mode it does nothing.
     * Otherwise it stops the camera when the connection is type 3, the wifi_only preference is on
     * and a timelapse is recording. Every message is reported as handled.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == MSG_CONNECTION_CHECK_WIFI_ONLY){
                logInternal("CONNECTION_WIFI_ONLY_CHECK triggerd!");
                //check camera state preference, if normal only, stop record imediately
                if(isContinuousRecord()){
                    return true;
                }
                int type = QCL_NetworkCheck.getConnectiveType(mContext);
                if(isWifiOnly(type) && isTimelpaseRecording()){
                    handleForceCameraStop();
                }
            }

            return true;
        }
    };

    public InstantUploadTimelapseController(int startId, Context context, UploadTaskManager.ControllerCallback callback) {
        super(startId, context, callback);
    }

    /**
     * Non-final notices return early or fall through without touching mTaskRunnable. Every other
     * code is mapped to a status and written with updateStatus. The runnable field is then cleared
     * and the manager asked for the next task, unless a cancel reason said to hold off.
     */
    @Override
    public void update(Observable o, Object arg) {
        logInternal("Update Call!");
        if (arg instanceof TaskResult) {
            TaskResult result = (TaskResult) arg;
            logInternal(String.format("Task:%d, fileName:%s ErrorCode:%d, Status:%d, CancelReason:%d", result.task.getUid(), result.task.getName(), result.errorCode, result.task.getStatus(), result.cancelReason));
            boolean needQueryNext = true;
            boolean needToNotifyChange = false;
            // Progress and status notices come mid-upload, so they only forward data to listeners;
            // the runnable keeps running and is not reset.
            if (result.errorCode == ErrorCode.UPDATE_STATUS) {
                if (result.data instanceof SpeedSummary) {
                    SpeedSummary speedInfo = (SpeedSummary) result.data;
                    notifyTaskProgressChange(result.task.getUid(), speedInfo.transferredFileSize, speedInfo.totalFileSize, speedInfo.averageSpeed);
                } else {
                    notifyTaskStatusChange(result.task.getUid(), result.task.getStatus());
                }
            } else if (result.errorCode == ErrorCode.UPDATE_DATABASE) {
                return;
            } else if (result.errorCode == ErrorCode.SESSION_ACQUIRE_SUCCESS) {
                logInternal("id : " + result.task.getUid() + " SESSION_ACQUIRE_SUCCESS!");
                // A new session after a network change means uploads can go on. The recover
                // message is sent now only if the cache is already below half the cap; otherwise
                // the SUCCESS branch sends it once enough bytes are uploaded.
                if(networkChanged){
                    networkChanged = false;
                    if(currentSizeInfo != null && currentSizeInfo.getTotalFileSize() < CACHE_NOTIFICATION_SIZE){
                        sendNetworkRecoverMessageToCamera();
                    }
                }

                return;
            } else if (result.errorCode == ErrorCode.REFRESH_LIST) {
                notifyDataSetChange();
            } else {
                TransferTask task = result.task;
                switch (result.errorCode) {
                    // 1024 is grouped with the connection failures. The task returns to status 2
                    // so the queue picks it up again, and the list is refreshed.
                    case 1024:
                    case ErrorCode.FAILED_NETWORK_CONNECTION_ERROR:
                    case ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR:
                        task.setStatus(2);
                        needToNotifyChange = true;
                        break;
                    case ErrorCode.FAILED_INVALID_PARAM:
                    case ErrorCode.FAILED_EXCEPTION_THROW:
                        task.setStatus(6);
                        break;
                    // Auth and certificate failures spread their status to the other unfinished
                    // children with the same server_id. The no-network and wifi-only failures
                    // below spread to unfinished children on every server.
                    case ErrorCode.FAILED_SERVER_AUTHFAILED:
                        task.setStatus(8);
                        handleErrorPropagation(8, task.getServerID());
                        break;
                    case ErrorCode.FAILED_NO_NETWORK:
                        task.setStatus(16);
                        handleErrorPropagation(16);
                        break;
                    case ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR:
                        task.setStatus(12);
                        handleErrorPropagation(12, task.getServerID());
                        break;
                    case ErrorCode.FAILED_SETTING_WIFI_ONLY:
                        task.setStatus(10);
                        handleErrorPropagation(10);
                        break;
                    case ErrorCode.FAILED_INSUFFICIENT_SPACE:
                    case ErrorCode.FAILED_USER_UPLOAD_QUOTA_EXCEED:
                        //cancel all instant transfer task!
                        handleForceCameraStop();
                        break;
                    case ErrorCode.FAILED_FILE_NOT_EXIST:
                        // Status 15 is set on the object and the row is deleted at once, so the
                        // shared updateStatus below targets a uid that is already gone.
                        task.setStatus(15);
                        useDatabase().delete(task.getUid());
                        break;
                    case ErrorCode.SUCCESS:
                        //count the size
                        logInternal("currentSizeInfo != null" + (currentSizeInfo != null));
                        // Only the tracked group is counted; successes from an older group leave
                        // the numbers alone. Example: a cached total of 160,000,000 minus a
                        // finished 5,000,000-byte file gives 155,000,000, which is below
                        // 157,286,400, so the recover message is sent.
                        if(currentSizeInfo != null){
                            logInternal("upload success, upodate finish size :" + task.getLocalFileLength());
                            if(currentSizeInfo.getGroupId() == task.getGroupId()){
                                currentSizeInfo.decreaseTotalFileSize(task.getLocalFileLength());
                                displaySizeInfo.increaseUploadedFileSize(task.getLocalFileLength());
                                sendDebugMessageToCamera(currentSizeInfo);
                                updateCameraUITaskStatus(displaySizeInfo);

                                if(currentSizeInfo.getTotalFileSize() < CACHE_NOTIFICATION_SIZE){
                                    sendNetworkRecoverMessageToCamera();
                                }

                            }
                        }

                        // The last file of a sequence also requests a group merge check and forces
                        // a list refresh; other files are set to status 26 without a refresh. The
                        // cast holds because checkControllerState only starts InstantUploadTask
                        // rows.
                        if (((InstantUploadTask) result.task).isEndOfSequence()) {
                            notifyTaskGroupTaskMergeCheck();
                            task.setStatus(26);
                            needToNotifyChange = true;
                        } else {
                            task.setStatus(26);
                        }
                        break;
                    case ErrorCode.CANCELED:
                        // Network and service-shutdown cancels return the task to status 2 without
                        // requesting the next one, leaving restart to a later call such as
                        // retryAllUncompletedTask. TASK_DELETED_ON_UPLOAD_RULE comes from
                        // processDeleteAllUncompletedTask, which removes the rows itself, so only
                        // the field is cleared and nothing is written. Any other reason stores
                        // status 5.
                        switch (result.cancelReason) {
                            case CancelReason.NETWORK_CHANGE:
                            case CancelReason.NETWORK_POLICY_CHANGE:
                            case CancelReason.SERVICE_DESTROYED:
                                task.setStatus(2);
                                needQueryNext = false;
                                break;
                            case CancelReason.TASK_DELETED_ON_UPLOAD_RULE:
                                mTaskRunnable = null;
                                return;
                            default:
                                task.setStatus(5);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every terminal code, including the default branch, where the status
                // stays as the runnable left it.
                useDatabase().updateStatus(task.getUid(), task.getStatus());
                if (needToNotifyChange) {
                    notifyDataSetChange();
                }

                //reset the runnable
                mTaskRunnable = null;

                logInternal("reset runnable to null");
                // mTaskRunnable is cleared before the manager is notified because
                // checkControllerState returns early while it is set and not canceled.
                if (needQueryNext) {
                    logInternal("Notify parent manager Try next!!");
                    notifyManagerCheckState();
                }
            }
        }
    }

    /**
     * Example: status 8 and path a'b give server_id='a''b' AND the status clause. A null path
     * formats as the text null inside the quotes, so it matches only rows whose server_id is that
     * literal text.
     */
    private void handleErrorPropagation(int status, String path) {
        // escape quotes so the value stays inside the SQL string literal
        String escapedPath = path == null ? null : path.replace("'", "''");
        String condition = String.format("%s='%s' AND %s", "server_id", escapedPath, mUncompletedExcludeStopSelect);

        useDatabase().updateStatusWithAction(mAction, status, condition);
    }

    /**
     * Same bulk update without the server filter, for failures that affect every server.
     */
    private void handleErrorPropagation(int status) {

        useDatabase().updateStatusWithAction(mAction, status, mUncompletedExcludeStopSelect);
    }

    /**
     * Type 1 cancels the running task, requeues the unfinished rows at status 2 and sets
     * networkChanged. Type 2 requeues everything. In the type 3 branch isWifiOnly gets 3, so it
     * reduces to the preference. When that is on, nothing is requeued, and during a recording the
     * camera is warned. Otherwise everything is requeued.
     */
    @Override
    public void onNetworkChange(int type) {
        logInternal("onNetworkChange:" + type);
        switch (type) {
            case 1:
                stopAllUncompletedTask(CancelReason.NETWORK_CHANGE);
                networkChanged = true;
                break;
            case 2:
                retryAllUncompletedTask();
                break;
            case 3:
                if (isWifiOnly(type)) {
                    if (isTimelpaseRecording()) {
                        sendNetworkUnstableMessageToCamera();
                        networkChanged = true;
                    }
                } else {
                    retryAllUncompletedTask();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onServiceStart() {

    }

    /**
     * The SERVICE_DESTROYED cancel makes update store status 2 without asking for the next task.
     */
    @Override
    public void onServiceDestroy() {
        cancelRunningTaskCheck(CancelReason.SERVICE_DESTROYED);
    }

    /**
     * True only for connection type 3 with the wifi_only preference set; any other type, or an
     * unset preference, gives false.
     */
    private boolean isWifiOnly(int type){
        if(type != 3){
            return false;
        }
        //read from preference
        return mContext.getSharedPreferences("qphoto_preferences",
                Context.MODE_PRIVATE).getBoolean("wifi_only", false);
    }

    /**
     * Synchronized, so concurrent callers of this method cannot both see no runnable and start
     * two. A canceled runnable counts as idle, so the next task can start before the canceled
     * one's result clears the field. A non-instant row is left in place and not started.
     */
    @Override
    public synchronized void checkControllerState() {
        if (mTaskRunnable != null && !mTaskRunnable.isCanceled()) {
            logInternal("checkControllerState(), current task processing");
            //currently running one task, do nothing
            return;
        }
        TransferTask nextTask = useDatabase().queryTask(mAction, mStatusWaiting, true, mExecutOrder);
        if (nextTask == null) {
            return;
        }
        logInternal("next task :" + nextTask.getUid());
        if (!(nextTask instanceof InstantUploadTask)) {
            logInternal("WTF - why i am in this case");
            return;
        }

        logInternal("create instant busrt photo upload task runnable :" + nextTask.getUid());
        // The observer is added before the runnable is submitted, so update can receive results
        // from the start.
        mTaskRunnable = new TimelapseInstantUploadTaskRunnable(mContext, nextTask);
        mTaskRunnable.addObserver(this);
        logInternal("checkControllerState(), - create newTask:" + mTaskRunnable);
        submitTaskToManager(mTaskRunnable);
    }



    @Override
    public void addTask(TransferTask task) {
        if (task.getAction() == TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD || task.getAction() == TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD_OFFLINE) {
            // processDeleteAllUncompletedTask marks the groups it removes. Late files for such a
            // group are deleted from disk and never inserted.
            if(useDatabase().instantUpload().isGroupDeletedByError(task.getGroupId())){
                logInternal("Group "  + task.getGroupId() + " is deleted, drop Task " + task.getName());
                deletePhysicalFile(task);
                return;
            }
            //prepare size
            long length = task.getLocalFileLength();

            // Tracking covers one group at a time. The first task creates both trackers; a task
            // from another group replaces them, dropping the old counts and the networkChanged
            // flag.
            if(currentSizeInfo == null){
                currentSizeInfo = new CaptureGroupSizeInfo(mContext, task.getGroupId());
                displaySizeInfo = new CaptureGroupSizeInfo(mContext, task.getGroupId());
            }

            if(currentSizeInfo.getGroupId() != task.getGroupId()) {
                networkChanged = false;
                currentSizeInfo = new CaptureGroupSizeInfo(mContext, task.getGroupId());
                displaySizeInfo = new CaptureGroupSizeInfo(mContext, task.getGroupId());

            }

            currentSizeInfo.increaseTotalFileSize(length);
            displaySizeInfo.increaseTotalFileSize(length);
            //notify camera to dispaly the message
            sendDebugMessageToCamera(currentSizeInfo);
            updateCameraUITaskStatus(displaySizeInfo);

            // confirmGroupTaskExist returns false only after inserting a new group row, so the
            // list refresh happens when a new group appears.
            boolean isNotifyChanged = confirmGroupTaskExist(task);
            if (!isNotifyChanged) {
                notifyDataSetChange();
            }
            task.setCreateTime(System.currentTimeMillis());
            task.setStatus(2);
            useDatabase().insert(task);

            // Only the online action is checked against the cache limits. Offline files add to the
            // totals without triggering warnings, trims or stops.
            if(task.getAction() == TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD){
                checkSizeInfo(currentSizeInfo);
            }

            // When a sequence ends in a group that had files trimmed, the camera is told that
            // video fragments were lost.
            if(((InstantUploadTask)task).isEndOfSequence() && currentSizeInfo.isFileDeleted){
                sendItemDeleteDialogByStartConnectionType();
            }

            notifyManagerCheckState();
        } else {
            logInternal("Wrong Task Action Type!!  action:" + task.getAction());
        }
    }

    /**
     * Example: 209,715,200 bytes lies between 157,286,400 and 314,572,800, so only the warning is
     * sent. 320 MiB exceeds the cap, so one task is trimmed in continuous mode, or the camera is
     * stopped. Each call trims at most one task.
     */
    private void checkSizeInfo(CaptureGroupSizeInfo info){

        if(info == null){
            return;

        }
        long currentSize = info.getTotalFileSize();

        if(currentSize >= CACHE_NOTIFICATION_SIZE && currentSize <= CACHE_MAX_SIZE){
            logInternal("Group task "  + info.getGroupId() + " reach size error zone, send error message ! size:" + currentSize);
            sendNetworkUnstableMessageToCamera();
        }else if(currentSize > CACHE_MAX_SIZE){
            if(isContinuousRecord()) {
                handleRemoveFirstTaskInQueue();
            }else{
                logInternal("Normal recoding, Queue size exceed limitation 6, prepare to stop camera and clear all task");
                handleForceCameraStop();
            }
        }
    }


    /**
     * Returns true when a group row already exists for the task's group. Otherwise it inserts one
     * built from this task, caches a thumbnail for it and returns false.
     */
    private boolean confirmGroupTaskExist(TransferTask task) {
        long count = useDatabase().getCount(mGroupTaskAction, null, false, task.getGroupId());
        if (count > 0) {
            return true;
        }

        InstantGroupTask newTask = InstantGroupTask.createGroupTask(task, 1);
        long id = useDatabase().insert(newTask);

        //generate group extr thumbnail
        try {
            // The group's first file becomes its thumbnail. Any failure, including a null bitmap
            // from decodeStream that makes recycle throw, is printed and swallowed, leaving the
            // group without a cached image.
            ExtraThumbnailHelper.checkCacheFolder(mContext);
            InputStream inputStream = new FileInputStream(task.getLocalFilePath());
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
            String fileName = ExtraThumbnailHelper.getLocalCacheName(id, newTask.getName());
            ExtraThumbnailHelper.saveCacheFile(mContext, fileName, bitmap);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes the first action 8 row, in create_time order, whose status matches
     * mQueueCheckStatus. Its row and local file are both deleted. The tracked total shrinks and
     * the group is marked as having lost files only if the row belongs to the tracked group.
     */
    private void handleRemoveFirstTaskInQueue() {
        TransferTask deleteTask = useDatabase().queryTask(mDeleteAbleAction, mQueueCheckStatus, false, mExecutOrder);

        if (deleteTask != null) {
            logInternal("Next executable task:" + deleteTask.getUid());
            if(currentSizeInfo != null && currentSizeInfo.getGroupId() == deleteTask.getGroupId()){
                currentSizeInfo.decreaseTotalFileSize(deleteTask.getFileSize());
                currentSizeInfo.extraDeleteCount++;
                currentSizeInfo.markSomeFileDeleted();
                sendDebugMessageToCamera(currentSizeInfo);
            }
            useDatabase().delete(deleteTask.getUid());
            deletePhysicalFile(deleteTask);

            // Sent for every trimmed file, whether or not it belonged to the tracked group.
            QCamera2.getInstance(mContext).sendNotifyMessage(1, 2, deleteTask.getName() + " deleted ");
        }

    }

    /**
     * The stop message depends on whether the connection is type 1 and whether the camera was
     * opened wifi-only. With a wifi-only open and another connection type, the wifi_only
     * preference picks between the two wifi texts. The camera is closed only when a timelapse is
     * recording and an open state exists.
     */
    private void handleForceCameraStop() {
        int connectiveType = QCL_NetworkCheck.getConnectiveType(mContext);
        String errorString = "";
        if(isTimelpaseRecording()){

            QCamera2 camera = QCamera2.getInstance(mContext);
            QCamera2.OpenState openState = camera.getCameraOpenState();
            if(openState != null){
                if(connectiveType == 1){
                    if(openState.isWifiOnly){
                        errorString = mContext.getString(R.string.str_due_to_wifi_unstable_upload_lost);
                    }else{
                        errorString = mContext.getString(R.string.str_unstable_network_record_stop_and_may_lost);
                    }
                }else{
                    if(openState.isWifiOnly){
                        if(isWifiOnly(connectiveType)){
                            errorString = mContext.getString(R.string.str_due_to_wifi_unstable_upload_lost);
                        }else{
                            errorString = mContext.getString(R.string.str_unstable_wifi_record_stop_and_may_lost_with_suggestion);
                        }
                    }else{
                        errorString = mContext.getString(R.string.str_unstable_network_record_stop_and_may_lost_with_suggestion);

                    }
                }

                QCamera2.getInstance(mContext).tryCloseCamera(
                        errorString);
            }
        }
        // Runs even when no recording was stopped, so space and quota failures always clear the
        // queue.
        processDeleteAllUncompletedTask();
    }

    /**
     * The cancel comes first so the running upload reports TASK_DELETED_ON_UPLOAD_RULE, which
     * update handles without writing to the rows deleted here.
     */
    private void processDeleteAllUncompletedTask() {
        cancelRunningTaskCheck(CancelReason.TASK_DELETED_ON_UPLOAD_RULE);
        //get all uncompleted task
        int[] status = new int[]{1, 26, 22};
        useDatabase().deleteTasks(mAction, status, false);

        // Each group row's children are counted within its partition range. Example: 3 finished
        // and 0 waiting sets the group to 26. 0 finished, or any waiting child, deletes the group
        // and marks it so addTask drops later files for it.
        List<TransferTask> listGroupTask = useDatabase().queryList(mGroupTaskAction, mCompleteStatus, false, mExecutOrder);
        for (TransferTask transferTask : listGroupTask) {
            if (transferTask instanceof InstantGroupTask) {
                InstantGroupTask groupTask = (InstantGroupTask) transferTask;
                String partSelect = DBStringHelper.getColumnValueInRange("partition_index", groupTask.getChildPartMin(), groupTask.getChildPartMax());
                long finishedCount = useDatabase().getCount(mAction, mCompleteStatus, true, groupTask.getGroupId(), partSelect);
                long waitingCount = useDatabase().getCount(mAction, mCompleteStatus, false, groupTask.getGroupId(), partSelect);
                if (finishedCount > 0 && waitingCount == 0) {
                    groupTask.setStatus(26);

                    useDatabase().updateStatus(groupTask.getUid(), groupTask.getStatus());
                } else {
                    useDatabase().delete(groupTask.getUid());
                    useDatabase().instantUpload().markGroupDeletedByError(groupTask.getGroupId());
                }
            }
        }
        notifyDataSetChange();
    }

    /**
     * Title and text depend on whether the camera was opened wifi-only and whether recording is
     * continuous. Nothing is sent when the camera reports no open state.
     */
    private void sendNetworkUnstableMessageToCamera() {
        int error = -1;
        int title = -1;
        boolean isStoppingRecord = isContinuousRecord();

        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if(openState == null){
            return;
        }

        if(openState.isWifiOnly){
            if(isStoppingRecord){
                error = R.string.str_unstable_wifi_connection_record_parts_may_be_lost;
            }else{
                error = R.string.str_unstable_wifi_record_stop_record_stop_few_second;
            }
            title = R.string.str_wifi_unstable;
        }else{
            if(isStoppingRecord){
                error = R.string.str_unstable_network_connection_record_parts_may_be_lost;
            }else{
                error = R.string.str_unstable_network_connect_record_will_stop;
            }
            title = R.string.str_network_unstable;
        }

        if (error != -1) {
            String errorMessage = mContext.getString(error);
            String errorTitle = mContext.getString(title);
            QCamera2.getInstance(mContext).sendNotifyMessage(1, 0, errorMessage, errorTitle);
        }
    }

    /**
     * Debug line with the tracked cached total and the number of trimmed files; a null tracker
     * sends nothing.
     */
    private void sendDebugMessageToCamera(CaptureGroupSizeInfo info) {
        if(info !=  null){
            String message = String.format("Current Cache Size :%s | Delete Count: %d", info.getTotalFileSizeString(), info.extraDeleteCount);
            QCamera2.getInstance(mContext).sendNotifyMessage(2, -1, message);
        }
    }

    /**
     * Text depends only on whether the camera was opened wifi-only. Nothing is sent without an
     * open state.
     */
    private void sendNetworkRecoverMessageToCamera() {
        int error = -1;

        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if(openState == null){
            return;
        }

        if(openState.isWifiOnly){
            error = R.string.str_wifi_connection_improved_resume_record;
        }else{
            error = R.string.str_network_connection_improved_resume_record;
        }

        if (error != -1) {
            String errorMessage = mContext.getString(error);
            QCamera2.getInstance(mContext).sendNotifyMessage(1, 1, errorMessage);
        }
    }

    /**
     * Fragment-loss notice sent when a sequence ends in a group that lost files; it is skipped
     * when the camera reports no open state.
     */
    private void sendItemDeleteDialogByStartConnectionType() {

        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if(openState == null){
            return;
        }

        String errorMessage = "";
        if(openState.isWifiOnly){
            errorMessage = mContext.getString(R.string.str_some_video_fragment_lost_due_to_unstable_wifi);
        }else{
            errorMessage = mContext.getString(R.string.str_some_video_fragment_lost_due_to_unstable_network);
        }

        QCamera2.getInstance(mContext).sendNotifyMessage(3, 4, errorMessage);

    }
    /**
     * Recording means the camera is open with mode 2 and modeState 1. A null state counts as not
     * recording.
     */
    private boolean isTimelpaseRecording() {
        QCamera2.CameraState currentState = QCamera2.getInstance(mContext).getCameraState();
        if(currentState != null && currentState.isOpen && currentState.mode == 2 && currentState.modeState == 1){
            return true;
        }
        return false;
    }

    /**
     * Linear scan over the array; an empty array gives false.
     */
    private boolean isStatueIn(int status, int[] arrays) {
        for (int temp : arrays) {
            if (status == temp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts group id, uploaded size and total size as strings, built from the display tracker
     * rather than the shrinking cache tracker.
     */
    private void updateCameraUITaskStatus(CaptureGroupSizeInfo displaySizeInfo) {
        QCamera2.CameraTransferInfo transferInfo = new QCamera2.CameraTransferInfo(displaySizeInfo.getGroupId(), displaySizeInfo.getUplaodedFileSizeString(), displaySizeInfo.getTotalFileSizeString());
        QCamera2.getInstance(mContext).postEvent(transferInfo);
    }



    /**
     * For a group row, the runnable is canceled if it works on the same group, and every row of
     * the group is deleted. For a PHOTO_INSTANT_UPLOAD row, it is canceled only when it holds that
     * uid. Any other action is ignored.
     */
    @Override
    public void removeTask(int taskId) {
        TransferTask task = useDatabase().queryTask(taskId);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK) {
            if (mTaskRunnable != null && mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        } else if (task.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD) {
            if (mTaskRunnable != null && mTaskRunnable.getTask().getUid() == task.getUid()) {
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            useDatabase().delete(taskId);
            notifyDataSetChange();
        }
    }

    /**
     * The group branch cancels a runnable on the same group, then sets rows in the group with
     * action PHOTO_BURST_INSTANT_UPLOAD to status 2. The single branch requeues at status 2 and
     * asks the manager to run.
     */
    @Override
    public void startTask(int taskId) {

        TransferTask task = useDatabase().queryTask(taskId);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK) {
            if (mTaskRunnable != null && mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            String select = String.format("%s = %d", "group_id", task.getGroupId());
            useDatabase().updateStatusWithAction(TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD, 2, select);
            notifyDataSetChange();
        } else if (task.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD) {
            useDatabase().updateStatus(taskId, 2);
            notifyTaskStatusChange(taskId, 2);
            notifyManagerCheckState();
        }
    }

    /**
     * The group branch deletes the group's rows as removeTask does. The single branch cancels with
     * USER_CANCEL, so update also stores status 5 for a running task.
     */
    @Override
    public void stopTask(int taskId) {
        TransferTask task = useDatabase().queryTask(taskId);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK) {
            if (mTaskRunnable != null && mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        } else if (task.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD) {

            if (mTaskRunnable != null && mTaskRunnable.getTask().getUid() == task.getUid()) {
                mTaskRunnable.cancel(CancelReason.USER_CANCEL);
            }
            useDatabase().updateStatus(taskId, 5);
            notifyTaskStatusChange(taskId, 5);
        }
    }

    /**
     * Follows the same steps as startTask for both branches.
     */
    @Override
    public void retryTask(int taskId) {
        TransferTask task = useDatabase().queryTask(taskId);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK) {
            if (mTaskRunnable != null && mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            String select = String.format("%s = %d", "group_id", task.getGroupId());
            useDatabase().updateStatusWithAction(TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD, 2, select);
            notifyDataSetChange();
        } else if (task.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD) {
            useDatabase().updateStatus(taskId, 2);
            notifyTaskStatusChange(taskId, 2);
            notifyManagerCheckState();
        }
    }

    /**
     * For a group row this deletes the group's rows, as removeTask does. For a single row only the
     * stored policy changes; the status is left as is.
     */
    @Override
    public void changeNetworkPolicy(int policy, int taskId) {
        TransferTask task = useDatabase().queryTask(taskId);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK) {
            if (mTaskRunnable != null && mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        } else if (task.getAction() == TransferTask.Action.PHOTO_INSTANT_UPLOAD) {
            useDatabase().changeNetworkPolicy(taskId, policy);
        }
    }

    /**
     * The running task's uid is excluded so its row is not reset while uploading. Unlike
     * retryAllUncompletedTask, the manager is not asked to run anything.
     */
    @Override
    public void startAllUncompletedTask() {
        String select = mUncompletedSelect;
        if (mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            select = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
        }
        useDatabase().updateStatusWithAction(mAction, 2, select);
    }

    /**
     * The policy is changed first, then the same rows are requeued and the manager notified. The
     * running task is neither excluded nor canceled here.
     */
    @Override
    public void changeUncompletedNetworkPolicy(int policy) {
        useDatabase().changeNetworkPolicy(mAction, policy, mUncompletedSelect);
        useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
        notifyManagerCheckState();
    }

    @Override
    public void retryAllUncompletedTask() {
        String select = mUncompletedSelect;
        if (mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            select = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
        }

        useDatabase().updateStatusWithAction(mAction, 2, select);
        notifyManagerCheckState();
    }

    @Override
    public void stopAllUncompletedTask() {
        stopAllUncompletedTask(CancelReason.USER_CANCEL);
    }

    /**
     * The cancel comes first; if the runnable is still held afterwards, its row is excluded and
     * its status comes from its own result in update. USER_CANCEL stores 5 and network reasons
     * store 2. Any other reason only refreshes the list.
     */
    private void stopAllUncompletedTask(int cancelState) {
        logInternal("stopAllUncompletedTask");
        cancelRunningTaskCheck(cancelState);
        String select = null;
        if (mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            select = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid()); //not the current running one
            logInternal("exclude string :" + select);
        }
        switch (cancelState) {
            case CancelReason.USER_CANCEL:
                useDatabase().updateStatusWithAction(mAction, 5, (select == null ? mUncompletedSelect : select));
                break;
            case CancelReason.NETWORK_CHANGE:
            case CancelReason.NETWORK_POLICY_CHANGE:
                useDatabase().updateStatusWithAction(mAction, 2, (select == null ? mUncompletedSelect : select));
                break;
            default:
                break;
        }

        notifyDataSetChange();
    }

    /**
     * The cancel runs before any rows go. Local files are deleted for rows found with the false
     * flag on mCompleteStatus, then every child and group row is deleted.
     */
    @Override
    public void removeAll() {
        cancelRunningTaskCheck(CancelReason.TASK_DELETED);
        logInternal("remove All, start delete uncompleted files!");
        List<TransferTask> tasks = useDatabase().queryList(mAction, mCompleteStatus, false, 0, null);
        for (TransferTask task : tasks) {
            deletePhysicalFile(task);
        }
        useDatabase().deleteTasks(mAllChangeAction);
        notifyDataSetChange();
    }

    /**
     * Deletes only database rows; local files are kept.
     */
    @Override
    public void removeAllComplete() {
        useDatabase().deleteTasks(mAction, mCompleteStatus, true);
        notifyDataSetChange();
    }

    /**
     * Cancels the running task regardless of its server, then deletes child and group rows for
     * that server with the true flag on mCompleteStatus.
     */
    @Override
    public void removeAllWithServer(String path) {
        cancelRunningTaskCheck(CancelReason.TASK_DELETED);

        useDatabase().deleteTasksWithServer(mAllChangeAction, mCompleteStatus, true, path);
        notifyDataSetChange();
    }


    private void cancelRunningTaskCheck(int reason) {
        if (mTaskRunnable != null) {
            mTaskRunnable.cancel(reason);
        }
    }

    /**
     * forceDelete throws an IOException when the file is missing or cannot be removed. It is
     * printed and ignored so callers carry on.
     */
    private void deletePhysicalFile(TransferTask task) {
        try {
            logInternal("Delete task Physical file:" + task.getUid() + " path:" + task.getLocalFilePath());
            FileUtils.forceDelete(new File(task.getLocalFilePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: select X and id 7 give X AND _id NOT IN(7).
     */
    private String getExcludeIdSelectString(String select, int id) {
        return String.format("%s AND %s NOT IN(%d)", select, "_id", id);
    }

    /**
     * Defaults to true when the camera preference has never been written.
     */
    private boolean isContinuousRecord(){
        return CameraPreference.getPreferences(mContext).getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_CONTINUOUS_RECORDING", true);

    }

    public void logInternal(String message) {
        Log.i(TAG, message);
    }
}
