/*
 * Runs the upload queue for instant burst-photo uploads. addTask stores each captured photo as a
 * waiting row, creates a per-group summary row with a thumbnail for the group's first photo, and
 * asks the manager to call checkControllerState, which wraps the oldest waiting row in a
 * PhotoInstantUploadTaskRunnable and submits it. One runnable at a time is tracked in
 * mTaskRunnable and reports back through update(), which maps the result to a stored status,
 * clears mTaskRunnable and usually asks the manager to check again, so uploads run one by one in
 * creation order. For the camera-cache burst action, a CaptureGroupSizeInfo tracks bytes captured
 * but not yet uploaded; as they pass the thresholds below, the camera is warned, the oldest queued
 * photo is dropped, or the camera is closed and the queue cleared.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.database.DBStringHelper;
import com.zendavel.qphoto.service.transfer_v2.componet.CancelReason;
import com.zendavel.qphoto.service.transfer_v2.componet.CaptureGroupSizeInfo;
import com.zendavel.qphoto.service.transfer_v2.componet.ErrorCode;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantGroupTask;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.PhotoInstantUploadTaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.SpeedSummary;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskResult;
import com.zendavel.qphoto.service.transfer_v2.componet.TaskRunnable;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;

public class InstantUploadPhotoController extends UploadTaskManager.TaskController implements Observer {

    public static final long NETWORK_CHECK_DELAY_MILLIS = 15 * 1000;

    public static final long TOLERATE_SIZE_RANGE = 5 * 1000 * 1000 ;
    /**
     * Cache thresholds in bytes: 150 MiB is 157,286,400 and 300 MiB is 314,572,800, and both
     * products fit in int before widening to long. checkSizeInfo warns between them and trims or
     * stops above the maximum, and update() sends the recovery message below the lower one.
     */
    public static final long CACHE_NOTIFICATION_SIZE = 150 * 1024 * 1024;
    public static final long CACHE_MAX_SIZE = 300 * 1024 * 1024;

    private final static String TAG = "InstantUploadPhoto-";

    /**
     * The single submitted runnable, or null when idle. It is set in checkControllerState, cleared
     * in update() once a final result arrives, and read by the cancel helpers. A canceled runnable
     * that is still referenced here does not stop a new one from being created.
     */
    private TaskRunnable mTaskRunnable = null;
    /**
     * Action filters: mAction covers per-photo rows, mGroupTaskAction the group summary rows,
     * mAllChangeAction both, and mDeleteAbleAction the only action that trimming and forced
     * clearing remove.
     */
    private final int[] mAction = new int[]{7, 9};
    private final int[] mAllChangeAction = new int[]{7, 9, 1025};
    private final int[] mDeleteAbleAction = new int[]{7};
    private final int[] mGroupTaskAction = new int[]{1025};
    /**
     * mStatusWaiting is what checkControllerState picks up and what most bulk restarts write.
     * mCompleteStatus is combined with a true or false flag in the query helpers to select
     * completed rows or the rest.
     */
    private final int[] mStatusWaiting = new int[]{2};
    private final int[] mCompleteStatus = new int[]{1, 26};
    private final int[] mFinishCheckStatus = new int[]{22, 26};
    private final int[] mQueueCheckStatus = new int[]{1, 26, 22, 3};
    private final int[] mNetworkRetryStatus = new int[]{1, 5};

    /**
     * Oldest-first order makes both the upload queue and trimming act on the earliest captured
     * photo.
     */
    private final String mExecutOrder = "create_time ASC";
    private final String mGroupTaskOrder = "create_time DESC";
    private final String mStopCondition = String.format("%s = %s", "status", Integer.valueOf(5));

    /**
     * Status clause over mCompleteStatus with the false flag; restart, retry and stop operations
     * target the rows it matches.
     */
    private final String mUncompletedSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mCompleteStatus, false));

    /**
     * The filter used by handleErrorPropagation; its set adds 5, the status written when the user
     * stops tasks, alongside 1.
     */
    private final String mUncompletedExcludeStopSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mNetworkRetryStatus, false));

    private final int MSG_CONNECTION_CHECK_WIFI_ONLY = 0;
    private final int MSG_CHECK_MERGE_TASK = 1;

    @SuppressWarnings("unused")
    public InstantUploadPhotoController(int type, Context context, UploadTaskManager.ControllerCallback callback) {
        super(type, context, callback);
    }


    /**
     * No setup is needed here; the queue starts moving when addTask or the manager calls
     * checkControllerState.
     */
    @Override
    public void onServiceStart() {
    }

    /**
     * Observer callback from the running TaskRunnable. Progress, database and list-refresh notices
     * return early and leave mTaskRunnable in place, because the upload is still going. Every
     * other code is treated as final: it is mapped to a stored status, mTaskRunnable is cleared,
     * and the manager is asked to start the next waiting row unless the cancel came from the
     * network or a service shutdown.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public void update(Observable observable, Object data) {
        Log.i(TAG,"Update Call!");
        if (data instanceof TaskResult) {
            TaskResult result = (TaskResult) data;
            logInternal(String.format("Task:%d, fileName:%s ErrorCode:%d, Status:%d, CancelReason:%d",result.task.getUid(),result.task.getName(),result.errorCode,result.task.getStatus(), result.cancelReason));
            // Intermediate notices: a SpeedSummary payload becomes a progress update, and anything
            // else becomes a status refresh for that uid.
            if (result.errorCode == ErrorCode.UPDATE_STATUS) {
                //For speed summary case
                if (result.data instanceof SpeedSummary) {
                    SpeedSummary summary = (SpeedSummary) result.data;
                    notifyTaskProgressChange(result.task.getUid(), summary.transferredFileSize, summary.totalFileSize, summary.averageSpeed);
                } else {
                    //for some abnormal status update
                    notifyTaskStatusChange(result.task.getUid(), result.task.getStatus());
                }
                return;
            } else if (result.errorCode == ErrorCode.UPDATE_DATABASE) {
                //do nothing here
                return;
            }else if (result.errorCode == ErrorCode.SESSION_ACQUIRE_SUCCESS) {
                logInternal("id : " + result.task.getUid() + " SESSION_ACQUIRE_SUCCESS!");
                // networkChanged is set by onNetworkChange. The first successful session after
                // that consumes the flag and tells the camera the link has recovered, but only
                // while the group's pending bytes are under 150 MiB, so a still-large backlog gets
                // no early all-clear.
                if (networkChanged) {
                    networkChanged = false;
                    if (currentSizeInfo != null && currentSizeInfo.getTotalFileSize() <CACHE_NOTIFICATION_SIZE) {
                        sendNetworkRecoverMessageToCamera();
                    }
                }
                return;
            } else if (result.errorCode == ErrorCode.REFRESH_LIST) {
                notifyDataSetChange();
                return;
            }

            // resetManalger decides whether the manager is asked to schedule the next row;
            // needUpdateUI requests a full list refresh.
            boolean resetManalger = true;
            boolean needUpdateUI = false;
            TransferTask task = result.task;
            switch (result.errorCode) {
                // Connection failures put the row back to waiting status 2, so the next
                // checkControllerState retries it.
                case 1024:
                case ErrorCode.FAILED_NETWORK_CONNECTION_ERROR:
                case ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR:
                    task.setStatus(2);
                    needUpdateUI = true;
                    break;
                case ErrorCode.FAILED_INVALID_PARAM:
                case ErrorCode.FAILED_EXCEPTION_THROW:
                    task.setStatus(6);
                    break;
                // Auth and certificate failures are copied to every matching uncompleted row on
                // the same server. No-network and wifi-only failures are copied to all matching
                // rows whatever their server, so the queue does not retry each row only to fail
                // the same way.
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
                // Out of space or over quota closes a bursting camera and deletes every
                // uncompleted photo; this row's status is written unchanged below.
                case ErrorCode.FAILED_INSUFFICIENT_SPACE:
                    handleForceCameraStop();
                    break;
                // The source file is gone, so the row is removed rather than retried.
                case ErrorCode.FAILED_FILE_NOT_EXIST:
                    task.setStatus(15);
                    useDatabase().delete(task.getUid());
                    break;
                case ErrorCode.FAILED_USER_UPLOAD_QUOTA_EXCEED:
                    handleForceCameraStop();
                    break;
                case ErrorCode.CANCELED:
                    switch (result.cancelReason) {
                        // Cancels caused by a network or service event return the row to waiting
                        // without notifying the manager; the row stays waiting until a later check
                        // picks it up.
                        case CancelReason.NETWORK_CHANGE:
                        case CancelReason.NETWORK_POLICY_CHANGE:
                        case CancelReason.SERVICE_DESTROYED:
                            resetManalger = false;
                            task.setStatus(2);
                            break;
                        // processDeleteAllUncompletedTask issues this reason and deletes the rows
                        // itself, so only the reference is dropped and nothing is written back.
                        case CancelReason.TASK_DELETED_ON_UPLOAD_RULE:
                            mTaskRunnable = null;
                            return;
                        // Any other cancel reason, including TASK_DELETED and USER_CANCEL, stores
                        // status 5.
                        default:
                            task.setStatus(5);
                            break;
                    }
                    break;

                case ErrorCode.SUCCESS:
                    logInternal("currentSizeInfo != null"+(currentSizeInfo != null));

                    // Only the camera-cache burst action counts toward currentSizeInfo, and only
                    // when the row belongs to the tracked group. The uploaded length is
                    // subtracted: for example, 160 MiB pending minus a 12 MiB photo leaves 148
                    // MiB, which is below the 150 MiB threshold, so the recovery message is sent.
                    if (currentSizeInfo != null && task.getAction() == TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD) {
                        logInternal("upload success, upodate finish size :" + task.getLocalFileLength());

                        if(currentSizeInfo.getGroupId() == task.getGroupId()) {
                            currentSizeInfo.decreaseTotalFileSize(task.getLocalFileLength());
                            //send message to camera for size update
                            sendDebugMessageToCamera(currentSizeInfo);

                            if (currentSizeInfo.getTotalFileSize() < CACHE_NOTIFICATION_SIZE)
                                sendNetworkRecoverMessageToCamera();
                        }
                    }

                    // Both branches store status 1; only the last photo of a sequence also
                    // refreshes the list.
                    if(result.task instanceof InstantUploadTask) {
                        if(!((InstantUploadTask) result.task).isEndOfSequence()){
                            task.setStatus(1);
                            resetManalger = true;
                        }else{
                            task.setStatus(1);
                            needUpdateUI = true;
                        }
                    }
                    break;
            }
            // The mapped status is saved before mTaskRunnable is cleared, so the next
            // checkControllerState sees this row as waiting only if it was set back to 2.
            useDatabase().updateStatus(task.getUid(), task.getStatus());

            if (needUpdateUI) {
                notifyDataSetChange();
            }
            //reset and cleanup finished runnable
            mTaskRunnable = null;
            logInternal("reset runnable to null");
            if (resetManalger) {
                logInternal("Notify parent manager Try next!!");
                notifyManagerCheckState();
            }
        }
    }



    /**
     * Type 1 cancels the running upload and moves uncompleted rows back to waiting, remembering
     * the change for the recovery message in update(). Type 2 retries everything. Type 3 also
     * retries unless the wifi_only preference is on; in that case a running burst only gets a
     * warning and the flag is set, and no retry is issued.
     */
    @Override
    public void onNetworkChange(int type) {
        logInternal("onNetworkChange:"+type);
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
                    if(isPhotoBusrting()) {
                        sendNetworkUnstableMessageToCamera();
                        networkChanged = true;
                    }
                } else {
                    retryAllUncompletedTask();
                }
                break;

        }
    }

    /**
     * Cancels with SERVICE_DESTROYED, which update() maps to waiting status 2 without asking the
     * manager for the next row.
     */
    @Override
    public void onServiceDestroy() {
        cancelRunningTaskCheck(CancelReason.SERVICE_DESTROYED);
    }


    /**
     * Writes targetStatus to every per-photo row on the given server that matches
     * mUncompletedExcludeStopSelect; the server id is placed in the clause as a quoted literal.
     */
    private void handleErrorPropagation(int targetStatus, String group_error_id_filed) {
        String condition = String.format("%s='%s' AND %s", "server_id", group_error_id_filed, mUncompletedExcludeStopSelect);
        useDatabase().updateStatusWithAction(mAction, targetStatus, condition);
    }

    /**
     * The same update without the server restriction.
     */
    private void handleErrorPropagation(int targetStatus) {
        useDatabase().updateStatusWithAction(mAction, targetStatus, mUncompletedExcludeStopSelect);

    }


    /**
     * Reads the wifi_only preference, defaulting to false, only for network type 3; any other type
     * returns false.
     */
    private boolean isWifiOnly(int type) {
        if (type == 3) {
            return mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
        }
        return false;
    }


    /**
     * Synchronized so that two concurrent checks cannot both see an idle slot and submit two
     * runnables. While a non-canceled runnable exists, nothing happens. Otherwise the oldest row
     * in waiting status 2 is wrapped, observed so its results reach update(), and handed to the
     * manager's pool. A null query result means the queue is empty, and the controller stays idle.
     */
    @Override
    public synchronized void checkControllerState() {
        if (mTaskRunnable != null && !mTaskRunnable.isCanceled()) {
            logInternal("checkControllerState(), current task processing");
        } else {
            TransferTask task = useDatabase().queryTask(mAction, mStatusWaiting, true, mExecutOrder);
            if (task == null) {
                return;
            } else {
                logInternal("next task :" + task.getUid());
                if (task instanceof InstantUploadTask) {
                    logInternal("create instant busrt photo upload task runnable :" + task.getUid());
                    mTaskRunnable = new PhotoInstantUploadTaskRunnable(mContext, task);
                }else{
                    logInternal("WTF - why i am in this case");
                }
                mTaskRunnable.addObserver(this);
                logInternal("checkControllerState(), - create newTask:" + mTaskRunnable);
                //submit to execute pool
                submitTaskToManager(mTaskRunnable);
            }
        }
    }



    /**
     * Set when a network change interrupts uploads or a wifi-only warning is shown; cleared on the
     * next session success or when a new group starts.
     */
    private boolean networkChanged = false;
    /**
     * Pending-byte tracker for the burst group being captured; null after a photo stored in DCIM
     * mode.
     */
    private CaptureGroupSizeInfo currentSizeInfo;

    /**
     * Accepts only InstantUploadTask rows with one of the two burst actions. Photos whose group
     * was marked deleted by processDeleteAllUncompletedTask are discarded along with their file,
     * so a burst that keeps shooting after a forced clear does not refill the queue. Otherwise the
     * row is sized, stored in waiting status 2 with the current time as create_time, and checked
     * against the cache limits, and the manager is asked to schedule work.
     */
    @Override
    public void addTask(TransferTask task) {

        if ((task.getAction() == TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD_DCIM || task.getAction() == TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD) && task instanceof InstantUploadTask) {

            if(useDatabase().instantUpload().isGroupDeletedByError(task.getGroupId())){
                logInternal("Group "+task.getGroupId()+" is deleted, drop Task "+task.getName());
                deletePhysicalFile(task);
                return;
            }

            if(task.getAction() == TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD) {
                long deltaSize = task.getLocalFileLength();

                // The tracker is created lazily and replaced when a photo from a different group
                // arrives. Replacing it also clears networkChanged, so a stale flag from the
                // previous burst cannot trigger a recovery message.
                if(currentSizeInfo == null){
                    currentSizeInfo = new CaptureGroupSizeInfo(mContext, task.getGroupId());
                }

                   //group id check
                if(currentSizeInfo.getGroupId() != task.getGroupId()){
                    networkChanged =false;
                    currentSizeInfo = new CaptureGroupSizeInfo(mContext, task.getGroupId());
                }

                // Adds the file length; for example, three 5,000,000-byte photos bring a fresh
                // group to 15,000,000 pending bytes.
                currentSizeInfo.increaseTotalFileSize(deltaSize);

                sendDebugMessageToCamera(currentSizeInfo);

            }else {
                // DCIM-mode photos are not counted; clearing the tracker turns off the size checks
                // and the decrement on success.
                currentSizeInfo = null;
                sendDebugMessageToCamera(null);
            }

            // The group summary row and its thumbnail are created before the photo row is
            // inserted, and the list refreshes only when that summary is new.
            if (confirmGroupTaskExist(task) == false) notifyDataSetChange();
            task.setCreateTime(System.currentTimeMillis());
            task.setStatus(2);
            useDatabase().insert(task);

            // Runs after the insert, so the trimming path may choose among rows that include this
            // photo.
            checkSizeInfo(currentSizeInfo);


            // When the last photo of the burst arrives and trimming has removed files from this
            // group, the camera gets a notice that photos were lost.
            if(((InstantUploadTask) task).isEndOfSequence() && currentSizeInfo != null && currentSizeInfo.isFileDeleted){
                sendItemDeleteDialogByStartConnectionType();
            }
            notifyManagerCheckState();
        } else {
            logInternal("Wrong Task Action Type!!  action:" + task.getAction());
        }
    }

    /**
     * Between 150 MiB and 300 MiB inclusive, only a warning is sent. Above 300 MiB, continuous
     * recording drops the oldest queued photo; otherwise the camera is stopped and the queue
     * cleared. Example: 314,000,000 pending plus a 1,000,000-byte photo gives 315,000,000, which
     * is above 314,572,800, so one photo is trimmed. Each addTask trims at most one photo, and a
     * null tracker or a size below 150 MiB does nothing.
     */
    private void checkSizeInfo(CaptureGroupSizeInfo info){
        if(info == null)
            return;
        long totalFileSize = info.getTotalFileSize();
        if(totalFileSize >=CACHE_NOTIFICATION_SIZE && totalFileSize <= CACHE_MAX_SIZE){
            sendNetworkUnstableMessageToCamera();
        }else if( totalFileSize > CACHE_MAX_SIZE ) {

            if(isContinuousRecord()){
                handleRemoveFirstTaskInQueue();
            }else {
                logInternal("Normal recoding, Queue size exceed limitation 6, prepare to stop camera and clear all task");
                handleForceCameraStop();
            }
        }
    }




    /**
     * Returns true when a group summary row already exists for the photo's group. Otherwise it
     * creates one from this photo, inserts it, and caches a thumbnail decoded from this photo's
     * file under a name derived from the new row id, then returns false. Any failure while
     * building the thumbnail is printed and ignored, so the photo is still queued.
     */
    private boolean confirmGroupTaskExist(TransferTask task) {
        long count = useDatabase().getCount(mGroupTaskAction, null, false, task.getGroupId());
        if (count <= 0) { //no group task created yet
            InstantGroupTask gtask = InstantGroupTask.createGroupTask(task, 1);
            long taskID = useDatabase().insert(gtask);

            try {
                ExtraThumbnailHelper.checkCacheFolder(mContext);
                FileInputStream fis = new FileInputStream(task.getLocalFilePath());
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                fis.close();
                String cacheName = ExtraThumbnailHelper.getLocalCacheName(taskID, gtask.getName());
                ExtraThumbnailHelper.saveCacheFile(mContext, cacheName, bmp);
                bmp.recycle();
            }catch (Exception exception){
                exception.printStackTrace();
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes the oldest row of mDeleteAbleAction whose status matches the mQueueCheckStatus
     * filter with the false flag. If that row belongs to the tracked group, its size is subtracted
     * and the deletion is recorded in extraDeleteCount and the deleted mark, which drive the debug
     * text and the end-of-sequence notice in addTask. The row and its file are then deleted, and
     * the camera is told which name was dropped; nothing happens when no row matches.
     */
    private void handleRemoveFirstTaskInQueue(){
        TransferTask removeTask = useDatabase().queryTask(mDeleteAbleAction, mQueueCheckStatus, false, mExecutOrder);
        if(removeTask != null){
            logInternal("Next executable task:" + removeTask.getUid());

            if(currentSizeInfo != null && currentSizeInfo.getGroupId() == removeTask.getGroupId()) {
                currentSizeInfo.decreaseTotalFileSize(removeTask.getFileSize());
                currentSizeInfo.extraDeleteCount++;
                currentSizeInfo.markSomeFileDeleted();
                sendDebugMessageToCamera(currentSizeInfo);
            }

            useDatabase().delete(removeTask.getUid());
            deletePhysicalFile(removeTask);
            QCamera2.getInstance(mContext).sendNotifyMessage(1, 2, removeTask.getName()+" deleted ");
        }
    }

    /**
     * Closes the camera only during an active burst with a known open state, and the message
     * depends only on openState.isWifiOnly. The queue is cleared in every case.
     */
    private void handleForceCameraStop(){
        int type = QCL_NetworkCheck.getConnectiveType(mContext);
        String message = null;
        if(isPhotoBusrting()){
            QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
            if( openState != null ){
                if( type == 1) {
                    if(openState.isWifiOnly){
                        message = mContext.getString(R.string.str_stop_burst_shot_due_to_unstable_wifi_some_photos_have_lost);
                    }else{
                        message = mContext.getString(R.string.str_stop_burst_shot_due_to_unstable_network_some_photos_have_lost);
                    }

                }else {
                    if(openState.isWifiOnly){
                        message = mContext.getString(R.string.str_stop_burst_shot_due_to_unstable_wifi_some_photos_have_lost);
                    }else{
                        message = mContext.getString(R.string.str_stop_burst_shot_due_to_unstable_network_some_photos_have_lost);
                    }
                }
                QCamera2.getInstance(mContext).tryCloseCamera(message);
            }
        }
        processDeleteAllUncompletedTask();
    }

    /**
     * Cancels the running upload with the reason that update() treats as already handled. It then
     * deletes the files and rows of the deletable action whose status falls in the {1, 26, 22}
     * filter with the false flag, and finally settles each group summary row.
     */
    private void processDeleteAllUncompletedTask(){
        cancelRunningTaskCheck(CancelReason.TASK_DELETED_ON_UPLOAD_RULE);

        int[] uncompletedStatus = new int[]{1, 26, 22};

        List<TransferTask> tasks = useDatabase().queryList(mDeleteAbleAction, uncompletedStatus, false, mExecutOrder);
        for (TransferTask task : tasks) {
            deletePhysicalFile(task);
        }
        useDatabase().deleteTasks(mDeleteAbleAction, uncompletedStatus, false);

        //for group task
        tasks = useDatabase().queryList(mGroupTaskAction, mCompleteStatus, false, mExecutOrder);
        for (TransferTask task : tasks) {
            if(task instanceof InstantGroupTask) {
                InstantGroupTask gTask = (InstantGroupTask) task;
                String partIndexQuery = DBStringHelper.getColumnValueInRange("partition_index", gTask.getChildPartMin(), gTask.getChildPartMax());
                // Children are counted within the group's partition range. A group with at least
                // one completed child and no others, for example 8 completed and 0 others, is
                // marked 26, a merge check is requested, and the status is saved. Anything else,
                // including 0 completed, deletes the summary row and marks the group deleted, so
                // addTask drops its later photos.
                long completeCount = useDatabase().getCount(mAction, mCompleteStatus, true, gTask.getGroupId(), partIndexQuery);
                long uncompleteCount = useDatabase().getCount(mAction, mCompleteStatus, false, gTask.getGroupId(), partIndexQuery);
                if ( completeCount> 0 && uncompleteCount == 0) {
                    task.setStatus(26);

                    notifyTaskGroupTaskMergeCheck();

                    useDatabase().updateStatus(task.getUid(), task.getStatus());
                } else {
                    useDatabase().delete(task.getUid());
                    useDatabase().instantUpload().markGroupDeletedByError(gTask.getGroupId());

                }
            }
        }

        this.notifyDataSetChange();
    }

    /**
     * Picks a warning text by the camera's wifi-only state and the continuous-recording setting,
     * and a title by the wifi-only state; does nothing when the camera has no open state.
     */
    private void sendNetworkUnstableMessageToCamera(){
        boolean isContinuous = isContinuousRecord();
        int messageID = -1;
        int titleID = -1;
        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if(openState == null){
            return;
        }
        if(openState.isWifiOnly) {
            if (isContinuous) {
                messageID = R.string.str_unstable_wifi_some_burst_photo_may_lost;
            } else {
                messageID = R.string.str_unstable_wifi_stop_taking_burst_photo_soon;
            }
            titleID = R.string.str_wifi_unstable;
        }else{
            if (isContinuous) {
                messageID = R.string.str_unstable_network_connection_some_burst_photo_may_lost;
            } else {
                messageID = R.string.str_unstable_network_stop_taking_burst_photo_soon;
            }
            titleID = R.string.str_network_unstable;
        }
        if (messageID != -1){
            String message = mContext.getString(messageID);
            String titleMessage = mContext.getString(titleID);
            QCamera2.getInstance(mContext).sendNotifyMessage(1, 0, message,titleMessage);
        }
    }
    /**
     * Sends the pending size and trim count as a type 2 message; a null tracker means DCIM mode.
     */
    private void sendDebugMessageToCamera(CaptureGroupSizeInfo info){
        if(info != null) {
            String debugMessage = String.format("Current Cache Size :%s | Delete Count: %d", info.getTotalFileSizeString(),info.extraDeleteCount);
            QCamera2.getInstance(mContext).sendNotifyMessage(2, -1, debugMessage);
        }else{
            String debugMessage = String.format("Current Photo save in DCIM");
            QCamera2.getInstance(mContext).sendNotifyMessage(2, -1, debugMessage);
        }
    }


    /**
     * Tells the open camera that uploads have resumed, worded by its wifi-only state.
     */
    private void sendNetworkRecoverMessageToCamera(){
        int messageID = -1;
        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if(openState == null){
            return;
        }
        if(openState.isWifiOnly) {
            messageID = R.string.str_wifi_connection_improved_resume_upload_photo;
        }else{
            messageID = R.string.str_network_connection_improved_resume_upload_photo;
        }
        if (messageID != -1){
            String message = mContext.getString(messageID);
            QCamera2.getInstance(mContext).sendNotifyMessage(1, 1, message);
        }
    }

    /**
     * Sends a notice, worded by the wifi-only state, that burst photos were lost; addTask calls it
     * at the end of a sequence.
     */
    private void sendItemDeleteDialogByStartConnectionType(){

        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if(openState == null){
            return;
        }
        String message = null;
        if(openState.isWifiOnly) {
            message = mContext.getString(R.string.str_some_burst_photo_lost_due_to_unstable_wifi);
        }else{
            message = mContext.getString(R.string.str_some_burst_photo_lost_due_to_unstable_network);
        }
        if (message != null){
            QCamera2.getInstance(mContext).sendNotifyMessage(3, 4, message);
        }
    }



    /**
     * True only when the camera state exists, is open, and has mode 0 and modeState 2;
     * handleForceCameraStop and the type 3 network branch depend on it.
     */
    private boolean isPhotoBusrting(){
        QCamera2.CameraState cameraState = QCamera2.getInstance(mContext).getCameraState();
        return cameraState != null && cameraState.isOpen && cameraState.mode == 0 && cameraState.modeState == 2;
    }

    /**
     * Linear membership test; an empty array yields false.
     */
    private boolean isStatueIn(int target, int[] groupStatus){
        for(int i : groupStatus){
            if(target == i ){
                return true;
            }
        }
        return false;
    }


    /**
     * Posts the group's uploaded and total size strings to the camera as an event.
     */
    private void updateCameraUITaskStatus(CaptureGroupSizeInfo info){
        QCamera2.CameraTransferInfo cameraTransferInfo = new QCamera2.CameraTransferInfo( info.getGroupId(), info.getUplaodedFileSizeString(), info.getTotalFileSizeString());
        QCamera2.getInstance(mContext).postEvent(cameraTransferInfo);
    }


    /**
     * Acts only on group summary rows and ignores other uids. A running upload from the same group
     * is canceled with TASK_DELETED, which update() stores as status 5, and then every row of the
     * group is deleted.
     */
    @Override
    public void removeTask(int uid) {
        TransferTask task = useDatabase().queryTask(uid);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK) {
            if (mTaskRunnable != null) {
                if (mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                    mTaskRunnable.cancel(CancelReason.TASK_DELETED);
                }
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        }
    }

    /**
     * After canceling a running upload from the group, resets every PHOTO_BURST_INSTANT_UPLOAD row
     * of the group to waiting 2 whatever its current status. No manager check is requested here.
     */
    @Override
    public void startTask(int uid) {
        TransferTask task = useDatabase().queryTask(uid);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK) {
            if (mTaskRunnable != null) {
                if (mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                    mTaskRunnable.cancel(CancelReason.TASK_DELETED);
                }
            }
            String select = String.format("%s = %d", "group_id", task.getGroupId());
            useDatabase().updateStatusWithAction(TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD, 2, select);
            notifyDataSetChange();
        }
    }

    /**
     * Same as removeTask: cancels a running upload of the group and deletes all of the group's
     * rows.
     */
    @Override
    public void stopTask(int uid) {
        TransferTask task = useDatabase().queryTask(uid);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK) {
            if (mTaskRunnable != null) {
                if (mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                    mTaskRunnable.cancel(CancelReason.TASK_DELETED);
                }
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        }
    }

    /**
     * Like startTask, but only rows matching mUncompletedSelect return to waiting, so completed
     * photos are not uploaded again.
     */
    @Override
    public void retryTask(int uid) {
        TransferTask task = useDatabase().queryTask(uid);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK) {
            if (mTaskRunnable != null) {
                if (mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                    mTaskRunnable.cancel(CancelReason.TASK_DELETED);
                }
            }
            String select = String.format("%s = %d AND %s", "group_id", task.getGroupId(), mUncompletedSelect);
            useDatabase().updateStatusWithAction(TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD, 2, select);
            notifyDataSetChange();
        }
    }

    /**
     * Handled like removeTask for group rows: a running upload of the group is canceled and all of
     * the group's rows are deleted.
     */
    @Override
    public void changeNetworkPolicy(int newPolicy, int uid) {
        TransferTask task = useDatabase().queryTask(uid);
        if (task.getAction() == TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK) {
            if (mTaskRunnable != null) {
                if (mTaskRunnable.getTask().getGroupId() == task.getGroupId()) {
                    mTaskRunnable.cancel(CancelReason.TASK_DELETED);
                }
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        }
    }


    /**
     * Moves uncompleted per-photo rows to waiting. The running runnable's row is excluded so its
     * status stays under update()'s control. Unlike retryAllUncompletedTask, no manager check
     * follows.
     */
    @Override
    public void startAllUncompletedTask() {
        if(mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            String condition = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAction, 2, condition);
        }else{
            String condition = mUncompletedSelect;
            useDatabase().updateStatusWithAction(mAction, 2, condition);
        }

    }

    /**
     * Applies the policy and resets rows to waiting, the running row included, then asks the
     * manager to schedule.
     */
    @Override
    public void changeUncompletedNetworkPolicy(int newPolicy) {
        useDatabase().changeNetworkPolicy(mAction, newPolicy, mUncompletedSelect);
        useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
        notifyManagerCheckState();
    }

    /**
     * The same reset as startAllUncompletedTask followed by a manager check, so a waiting row
     * starts at once if the slot is free.
     */
    @Override
    public void retryAllUncompletedTask() {
        if(mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            String condition = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAction, 2, condition);
        }else{
            String condition = mUncompletedSelect;
            useDatabase().updateStatusWithAction(mAction, 2, condition);
        }
        notifyManagerCheckState();
    }

    @Override
    public void stopAllUncompletedTask() {
        stopAllUncompletedTask(CancelReason.USER_CANCEL);
    }

    /**
     * Cancels first, then writes status 5 for USER_CANCEL or waiting 2 for network reasons; other
     * modes only cancel and refresh. If mTaskRunnable is still referenced after the cancel, its
     * row is excluded so the status that update() writes for that cancel is not overwritten.
     */
    private void stopAllUncompletedTask(int mode) {
        logInternal("stopAllUncompletedTask");
        cancelRunningTaskCheck(mode);
        String execlueSeledt = null;
        if(mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            execlueSeledt = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            logInternal("exclude string :" + execlueSeledt);
        }
        switch (mode){
            case CancelReason.USER_CANCEL://stop
                useDatabase().updateStatusWithAction(mAction, 5, execlueSeledt == null ? mUncompletedSelect : execlueSeledt);
                break;
            case CancelReason.NETWORK_CHANGE://network change
            case CancelReason.NETWORK_POLICY_CHANGE:
                useDatabase().updateStatusWithAction(mAction, 2, execlueSeledt == null ? mUncompletedSelect : execlueSeledt);
                break;

        }
        notifyDataSetChange();
    }

    /**
     * Deletes the files of the uncompleted per-photo rows first, because the rows holding their
     * paths are deleted next along with all group rows. Files of completed photos stay in place.
     */
    @Override
    public void removeAll() {
        cancelRunningTaskCheck(CancelReason.TASK_DELETED);

        Log.i(TAG, "remove All, start delete uncompleted files!");

        List<TransferTask> tasks = useDatabase().queryList(mAction, mCompleteStatus, false, 0, null);
        for (TransferTask task : tasks) {
            deletePhysicalFile(task);
        }

        useDatabase().deleteTasks(mAllChangeAction);
        notifyDataSetChange();
    }

    /**
     * Removes only completed per-photo rows; files and group rows stay.
     */
    @Override
    public void removeAllComplete() {
        useDatabase().deleteTasks(mAction,mCompleteStatus,true);
        notifyDataSetChange();
    }

    /**
     * Cancels any running upload, whatever server it targets, then deletes the matching rows of
     * all three actions for serverId.
     */
    @Override
    public void removeAllWithServer(String serverId) {
        cancelRunningTaskCheck(CancelReason.TASK_DELETED);
        useDatabase().deleteTasksWithServer(mAllChangeAction,mCompleteStatus,true,serverId);
        notifyDataSetChange();
    }


    /**
     * Appends an id exclusion: origin X and id 42 give "X AND _id NOT IN(42)".
     */
    private String getExcludeIdSelectString(String origin, int id) {
        return String.format("%s AND %s NOT IN(%d)", origin, "_id", id);
    }

    /**
     * Only asks the runnable to stop; the reference is cleared later in update().
     */
    private void cancelRunningTaskCheck(int reason) {
        if (mTaskRunnable != null) {
            mTaskRunnable.cancel(reason);
        }
    }

    /**
     * Defaults to true when the camera preference was never set, so trimming rather than stopping
     * is the default behaviour.
     */
    private boolean isContinuousRecord(){
        return CameraPreference.getPreferences(mContext).getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_CONTINUOUS_RECORDING", true);
    }


    /**
     * IO failures are printed and swallowed, so bulk deletes go on to the next task.
     */
    private void deletePhysicalFile(TransferTask task) {
        try {
            logInternal("Delete task Physical file:" + task.getUid() + " path:" + task.getLocalFilePath());
            FileUtils.forceDelete(new File(task.getLocalFilePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void logInternal(String message) {
        Log.i(TAG, message);
    }
}
