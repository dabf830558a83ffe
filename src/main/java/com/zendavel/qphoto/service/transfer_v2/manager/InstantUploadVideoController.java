/*
 * Queues recorded video segments for instant upload, runs at most one upload at a time and reports
 * progress and trouble back to the camera. addTask stores each segment as waiting (status 2),
 * keeps a size tally for the group being recorded, makes sure a group record with a thumbnail
 * exists, and then checks how long the backlog has grown. checkControllerState takes the oldest
 * waiting task and submits a VideoInstantUploadTaskRunnableV2 that this class observes. update()
 * writes the result status back, clears mTaskRunnable and asks the manager to check again, which
 * closes the loop. Network changes, and a delayed wifi-only check on a background handler thread,
 * decide whether to requeue, retry or force the camera to stop.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.componet.VideoInstantUploadTaskRunnableV2;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;

public class InstantUploadVideoController extends UploadTaskManager.TaskController implements Observer {
    private final static String TAG = "InstantUploadVideo-";
    /**
     * Backlog thresholds that checkTaskQueue compares with the count of unfinished tasks, taken
     * right after each insert: a count of exactly QUEUE_ALARM_SIZE warns the camera, and
     * QUEUE_MAX_SIZE either stops recording or, in continuous mode, starts dropping the oldest
     * task once the count passes it by one.
     */
    public final static int QUEUE_ALARM_SIZE = 3;
    public final static int QUEUE_MAX_SIZE = 6;

    /**
     * Wait before the handler re-checks a wifi-only connection seen in onNetworkChange; the camera
     * is stopped only if that condition still holds after this delay.
     */
    public final static long NETWORK_CHECK_DELAY_MILLIS = 15 * 1000;

    private final int MSG_CONNECTION_CHECK_WIFI_ONLY = 0;
    private final int MSG_CHECK_MERGE_TASK = 1;

    /**
     * The single upload in progress. While it is non-null, checkControllerState starts nothing new
     * and the bulk status rewrites exclude its uid; update() sets it back to null once a final
     * result arrives.
     */
    private TaskRunnable mTaskRunnable = null;
    /**
     * mAction filters the segment upload tasks, and mAllChangeAction adds action 1024, the filter
     * under which confirmGroupTaskExist counts and inserts group records.
     */
    private final int[] mAction = new int[]{4};
    private final int[] mAllChangeAction = new int[]{4, 1024};

    private final int[] mStatusWaiting = new int[]{2};
    private final int[] mGroupTaskAction = new int[]{1024};
    private final int[] mCompleteStatus = new int[]{1, 26};
    private final int[] mQueueCheckStatus = new int[]{1, 26, 22, 3};
    private final int[] mNetworkRetryStatus = new int[]{1, 26, 5};

    /**
     * Oldest-first order, so segments upload in the order addTask stamped them.
     */
    private final String mExecutOrder = "create_time ASC";
    private final String mGroupTaskOrder = "create_time DESC";
    /**
     * Status filter built from mCompleteStatus with the flag false; bulk rewrites use it so they
     * touch only unfinished rows.
     */
    private final String mUncompletedSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mCompleteStatus, false));
    /**
     * Same form as mUncompletedSelect but with status 5 added, so error propagation leaves tasks
     * that are already in status 5 as they are.
     */
    private final String mUncompletedExcludeStopSelect = String.format("%s %s", "status", DBStringHelper.getInSelectString(mNetworkRetryStatus, false));

    /**
     * Background handler thread that delivers the delayed MSG_CONNECTION_CHECK_WIFI_ONLY message.
     */
    private QCL_EasyHandlerThread mPostThread = null;
    /**
     * Set when the network switches or a wifi-only warning is shown; cleared when a new group
     * starts or when the runnable reports SESSION_ACQUIRE_SUCCESS, which then sends the recovery
     * message once.
     */
    private boolean networkChanged = false;
    /**
     * Runs on mPostThread. Continuous recording never triggers a stop from here; otherwise
     * recording is stopped if the connection is still wifi-only when the delayed check fires.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == MSG_CONNECTION_CHECK_WIFI_ONLY){
                logInternal("CONNECTION_WIFI_ONLY_CHECK triggerd!");
                if(isContinuousRecord()){
                    return true;
                }
                int connectedType = QCL_NetworkCheck.getConnectiveType(mContext);
                if(isWifiOnly(connectedType) && isVideoRecording()){
                    handleForceCameraStop();
                }
            }
            return true;
        }
    };

    /**
     * Size tally for the group currently arriving. It is replaced when a segment from another
     * group comes in, so the camera UI only ever shows one group's uploaded and total size.
     */
    private CaptureGroupSizeInfo currentSizeInfo = null;

    public InstantUploadVideoController(int instanceId, Context context, UploadTaskManager.ControllerCallback controllerCallback) {
        super(instanceId, context, controllerCallback);
        mPostThread = new QCL_EasyHandlerThread("Instant Vide BackgroundThread", 5, 60000, mHandlerCallback);
    }

    @Override
    public void changeNetworkPolicy(int mobileEnable, int wifiEnable) {

    }

    @Override
    public void changeUncompletedNetworkPolicy(int policy) {
        // Applies the policy to unfinished tasks and puts them back to status 2 so
        // checkControllerState can pick them up again; the running task is not excluded here.
        useDatabase().changeNetworkPolicy(mAction, policy, mUncompletedSelect);
        useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
        notifyManagerCheckState();
    }

    @Override
    public void onServiceStart() {}

    @Override
    public void onServiceDestroy() {
        // The cancel reaches update() as CANCELED with SERVICE_DESTROYED, which requeues the task
        // at status 2 without starting the next one.
        cancelRunningTaskCheck(CancelReason.SERVICE_DESTROYED);
    }

    @Override
    public void startTask(int uid) {}

    @Override
    public void retryTask(int uid) {}

    @Override
    public void stopTask(int uid) {}

    @Override
    public void checkControllerState() {
        if (mTaskRunnable != null) {
            logInternal("checkControllerState(), current task processing");
            return;
        }

        // The flag true makes the status filter match status 2, and create_time ASC returns the
        // oldest waiting segment.
        TransferTask nextTask = useDatabase().queryTask(mAction,mStatusWaiting,true,mExecutOrder);
        if (nextTask == null) {
            return;
        } else {
            logInternal("next task :" + nextTask.getUid());
        }

        mTaskRunnable = new VideoInstantUploadTaskRunnableV2(mContext,nextTask);
        // The observer is attached before submission so no result from the runnable can be missed.
        mTaskRunnable.addObserver(this);
        logInternal("checkControllerState(), - create newTask:" + mTaskRunnable);
        submitTaskToManager(mTaskRunnable);
    }

    @Override
    public void addTask(TransferTask transferTask) {
        if(transferTask.getAction() == TransferTask.Action.VIDEO_INSTANT_UPLOAD && transferTask instanceof InstantUploadTask) {
            // Groups that processDeleteAllUncompletedTask marked as deleted take no more segments:
            // the segment's file is removed and it is never queued.
            if(useDatabase().instantUpload().isGroupDeletedByError(transferTask.getGroupId())) {
                logInternal("Group " + transferTask.getGroupId() + " is deleted, drop Task " + transferTask.getName());
                deletePhysicalFile(transferTask);
                return;
            }
            long taskSize = transferTask.getLocalFileLength();
            // Tally example: segments of 10 MB and 12 MB from group 7 give a total of 22 MB; a
            // segment from group 8 then starts a new tally at its own size and clears
            // networkChanged.
            if(currentSizeInfo == null){
                currentSizeInfo = new CaptureGroupSizeInfo(mContext, transferTask.getGroupId());
            }

            if(currentSizeInfo.getGroupId() != transferTask.getGroupId()){
                networkChanged = false;
                currentSizeInfo = new CaptureGroupSizeInfo(mContext, transferTask.getGroupId());
            }
            currentSizeInfo.increaseTotalFileSize(taskSize);
            updateCameraUITaskStatus(currentSizeInfo);
            // The group record is created, together with its thumbnail, from the first segment of
            // a group that has none yet.
            confirmGroupTaskExist(transferTask);

            // The create time is stamped here because mExecutOrder sorts on it, and status 2 is
            // what checkControllerState queries for.
            transferTask.setCreateTime(System.currentTimeMillis());
            transferTask.setStatus(2);
            useDatabase().insert(transferTask);

            // The queue check runs after the insert, so the new segment is counted; a forced stop
            // can delete it again straight away.
            checkTaskQueue();

            notifyManagerCheckState();
            // At the last segment, a tally that recorded dropped segments (set by
            // handleRemoveFirstTaskInQueue) produces the lost-fragment dialog.
            if(((InstantUploadTask)transferTask).isEndOfSequence() && currentSizeInfo.isFileDeleted){
                sendItemDeleteDialogByStartConnectionType();
            }
        }else{
            logInternal("Wrong Task Action Type!!  action:" + transferTask.getAction());
        }
    }

    /**
     * Returns true when a group record for this group id already exists. Otherwise it inserts one
     * made from this segment and caches a video thumbnail under a name built from the new row id,
     * then returns false.
     */
    private boolean confirmGroupTaskExist(TransferTask transferTask){
        long count = useDatabase().getCount(mGroupTaskAction, null, false, transferTask.getGroupId());
        if(count>0){
            return true;
        }else{
            InstantGroupTask groupTask = InstantGroupTask.createGroupTask(transferTask, 1);
            long id = useDatabase().insert(groupTask);
            //instant group task thumbnail
            try {
                ExtraThumbnailHelper.checkCacheFolder(mContext);
                String localFilePath = transferTask.getLocalFilePath();
                String groupThumbCacheFile = ExtraThumbnailHelper.getLocalCacheName(id, groupTask.getName());
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                ExtraThumbnailHelper.saveCacheFile(mContext, groupThumbCacheFile, bitmap);
                bitmap.recycle();
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
    }

    private void checkTaskQueue(){
        // Example with max 6: without continuous recording, a count of 6 stops the camera and
        // clears the queue. With continuous recording, 6 is tolerated and 7 or more drops the
        // oldest task. A count of exactly 3 warns once; 4 and 5 stay silent.
        long currentQueueSize = useDatabase().getCount(mAction, mQueueCheckStatus, false);
        if (currentQueueSize >= QUEUE_MAX_SIZE) {
            if(isContinuousRecord()) {
                if (currentQueueSize >= (QUEUE_MAX_SIZE + 1)) {
                    logInternal("Continuously recording, Queue size exceed limitation " + (QUEUE_MAX_SIZE + 1));
                    handleRemoveFirstTaskInQueue();
                }
            }else{
                logInternal("Normal recoding, Queue size exceed limitation " + QUEUE_MAX_SIZE + ", prepare to stop camera and clear all task");
                handleForceCameraStop();
                return;
            }
        } else if (currentQueueSize == QUEUE_ALARM_SIZE) {
            Log.i(TAG, "sendNetworkUnstableMessageToCamera checkQueueSize");
            sendNetworkUnstableMessageToCamera();
        }
    }

    /**
     * Drops the oldest task under the queue filter. When it belongs to the current group, the
     * tally records the loss so the end-of-sequence dialog is shown; the row and its file are then
     * deleted and the camera is told.
     */
    private void handleRemoveFirstTaskInQueue(){
        TransferTask executableTask = useDatabase().queryTask(mAction, mQueueCheckStatus, false, mExecutOrder);
        if(executableTask != null){
            logInternal("Next executable task:" + executableTask.getName() + " id:" + executableTask.getUid());
            if (currentSizeInfo != null && currentSizeInfo.getGroupId() == executableTask.getGroupId()) {
                currentSizeInfo.extraDeleteCount++;
                currentSizeInfo.markSomeFileDeleted();
            }
            useDatabase().delete(executableTask.getUid());
            deletePhysicalFile(executableTask);
            QCamera2.getInstance(mContext).sendNotifyMessage(2, 1, executableTask.getName()+" deleted ");
        }
    }

    private void handleForceCameraStop() {
        // The message depends on whether the current network type is 1, on the wifi-only choice
        // made when the camera opened and on the current wifi-only state; the camera closes with
        // that message only while it is recording.
        int currentNetworkType = QCL_NetworkCheck.getConnectiveType(mContext);
        QCamera2 camera2 = QCamera2.getInstance(mContext);
        if (isVideoRecording()) {
            QCamera2.OpenState openState = camera2.getCameraOpenState();
            if (openState != null) {
                String message = null;

                if (currentNetworkType == 1) {
                    if (openState.isWifiOnly)
                        message = mContext.getString(R.string.str_due_to_wifi_unstable_upload_lost);
                    else
                        message = mContext.getString(R.string.str_unstable_network_record_stop_and_may_lost);
                } else {
                    if (openState.isWifiOnly) {
                        if(isWifiOnly(currentNetworkType)) {
                            message = mContext.getString(R.string.str_due_to_wifi_unstable_upload_lost);
                        }else{
                            message = mContext.getString(R.string.str_unstable_wifi_record_stop_and_may_lost_with_suggestion);
                        }
                    }
                    else
                        message = mContext.getString(R.string.str_unstable_network_record_stop_and_may_lost_with_suggestion);
                }
                camera2.tryCloseCamera(message);
            }
        }
        // Unfinished tasks are deleted even when the camera was not recording.
        processDeleteAllUncompletedTask();
    }

    private void processDeleteAllUncompletedTask() {
        // This reason makes update() only clear mTaskRunnable, because the rows it would write to
        // are deleted below.
        cancelRunningTaskCheck(CancelReason.TASK_DELETED_ON_UPLOAD_RULE);
        //delete uncompleted tasks
        int[] deleteStatus = new int[]{1, 26, 22};
        useDatabase().deleteTasks(mAction, deleteStatus, false);

        //mark unfinished group tasks complete when their children are all complete, otherwise drop the group
        List<TransferTask> taskList = useDatabase().queryList(mGroupTaskAction, mCompleteStatus, false, mExecutOrder);
        for(TransferTask task : taskList){
            if(task instanceof InstantGroupTask){
                InstantGroupTask groupTask = (InstantGroupTask) task;
                String partition_index = DBStringHelper.getColumnValueInRange("partition_index", groupTask.getChildPartMin(), groupTask.getChildPartMax());
                long completeChildCount = useDatabase().getCount(mAction, mCompleteStatus, true, groupTask.getGroupId(), partition_index);
                long otherChildCount = useDatabase().getCount(mAction, mCompleteStatus, false, groupTask.getGroupId(), partition_index);
                if(completeChildCount > 0 && otherChildCount == 0){
                    groupTask.setStatus(26);
                    useDatabase().updateStatus(groupTask.getUid(), groupTask.getStatus());
                }else{
                    useDatabase().delete(groupTask.getUid());
                    useDatabase().instantUpload().markGroupDeletedByError(groupTask.getGroupId());
                }
            }
        }
        notifyDataSetChange();
    }

    /**
     * The text depends on the wifi-only choice made at camera open and on continuous mode. Nothing
     * is sent when the camera has no open state.
     */
    private void sendNetworkUnstableMessageToCamera(){
        int stringId;
        int titleStringId;
        boolean continuousRecord = isContinuousRecord();
        QCamera2 camera2 = QCamera2.getInstance(mContext);
        QCamera2.OpenState openState = camera2.getCameraOpenState();
        if(openState == null){
            return;
        }
        if (openState.isWifiOnly) {
            if (continuousRecord)
                stringId = R.string.str_unstable_wifi_some_burst_photo_may_lost;
            else
                stringId = R.string.str_unstable_wifi_record_stop_record_stop_few_second;
            titleStringId = R.string.str_wifi_unstable;
        } else {
            if (continuousRecord)
                stringId = R.string.str_unstable_network_connection_record_parts_may_be_lost;
            else
                stringId = R.string.str_unstable_network_connect_record_will_stop;
            titleStringId = R.string.str_network_unstable;
        }

        if (stringId != -1) {
            String message = mContext.getString(stringId);
            String title = mContext.getString(titleStringId);
            camera2.sendNotifyMessage(1, 0, message, title);
        }
    }

    /**
     * Sent after a network switch once a new session is acquired, and on every success that leaves
     * the queue below QUEUE_ALARM_SIZE.
     */
    private void sendNetworkRecoverMessageToCamera(){
        int stringId;
        QCamera2 camera2 = QCamera2.getInstance(mContext);
        QCamera2.OpenState openState = camera2.getCameraOpenState();
        if(openState == null){
            return;
        }
        if (openState.isWifiOnly) {
            stringId = R.string.str_wifi_connection_improved_resume_record;
        } else {
            stringId = R.string.str_network_connection_improved_resume_record;
        }

        if (stringId != -1) {
            String message = mContext.getString(stringId);
            camera2.sendNotifyMessage(1, 1, message);
        }
    }

    /**
     * The text follows the connection type the camera was opened with, not the current one.
     */
    private void sendItemDeleteDialogByStartConnectionType(){
        int stringId;
        QCamera2 camera2 = QCamera2.getInstance(mContext);
        QCamera2.OpenState openState = camera2.getCameraOpenState();
        if(openState == null){
            return;
        }
        if (openState.isWifiOnly) {
            stringId = R.string.str_some_video_fragment_lost_due_to_unstable_wifi;
        } else {
            stringId = R.string.str_some_video_fragment_lost_due_to_unstable_network;
        }

        if (stringId != -1) {
            String message = mContext.getString(stringId);
            camera2.sendNotifyMessage(3, 4, message);
        }
    }

    private boolean isVideoRecording() {
        QCamera2 camera2 = QCamera2.getInstance(mContext);
        QCamera2.CameraState cameraState = camera2.getCameraState();
        // False whenever the camera reports no state at all.
        return cameraState != null && cameraState.isOpen && cameraState.mode == 1 && (cameraState.modeState == 1 || cameraState.modeState == 2);
    }
    /**
     * True only for network type 3 when the "wifi_only" preference is on; for example, type 2
     * always gives false.
     */
    private boolean isWifiOnly(int currentNetworkType){
        SharedPreferences preferences = mContext.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        boolean isWifiOnly = preferences.getBoolean("wifi_only", false);
        return currentNetworkType == 3 && isWifiOnly;
    }

    private boolean isStatueIn(int status, int[] targetStatus){
        for (int i : targetStatus) {
            if (status == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the group's uploaded and total size to the camera as an event.
     */
    private void updateCameraUITaskStatus(CaptureGroupSizeInfo sizeInfo){
        QCamera2.CameraTransferInfo cameraInfo = new QCamera2.CameraTransferInfo(sizeInfo.getGroupId(), sizeInfo.getUplaodedFileSizeString(), sizeInfo.getTotalFileSizeString());
        QCamera2.getInstance(mContext).postEvent(cameraInfo);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Intermediate codes (progress, database, session and list refresh) return early and leave
        // mTaskRunnable set; only a final code goes on to write the status and free the
        // controller.
        if (o instanceof VideoInstantUploadTaskRunnableV2 && arg instanceof TaskResult) {
            TaskResult result = (TaskResult) arg;
            logInternal("id : " + result.task.getUid() + " result.errorCode : " + result.errorCode + " status : " + result.task.getStatus());
            if (result.errorCode == ErrorCode.UPDATE_STATUS) {
                if(result.data instanceof SpeedSummary){
                    SpeedSummary summary = (SpeedSummary)result.data;
                    notifyTaskProgressChange(result.task.getUid(), summary.transferredFileSize, summary.totalFileSize, summary.averageSpeed);
                }else {
                    notifyTaskStatusChange(result.task.getUid(), result.task.getStatus());
                }
                return;
            }

            if(result.errorCode == ErrorCode.UPDATE_DATABASE){
                return;
            }

            if (result.errorCode == ErrorCode.SESSION_ACQUIRE_SUCCESS) {
                logInternal("id : " + result.task.getUid() + " SESSION_ACQUIRE_SUCCESS!");
                if(networkChanged){
                    networkChanged = false;
                    sendNetworkRecoverMessageToCamera();
                }
                return;
            }

            if (result.errorCode == ErrorCode.REFRESH_LIST) {
                notifyDataSetChange();
                return;
            }

            boolean needtryNext = true;
            boolean notifyUI = false;
            // Safe only because checkControllerState submits tasks that came from the action 4
            // query.
            InstantUploadTask uploadTask = (InstantUploadTask) result.task;
            switch (result.errorCode){
                case ErrorCode.FAILED_NETWORK_CONNECTION_ERROR:
                case ErrorCode.FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR:
                    // Status 5 is skipped by mUncompletedExcludeStopSelect, so later error
                    // propagation will not overwrite it.
                    uploadTask.setStatus(5);
                    notifyUI = true;
                    break;
                case ErrorCode.FAILED_INVALID_PARAM:
                case ErrorCode.FAILED_EXCEPTION_THROW:
                    uploadTask.setStatus(6);
                    break;
                case ErrorCode.FAILED_SERVER_AUTHFAILED:
                    uploadTask.setStatus(8);
                    // Marks the other unfinished tasks of the same server with status 8 as well,
                    // so they are not tried one after another.
                    handleErrorPropagation(8, uploadTask.getServerID());
                    break;
                case ErrorCode.FAILED_NO_NETWORK:
                    uploadTask.setStatus(16);
                    handleErrorPropagation(16);
                    break;
                case ErrorCode.FAILED_NETWORK_SSLCERTIFICATE_ERROR:
                    uploadTask.setStatus(12);
                    handleErrorPropagation(12, uploadTask.getServerID());
                    break;
                case ErrorCode.FAILED_SETTING_WIFI_ONLY:
                    uploadTask.setStatus(10);
                    handleErrorPropagation(10);
                    break;
                case ErrorCode.FAILED_INSUFFICIENT_SPACE:
                case ErrorCode.FAILED_USER_UPLOAD_QUOTA_EXCEED:
                    // Out of space or quota stops recording and deletes the queue; the task keeps
                    // the status it already carries.
                    handleForceCameraStop();
                    break;
                case ErrorCode.FAILED_FILE_NOT_EXIST:
                    uploadTask.setStatus(15);
                    useDatabase().delete(uploadTask.getUid());
                    break;
                case ErrorCode.SUCCESS:
                    logInternal(new StringBuilder().append("currentSizeInfo != null").append(currentSizeInfo != null).toString());
                    if (currentSizeInfo != null) {
                        logInternal("upload success, upodate finish size :" + uploadTask.getLocalFileLength());
                        // Uploaded size counts only toward the tally of the same group, so a late
                        // success from an older group leaves the current tally alone.
                        if (currentSizeInfo.getGroupId() == uploadTask.getGroupId()){
                            currentSizeInfo.increaseUploadedFileSize(uploadTask.getLocalFileLength());
                            updateCameraUITaskStatus(currentSizeInfo);
                        }
                    }
                    // queue drained below the alarm size, tell the camera the network has recovered
                    if(useDatabase().getCount(mAction, mQueueCheckStatus, false) < QUEUE_ALARM_SIZE) {
                        sendNetworkRecoverMessageToCamera();
                    }
                    // Both branches finish the task at status 26. The last segment asks for the
                    // group merge check; the others report pause state and refresh the list.
                    if(uploadTask.isEndOfSequence()){
                        uploadTask.setStatus(26);
                        notifyTaskGroupTaskMergeCheck();
                    }else{
                        uploadTask.setStatus(26);
                        notifyVideoPauseState();
                        notifyUI = true;
                    }

                    break;
                case ErrorCode.CANCELED:
                    // Network and service cancels requeue at status 2 but do not start the next
                    // task; onNetworkChange or a retry restarts the queue.
                    if (result.cancelReason == CancelReason.NETWORK_CHANGE
                        || result.cancelReason == CancelReason.NETWORK_POLICY_CHANGE
                        || result.cancelReason == CancelReason.SERVICE_DESTROYED) {
                        needtryNext = false;
                        uploadTask.setStatus(2);
                    } else if (result.cancelReason == CancelReason.TASK_DELETED_ON_UPLOAD_RULE) {
                        // The rows are already deleted by processDeleteAllUncompletedTask, so no
                        // status is written and no next task is requested.
                        mTaskRunnable = null;
                        return;
                    } else {
                        // Any other cancel reason, such as user cancel or TASK_DELETED, requeues
                        // at status 2 and lets the next task start.
                        uploadTask.setStatus(2);
                    }
                    break;
            }

            useDatabase().updateStatus(uploadTask.getUid(), uploadTask.getStatus());

            if (notifyUI) {
                notifyDataSetChange();
            }
            // Cleared before notifyManagerCheckState, otherwise checkControllerState would see a
            // busy controller and start nothing.
            mTaskRunnable = null;
            logInternal("reset runnable to null");
            if (needtryNext) {
                logInternal("Notify parrent manager Try next!!");
                notifyManagerCheckState();
            }
        }
    }

    @Override
    public void onNetworkChange(int newType) {
        // Type 1 cancels the running upload and requeues the rest. Type 3 under wifi-only while
        // recording warns and arms a single 15 s recheck, replacing any pending one; type 3
        // otherwise retries. Type 2 drops the pending recheck and retries. Other types change
        // nothing.
        switch (newType) {
            case 1:
                stopAllUncompletedTask(CancelReason.NETWORK_CHANGE);
                networkChanged = true;
                break;
            case 3:
                if (isWifiOnly(newType)) {
                    if(isVideoRecording()) {
                        sendNetworkUnstableMessageToCamera();
                        networkChanged = true;
                        mPostThread.useHandler().removeMessages(MSG_CONNECTION_CHECK_WIFI_ONLY);
                        mPostThread.useHandler().sendEmptyMessageDelayed(MSG_CONNECTION_CHECK_WIFI_ONLY, NETWORK_CHECK_DELAY_MILLIS);
                    }
                } else {
                    retryAllUncompletedTask();
                }
                break;
            case 2:
                mPostThread.useHandler().removeMessages(MSG_CONNECTION_CHECK_WIFI_ONLY);
                retryAllUncompletedTask();
                break;
        }
    }

    private void handleErrorPropagation(int status, String serverId) {
        // Error propagation uses the select that leaves statuses 1, 26 and 5 alone, so finished
        // parts and tasks already stopped keep their status.
        String select = String.format("%s='%s' AND %s", "server_id", serverId, mUncompletedExcludeStopSelect);
        useDatabase().updateStatusWithAction(mAction, status, select);
    }

    private void handleErrorPropagation(int status) {
        useDatabase().updateStatusWithAction(mAction, status, mUncompletedExcludeStopSelect);
    }

    @Override
    public void startAllUncompletedTask() {
        // Requeues unfinished segment tasks at status 2 but leaves the running one alone, and does
        // not notify the manager.
        if (mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            String select = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAction, 2, select);
        }else {
            useDatabase().updateStatusWithAction(mAction, 2, mUncompletedSelect);
        }
    }

    @Override
    public void retryAllUncompletedTask() {
        // Unlike startAllUncompletedTask, this also covers group records (action 1024) and
        // notifies the manager so the queue restarts.
        if (mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            String select = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            useDatabase().updateStatusWithAction(mAllChangeAction, 2, select);
        } else {
            useDatabase().updateStatusWithAction(mAllChangeAction, 2, mUncompletedSelect);
        }
        notifyManagerCheckState();
    }

    @Override
    public void stopAllUncompletedTask() {
        stopAllUncompletedTask(CancelReason.USER_CANCEL);
    }

    private void stopAllUncompletedTask(int cancelReason) {
        logInternal("stopAllUncompletedTask");
        //stop current one
        cancelRunningTaskCheck(cancelReason);

        //stop others waiting
        String select = null;
        // The running uid is excluded only if mTaskRunnable is still set after the cancel call
        // above.
        if (mTaskRunnable != null && mTaskRunnable.getTask() != null) {
            select = getExcludeIdSelectString(mUncompletedSelect, mTaskRunnable.getTask().getUid());
            logInternal("exclude string :" + select);
        }

        // USER_CANCEL parks the others at 5, and the network reasons requeue them at 2; any other
        // reason only cancels the running task.
        switch (cancelReason) {
            case CancelReason.USER_CANCEL:
                useDatabase().updateStatusWithAction(mAction, 5, select==null?mUncompletedSelect:select);
                break;
            case CancelReason.NETWORK_CHANGE:
            case CancelReason.NETWORK_POLICY_CHANGE:
                useDatabase().updateStatusWithAction(mAction, 2, select == null ? mUncompletedSelect : select);
                break;
        }
        notifyDataSetChange();
    }

    @Override
    public void removeTask(int uid) {
        TransferTask task = useDatabase().queryTask(uid);
        // Only group records are handled: the running upload is cancelled when it belongs to that
        // group, then every row of the group is deleted. Tasks with other actions are ignored.
        if(task.getAction() == TransferTask.Action.INSTANT_UPLOAD_VIDEO_GROUP_TASK){
            if(mTaskRunnable != null && mTaskRunnable.getTask().getGroupId() == task.getGroupId()){
                mTaskRunnable.cancel(CancelReason.TASK_DELETED);
            }
            useDatabase().deleteTasks(task.getGroupId());
            notifyDataSetChange();
        }
    }

    @Override
    public void removeAllWithServer(String serverId) {
        // Deletion is scoped to one server and uses the status filter with the flag true, on both
        // actions.
        useDatabase().deleteTasksWithServer(mAllChangeAction, mCompleteStatus, true, serverId);
        notifyDataSetChange();
    }

    @Override
    public void removeAllComplete() {
        useDatabase().deleteTasks(mAllChangeAction, mCompleteStatus, true);
        notifyDataSetChange();
    }

    @Override
    public void removeAll() {
        //stop current one
        cancelRunningTaskCheck(CancelReason.TASK_DELETED);

        logInternal("remove All, start delete uncompleted files!");

        //delete physical
        List<TransferTask> counpleted = useDatabase().queryList(mAction, mCompleteStatus, false, 0, null);
        for (TransferTask task : counpleted) {
            deletePhysicalFile(task);
        }

        //delete Group/child
        useDatabase().deleteTasks(mAllChangeAction);
        notifyDataSetChange();
    }

    private void cancelRunningTaskCheck(int reason) {
        if (mTaskRunnable != null) {
            mTaskRunnable.cancel(reason);
        }
    }

    private void deletePhysicalFile(TransferTask task) {
        try {
            logInternal("Delete task Physical file:" + task.getUid() + " path:" + task.getLocalFilePath());
            // FileUtils.forceDelete throws on a missing file; the IOException is printed and
            // ignored, so callers carry on.
            FileUtils.forceDelete(new File(task.getLocalFilePath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getExcludeIdSelectString(String select, int uid) {
        // Example: a uid of 42 appends "AND _id NOT IN(42)" to the given select.
        return String.format("%s AND %s NOT IN(%d)", select, "_id", uid);
    }

    private boolean isContinuousRecord(){
        SharedPreferences cameraPreference = CameraPreference.getPreferences(mContext);
        // Continuous recording is assumed when the camera preference was never set.
        return cameraPreference.getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_CONTINUOUS_RECORDING", true);
    }

    public void logInternal(String msg) {
        Log.i(TAG, msg);
    }
}
