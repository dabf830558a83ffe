/*
 * Queues recorded video parts for upload to a photo station server while the camera records,
 * running one part at a time on the base single-thread executor. Each part's runnable reports back
 * through update(), which maps result codes to task statuses and saves them. It hands each group's
 * end part to a merge checker that polls the server every two seconds until the merged video is
 * scanned. While recording is paused between parts, a pause notifier keeps the websocket session
 * alive. Network changes, queue growth and server constraint errors share one set of flags that
 * can drop the oldest part, warn the user, or force the camera to close and then delete the
 * group's unfinished parts.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.annotation.StringRes;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.json.PSItemInfoResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSVideoInstantUploadResponse;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.MergeVideoV2;
import com.zendavel.qphoto.camera.websocket.VideoUploadWebSocketManager;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.database.WSUploadInfo;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferService;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Extends the single-thread executor, so at most one part runs at a time through mRunnable; the
 * rest of the class manages the groups of parts around that single runner. Camera state is read
 * from QCamera2, and settings from the "qphoto_preferences" shared preferences, on every call
 * rather than cached.
 */
@Deprecated
public class VideoInstantUploadExecutor extends SingleThreadTaskExecutor{
    public static final String MERGE_TMP_SUB_NAME = "merge_tmp";
    /**
     * A network notice of type 2 or 3 that arrives within these 15 seconds removes the pending
     * check. So only a condition that lasts the full delay stops recording or deletes parts.
     */
    public static final long NETWORK_CHECK_DELAY_MILLIS = 15 * 1000;
    /**
     * Counted against uncompleted, processable parts only (statuses 18, 22 and 26 excluded), and
     * only while the camera is open in video mode; see checkQueueSize for how each recording
     * method uses it.
     */
    public final static int QUEUE_MAX_SIZE = 6;     //max queue size-> to force stop current recording(camera)
    public final static int QUEUE_ALARM_SIZE = 3;   //Queue size -> show alert toast, to notify user current upload network is not stable enough
    /**
     * Set when the network drops, or switches while the wifi-only preference is on. Cleared on a
     * new group, or when a later session is acquired, which is also when the recovered-network
     * toast is shown.
     */
    private boolean networkChanged = false;
    private boolean notifyNetworkUnstable = false;                  // notify network unstability would only happen once during preview or recording status
    /**
     * Running uploaded and total byte counts for the most recently added group. addTask replaces
     * it whenever a part has a different group id, so the counts never mix groups.
     */
    private CaptureGroupSizeInfo currentSizeInfo = null;
    protected HandlerThread backgroundProcessThread = null;
    /**
     * Bound to backgroundProcessThread's looper by checkThreadAlive; it stays null after release
     * until checkThreadAlive runs again.
     */
    protected Handler backgroundHandler = null;                     // Hander use for background process that need scan all list. normally to prevent stuck
    private final int MSG_CONNECTION_CHECK = 1;              // no network connection check message code
    private final int CONNECTION_CHECK_CAUSE_4G_WHEN_WIFI_ONLY = 1;  //LTE network handle check code
    private final int CONNECTION_CHECK_CAUSE_NO_NETWORK = 2;
    public final static String TAG = "VInstantUploadExecutor";
    /**
     * Volatile because it is set by whoever calls handleForceCameraStop and read in addTask and
     * notifyDataSetChange. While true, notifyDataSetChange does nothing, and addTask waits for the
     * end-of-sequence part before deleting the group's parts.
     */
    private volatile boolean forceStopWaitingLastPart = false;      //to prevent add(complete end task) when we stop this group tasks
    protected MergeCheckGroup mMergeCheck = null;                   //Check merge status in server every 2 seconds, mark group complete when the video is scanned
    protected PauseNotifyHelper mPauseNotify = null;                // send pause cmd every 20 seconds to server
    private boolean flagNasConstraintToStop = false;                //set on NAS constraint errors (1036, 1039)
    /**
     * Set when checkQueueSize drops a queued part. When the group's next end-of-sequence part is
     * added in continuous recording, it triggers the lost-fragment notice once and is then
     * cleared.
     */
    private Boolean hasTaskDeleted = false;
    private int contraintErrorCode = -1;

    /**
     * STOP_REASON_NETWORK_UNSTABLE : stop reason of a connection check message
     */
    private final int STOP_REASON_NETWORK_UNSTABLE = 1;
    /**
     * STOP_REASON_WIFI_UNSTABLE : stop reason of a connection check message
     */
    private final int STOP_REASON_WIFI_UNSTABLE = 2;

    /**
     * The merge checker and the pause notifier each create their own handler thread here; release
     * quits both.
     */
    public VideoInstantUploadExecutor(Context context) {
        super(context , 2);
        mMergeCheck = new MergeCheckGroup();
        mPauseNotify = new PauseNotifyHelper();
    }

    private void LogInfo( String msg ){
        Log.i( TAG , msg );
    }

    /**
     * Registers this executor as the observer, so every result the runnable publishes arrives in
     * update(); returns null for a null task.
     */
    @Override
    protected TaskRunnable createTaskExecuteRunnable(TransferTask task) {
        TaskRunnable inst = null;
        if( task != null ) {
            inst = new VideoInstantUploadTaskRunnable(mContext, task);
            inst.addObserver(this);
        }
        return inst;
    }

    /**
     * Restarts the background thread if it was never started or has died. It then rebinds
     * backgroundHandler whenever the handler's looper no longer matches, so messages sent after a
     * restart do not target a dead looper.
     */
    @Override
    protected void checkThreadAlive() {
        super.checkThreadAlive();
        if (backgroundProcessThread == null || !backgroundProcessThread.isAlive() ) {
            backgroundProcessThread = new HandlerThread("InstantUplaodBackgroundProcessThread", Process.THREAD_PRIORITY_BACKGROUND);
            backgroundProcessThread.start();
        }

        if( backgroundHandler == null || backgroundHandler.getLooper() != backgroundProcessThread.getLooper()) {
            backgroundHandler = new Handler( backgroundProcessThread.getLooper(), backGroundProcessCallback);
        }
    }

    /** ----------------------------------------  work flow control ---------------------------------------*/
    /**
     * backGroundProcessCallback : run on non-main thread
     * msg code MSG_CONNECTION_CHECK : delayed connection check event
     */
    Handler.Callback backGroundProcessCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LogInfo( "backGroundProcessCallback : what"+msg.what+" arg:"+msg.arg1+" arg2:"+msg.arg2);

            // Continuous recording ignores every delayed check, so in that mode a dropped or
            // wifi-only-violating connection never stops the camera or deletes parts from this
            // path.
            if( isContinuousRecord() ){
                //when using continuous recording method, use different flow.
                //no upload data management by recording status
                return true;
            }

            //arg1 :  network status has change, tracked when notifyNetworkChange
            //arg2: checkCause
            if( msg.arg2 == CONNECTION_CHECK_CAUSE_4G_WHEN_WIFI_ONLY ){
                QCL_NetworkCheck.getConnectiveType( mContext );
                if( isVideoRecording() ){
                    handleForceCameraStop();
                }else{
                    //not force camera close
                    deleteAndRemoveAllUncompleteTask();
                }
                // Clears any further checks for the same cause that are still queued, so one
                // switch produces one stop.
                backgroundHandler.removeMessages( MSG_CONNECTION_CHECK , Integer.valueOf(CONNECTION_CHECK_CAUSE_4G_WHEN_WIFI_ONLY) );
            }
            return true;
        }
    };

    /**
     * Receives each TaskResult the runnable publishes. errorCode 3, 4 and 5 are interim reports
     * that leave the runner in place. Every other code ends the current task and may start the
     * next queued one at the end.
     */
    @Override
    public void update(Observable observable, Object data) {
        LogInfo("Update called ");
        if( (observable instanceof VideoInstantUploadTaskRunnable) && (data instanceof TaskResult) ) {
            final TaskResult result = (TaskResult) data;
            LogInfo( "id : "+result.task.getUid()+" result.errorCode : "+result.errorCode+" status : "+result.task.status );
            if( result.errorCode == 3 ) {
                // A SpeedSummary payload carries transferred bytes, total bytes and average speed
                // for the progress event; any other payload only refreshes the task's row.
                if (result.data instanceof SpeedSummary) {
                    SpeedSummary info = (SpeedSummary) result.data;
                    dispatchProgressChangeEvent(result.task.getUid(), info.transferredFileSize, info.totalFileSize, info.averageSpeed);
                } else {
                    //size summary need handle then dispatch event
                    LogInfo("status :"+result.task.status);
                    dispatchListDataChangeEvent(result.task.getUid(), false,  null);
                }
            } else if( result.errorCode == 4 ){
                //store the new auth and upload token
                InstantUploadTask sTask = (InstantUploadTask) result.task;
                // Stores the refreshed tokens against the task uid, so later work on this task and
                // the pause notifier use the new values.
                database().updateAuthAndUploadToken( sTask.getAuthToken() , sTask.getUploadToken() , sTask.getUid() );
            }else if( result.errorCode == 5 ){

                /** session acquired, check whether the network has recovered
                 */
                LogInfo("id : "+result.task.getUid()+" SESSION_ACQUIRE_SUCCESS!");
                // Only a session that follows a recorded network change clears both network flags.
                // That lets the unstable warning and the 15-second check fire again on a later
                // drop.
                if( networkChanged ){
                    networkChanged = false;
                    notifyNetworkUnstable = false;
                    if( isCameraVideoOpening() ){
                        showNetworkRecoverToastByStartConnectionType();
                    }
                }
            } else {
                // needArrange chooses between re-sorting the pool and sending a plain list-change
                // event. Codes not listed in the switch leave the status as the runnable set it.
                boolean needArrange = false;
                InstantUploadTask sTask = (InstantUploadTask) result.task;
                switch ( result.errorCode ){
                    case 0:
                        LogInfo("currentSizeInfo != null"+(currentSizeInfo != null));
                        // The part counts toward the camera's uploaded figure only if it belongs
                        // to the group currently tracked. Parts of an older group that are still
                        // finishing do not move the current counters.
                        if( currentSizeInfo != null ){
                            LogInfo("on success upodate finish size"+" " +
                                    " :"+sTask.getLocalFileLength());
                            if(currentSizeInfo.getGroupId() == sTask.getGroupId()){
                                currentSizeInfo.increaseUploadedFileSize( sTask.getLocalFileLength() );
                                updateCameraUITaskStatus( currentSizeInfo );
                            }
                        }

                        // Returns before the shared tail below. The status is saved and the runner
                        // cleared here, but no arrange, list event or next-task call is made on
                        // this path.
                        if (sTask.isEndOfSequence()){
                            //end of sequence task is the last task that belongs to its group
                            //wait for the server result of this group
                            sTask.status = 22;
                            //update to database
                            database().updateStatus(sTask.getStatus() , sTask.getUid());
                            //add to merge list
                            mMergeCheck.addCheckTask( sTask );
                            mRunnable = null;
                            //stop check pause notify
                            mPauseNotify.stop();
                            return;
                        }else{
                            // A middle part waits in status 26. The pause notifier is re-armed
                            // with this part's tokens and sends its first pause command 20 seconds
                            // later if the camera is paused by then.
                            sTask.status = 26;
                            // wait 20 seconds later send pause command for keeping websocket alive..
                            mPauseNotify.startPauseNotify( sTask.getServerID() , sTask.getAuthToken() , sTask.getUploadToken() , sTask.isWifiOnlyTask() );
                            needArrange = true;
                            break;
                        }
                    case 2:
                        sTask.status = 2;
                        needArrange = true;
                        break;
                    // This code and several below mark the task, then stop every other queued task
                    // with the same status. One server refusal therefore halts the whole queue
                    // instead of each part failing in turn.
                    case 1034:
                        //stop all tasks in queue with this status
                        sTask.status = 10;
                        dataPool.stopAllTaskInQueue( 10 );
                        break;
                    case 1026:
                        //stop all tasks in queue with this status
                        sTask.status = 8;
                        dataPool.stopAllTaskInQueue( 8 );
                        break;
                    case 1029:
                        sTask.status = 12;
                        dataPool.stopAllTaskInQueue( 12 );
                        break;
                    case 1027:
                        sTask.status = 2;
                        dataPool.stopAllTaskInQueue( 2 );
                        break;
                    case 1025:
                        sTask.status = 6;
                        break;
                    case 1030:
                        sTask.status = 2;
                        needArrange = true;
                        break;
                    case 1035:
                        sTask.status = 6;
                        break;
                    case 1037:
                        sTask.status = 15;
                        // Removing the task also drops its group from the merge checker; the
                        // status is still written to the database by uid afterwards.
                        removeTask(sTask.getUid());
                        break;
                    case 1038:
                        sTask.status = 16;
                        dataPool.stopAllTaskInQueue( 16 );
                        break;
                    // The status is left unchanged. The flag makes the next addTask during the
                    // forced stop delete all uncompleted parts at once, instead of waiting for the
                    // end-of-sequence part.
                    case 1036:
                        // force camera stop
                        flagNasConstraintToStop = true;
                        contraintErrorCode = 1036;
                        handleForceCameraStop();
                        break;

                    case 1039:
                        // force camera stop
                        flagNasConstraintToStop = true;
                        contraintErrorCode = 1039;
                        handleForceCameraStop();
                        break;
                }
                if( needArrange ){
                    dataPool.doArrangeData(true);
                }else {
                    //state change
                    dispatchListDataChangeEvent(result.task.getUid(), false,  null);
                }
                database().updateStatus(sTask.getStatus() , sTask.getUid());
                mRunnable = null;
                LogInfo("Set execute runnable null. prepare for next item!");
                // Starts the next part only when the processing queue is not empty;
                // notifyDataSetChange(false) is passed to the base executor unless a forced stop
                // is pending.
                if (dataPool.getProcessQueueSize() > 0 ){
                    notifyDataSetChange(false);
                }
            }
        }
    }

    @Override
    public void release() {
        // Quits the background thread and both helper threads. backgroundHandler is nulled, so
        // PostCheckConnection recreates it through checkThreadAlive if it is used again.
        super.release();
        if( backgroundProcessThread != null ){
            backgroundProcessThread.quit();
            backgroundProcessThread = null;
        }
        backgroundHandler = null;
        mMergeCheck.mCheckHandlerThread.quit();
        mPauseNotify.mThread.quit();
    }

    /*********************************** Control and do task ************************************/
    @Override
    public void notifyDataSetChange(boolean isForce) {
        // While a forced stop waits for the last part, both forced and normal notices are ignored,
        // so no new part starts uploading.
        if( forceStopWaitingLastPart ){
            return;
        }
        // The forced path groups tasks by group id only to choose the toast. Example: group 4
        // holds parts 1 and 2 plus its end part, and group 5 holds only part 1. Group 5 has no end
        // flag, so the unexpected-close message is shown. Either way, all listed tasks are then
        // removed and none is started.
        if( isForce ){
            //delete all current un finished upload list item
            //  before caller closed app
            ArrayList<TransferTask> list = new ArrayList<>();
            list.addAll(getUncompletedProcessableList());
            if( list.size() > 0){
                SparseArray<ArrayList<TransferTask>> array = new SparseArray<>();
                for( TransferTask task : list){
                    ArrayList<TransferTask> temp = array.get(task.getGroupId());
                    if( temp == null ){
                        temp = new ArrayList<>();
                        temp.add( task );
                        array.put( task.getGroupId() , temp );
                    }else{
                        temp.add( task );
                    }
                }

                boolean unExpectedClose = false;
                for( int i = 0 ; i < array.size() ; i ++){
                    //atleast one task already had end-task flags
                    ArrayList<TransferTask> temp = array.valueAt( i );
                    boolean endTaskFlags = false;
                    for( TransferTask ft : temp ){
                        if( ft instanceof VideoInstantGroupTask){
                            VideoInstantGroupTask gTask = (VideoInstantGroupTask) ft;
                            if( gTask.isEndOfSequence() ){
                                endTaskFlags = true;
                            }
                        }
                    }
                    // endTaskFlags is tested once per group, after all its tasks are visited.
                    if(!endTaskFlags ){
                        unExpectedClose = true;
                    }
                }
                if( unExpectedClose ){
                    //we need to explicit notify user unexpectedly close during recording
                    //clear current recording tasks
                    showToast(R.string.str_app_close_unexpect_during_recording);
                }else {
                    showToast(R.string.str_app_close_during_instant_uploading_notification);
                }
                removeTask( list);
            }
        }else {
            super.notifyDataSetChange(isForce);
        }
    }

    /**
     * Every added part grows the current group's total size and updates the camera's transfer
     * display before the part is queued.
     */
    @Override
    public boolean addTask(TransferTask task, boolean notify) {
        long length = task.getLocalFileLength();
        if( currentSizeInfo == null ){
            currentSizeInfo = new CaptureGroupSizeInfo( task.getGroupId() );
        }
        // A different group id starts fresh counters and resets the network and deletion flags.
        // Example: three 4 MB parts of group 8 give a total of 12 MB. The first part of group 9
        // then starts a new total equal to its own size.
        if( currentSizeInfo.getGroupId() != task.getGroupId() ){
            // task group id is different -> we reset size info
            hasTaskDeleted = false;
            networkChanged = false;
            notifyNetworkUnstable = false;
            currentSizeInfo = new CaptureGroupSizeInfo( task.getGroupId() );
        }

        currentSizeInfo.increaseTotalFileSize( length );
        updateCameraUITaskStatus( currentSizeInfo );
        int groupId = task.getGroupId();
        int part = ((InstantUploadTask)task).getPartitionIndex();
        boolean isEnd = ((InstantUploadTask)task).isEndOfSequence();
        LogInfo( "addTask group"+groupId+" parts: "+(part)+"isEOS :"+isEnd );
        super.addTask(task , notify);
        // With notify on, parts already in status 22 or 26 go to the merge checker, which is keyed
        // by group and keeps the first part it sees.
        if( notify ){
            if( task.getStatus() == 22 ||
                    task.getStatus() == 26 ){
                //put all tasks that wait for withdraw result to merge check
                mMergeCheck.addCheckTask((InstantUploadTask)task);
            }
        }

        /**********************Force camera(recorder) stop flow *******************************/
        if( forceStopWaitingLastPart ){
            /********************
             **  flagNasConstraintToStop == true
             **      : camera(recorder) has force stop by a NAS constraint error,
             **        delete all uncompleted tasks
             **/
            if( flagNasConstraintToStop ){
                // After a server constraint error, no end part is awaited: the wait ends and every
                // uncompleted part and its local file are deleted right away.
                forceStopWaitingLastPart = false;
                deleteAndRemoveAllUncompleteTask();
                return true;
            }

            // Otherwise each added part stays queued but skips the queue-size check. Only the
            // end-of-sequence part triggers the deletion, after which the wait flag clears and
            // normal flow resumes.
            if( task instanceof InstantUploadTask){
                LogInfo("HkTest0201, addTask, forceStopWaitingLastPart trigger");
                if( ((InstantUploadTask)task).isEndOfSequence() ){
                    processForceCameraStopDeleteTask();
                    forceStopWaitingLastPart = false;
                }
                return true;
            }
        }

        //end of the group while some parts were dropped in continuous recording, notify user
        if( ((InstantUploadTask)task).isEndOfSequence() && isContinuousRecord() && hasTaskDeleted ){
            hasTaskDeleted = false;
            showItemDeleteDialogByStartConnectionType();
        }

        // Runs for every part that the forced-stop flow above did not consume.
        checkQueueSize();
        return true;
    }

    /**
     * Removes every uncompleted, processable part from the pool first, then deletes each part's
     * local file. A failed delete is only printed, and the list is refreshed once at the end.
     * Parts in status 18, 22 or 26 are kept.
     */
    private void deleteAndRemoveAllUncompleteTask(){
        ArrayList<TransferTask> list = new ArrayList<>();
        list.addAll(getUncompletedProcessableList());
        if( list.size() == 0 ){
            return;
        }

        removeTask(list);
        //force delete video file if stop task item
        for( TransferTask task : list){
            File file = new File(task.getLocalFilePath() );
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //force update list UI
        dispatchListDataChangeEvent(true, null);
    }

    /**
     * True only when the type is 3 and the wifi_only preference is on (default off); for any other
     * type it returns false without reading the preference.
     */
    private boolean isWifiOnly(int type){
        return type == 3 &&
                mContext.getSharedPreferences("qphoto_preferences",
                        Context.MODE_PRIVATE).getBoolean("wifi_only", false);
    }

    /**
     * Defaults to true, so continuous recording is assumed until the preference has been written.
     */
    private boolean isContinuousRecord(){
        return mContext.getSharedPreferences("qphoto_preferences",
                Context.MODE_PRIVATE).getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_CONTINUOUS_RECORDING", true);
    }

    /**
     * Reads list 0 of the pool, which holds every status except 1 (see getTaskListType), and keeps
     * the tasks whose status is not 18, 22 or 26. This count drives the queue limits.
     */
    private ArrayList<TransferTask> getUncompletedProcessableList(){
        ArrayList<TransferTask> list = new ArrayList<>();
        for( TransferTask task : dataPool.getCacheList( 0 )){
            if( task.getStatus() != 18
                    && task.getStatus() != 22
                    && task.getStatus() != 26 ) {
                list.add(task);
            }
        }
        return list;
    }

    /**
     * Used by the merge checker: upload tasks in list 0 whose status is 22 or 26, meaning they
     * wait for the server's result.
     */
    private ArrayList<InstantUploadTask> getUncompletedWaitingResultList(){
        ArrayList<InstantUploadTask> list = new ArrayList<>();
        for( TransferTask task : dataPool.getCacheList( 0 )){
            if( task instanceof InstantUploadTask){
                if( task.getStatus() == 26
                        ||task.getStatus() == 22 ) {
                    list.add((InstantUploadTask) task);
                }
            }
        }
        return list;
    }

    /**
     * Example: in continuous recording a sixth pending part does nothing, and a seventh drops the
     * oldest part that is not uploading. Without continuous recording, the sixth forces the camera
     * to stop. The warning toast fires only when the count is exactly 3, so it shows again each
     * time the queue passes through 3.
     */
    private void checkQueueSize(){
        if( isCameraVideoOpening() ) {

            int size = getUncompletedProcessableList().size();
            Log.i(TAG, "checkQueueSize() :" + size);
            if (size >= QUEUE_MAX_SIZE) {
                //自動停止
                if( isContinuousRecord() ) {
                    if (size >= (QUEUE_MAX_SIZE + 1)){
                        handleRemoveFirstTaskInQueue();
                    }
                }else{
                    handleForceCameraStop();
                }
            }else if( (size ) == QUEUE_ALARM_SIZE ){
                Log.i( TAG , "showNetworkUnstableToastByStartConnectionType checkQueueSize");
                showNetworkUnstableToastByStartConnectionType();
            }
        }
    }

    /**** show unstable network toast by camera start connection type */
    private void showNetworkUnstableToastByStartConnectionType(){
        // Picks one of four warnings: opened wifi-only or not, combined with whether recording
        // goes on (parts may be lost) or will stop. Returns silently when the camera has no open
        // state.
        boolean isContinuousRecord = isContinuousRecord();
        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if( openState == null ){
            return;
        }

        if( openState.isWifiOnly ){
            if( isContinuousRecord ){
                showToast(R.string.str_unstable_wifi_connection_record_parts_may_be_lost);
            }else{
                showToast(R.string.str_unstable_wifi_record_stop_record_stop_few_second);
            }
        }else {
            if( isContinuousRecord ){
                showToast(R.string.str_unstable_network_connection_record_parts_may_be_lost);
            }else{
                showToast(R.string.str_unstable_network_connect_record_will_stop);
            }
        }
    }

    private void showNetworkRecoverToastByStartConnectionType(){
        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if( openState == null ){
            return;
        }

        if( openState.isWifiOnly ){
            showToast(R.string.str_wifi_connection_improved_resume_record);
        }else{
            showToast(R.string.str_network_connection_improved_resume_record);
        }
    }

    private void showItemDeleteDialogByStartConnectionType(){
        QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
        if( openState == null ){
            return;
        }
        // The message text is resolved on the calling thread, then posted to the main looper and
        // sent through the camera as a notify message rather than a toast.
        final String message = openState.isWifiOnly ? mContext.getString(R.string.str_some_video_fragment_lost_due_to_unstable_wifi)
                : mContext.getString(R.string.str_some_video_fragment_lost_due_to_unstable_network);

        //recording status -> keep recording and notify user
        new Handler(mContext.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                QCamera2.getInstance( mContext ).sendNotifyMessage( 3
                        , 4, message );
            }
        });

    }

    /**
     * Starts the threads first, because case 3 may post a delayed check. Type 1 stops all
     * uncompleted parts. Type 2 cancels pending checks and retries. Type 3 either retries or,
     * under wifi-only, warns and schedules one 15-second check.
     */
    @Override
    public void notifyNetworkChange( int networkType ) {
        Log.i( TAG , "notifyNetworkChange ! "+networkType );

        //note , in this method , if checkConnection needed, use 15 seconds delay
        checkThreadAlive();
        switch ( networkType ){
            case 1 :
                stopAllUncompletedTask();
                networkChanged = true;
                break;
            case 2:
                removePostConnectionCheck();
                retryAllUncompletedTask();
                break;
            case 3:
                removePostConnectionCheck();
                boolean isWifiOnly = isWifiOnly( networkType );
                if( isWifiOnly ){
                    networkChanged = true;
                    if( isVideoRecording() ){
                        Log.i( TAG , "showNetworkUnstableToastByStartConnectionType notifyNetworkChange");
                        showNetworkUnstableToastByStartConnectionType();
                        // Flips false to true, so the check is posted once. Later type 3 notices
                        // still show the toast but post nothing until a new group, a session
                        // acquired after the change, or a forced-stop deletion clears the flag.
                        if( !notifyNetworkUnstable ){
                            notifyNetworkUnstable = !notifyNetworkUnstable;
                            PostCheckConnection(networkType , CONNECTION_CHECK_CAUSE_4G_WHEN_WIFI_ONLY);
                        }
                    }
                }else {
                    retryAllUncompletedTask();
                }
                break;
            default:
                break;
        }
    }

    /**
     * arg1 carries the network type and arg2 the cause, which the background callback tests. obj
     * carries a stop reason, and only for the two causes handled in the switch below.
     */
    private void PostCheckConnection(int networkType , int checkCause){
        checkThreadAlive();
        if( backgroundHandler != null ){
            LogInfo( "PostCheckConnection :"+networkType+"  checkCause :"+checkCause );
            Message msg = Message.obtain();
            msg.what = MSG_CONNECTION_CHECK;
            msg.arg1 = networkType;
            msg.arg2 = checkCause;

            //note, all error cause need to use background handler & thread
            switch ( checkCause ){
                case CONNECTION_CHECK_CAUSE_4G_WHEN_WIFI_ONLY:
                    msg.obj = STOP_REASON_NETWORK_UNSTABLE;
                    break;
                case CONNECTION_CHECK_CAUSE_NO_NETWORK:
                    msg.obj = STOP_REASON_WIFI_UNSTABLE;
                    break;
            }
            backgroundHandler.sendMessageDelayed(msg , NETWORK_CHECK_DELAY_MILLIS);
        }
    }

    /**
     * Removes every pending connection check, whatever its cause.
     */
    private void removePostConnectionCheck(){
        if( backgroundHandler != null ){
            backgroundHandler.removeMessages( MSG_CONNECTION_CHECK );
        }
    }

    /**
     * Formats the string resource with the app name as its argument.
     */
    private void showToast(@StringRes int resourceId){
        if( mContext != null ){
            showToast(mContext.getString(resourceId , mContext.getString(R.string.app_name)));
        }
    }

    private void showToast( final String message){
        if( mContext != null ){
            // Posted to the main looper, so toasts can be requested from the executor thread or
            // the background threads.
            new Handler( mContext.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText( mContext , message , Toast.LENGTH_LONG ).show();
                }
            });
        }
    }

    /**
     * Video mode is mode 1; true while the camera is open in video mode, whatever the recording
     * state.
     */
    private boolean isCameraVideoOpening(){
        QCamera2.CameraState state = QCamera2.getInstance(mContext).getCameraState();
        return (state != null && state.isOpen && state.mode == 1);
    }

    /**
     * modeState 1 and 2 both count here, so a paused recording is treated as recording;
     * isVideoPausing tests 2 alone.
     */
    private boolean isVideoRecording(){
        QCamera2.CameraState state = QCamera2.getInstance(mContext).getCameraState();
        return (state != null && state.isOpen) && state.mode == 1
                && (state.modeState == 1
                || state.modeState == 2);
    }

    private boolean isVideoPausing(){
        QCamera2.CameraState state = QCamera2.getInstance(mContext).getCameraState();
        return (state != null && state.isOpen) && state.mode == 1
                && (state.modeState == 2);
    }

    /**
     * The stop has two phases. This method cancels work, sets forceStopWaitingLastPart and closes
     * the camera with an error message. addTask later deletes the group's parts when the end part
     * arrives. A second call while waiting only removes pending checks.
     */
    private void handleForceCameraStop(){
        LogInfo("handleForceCameraStop stop flag:"+forceStopWaitingLastPart );
        //user close camera or recorder by our reason,
        removePostConnectionCheck();
        if( forceStopWaitingLastPart ){
            return;
        }
        //要執行刪除任務動作的話 , 停止當前在執行的任務
        if( mRunnable != null ){
            mRunnable.cancel();
        }

        //stop send pause notify..
        mPauseNotify.stop();
        // If the camera is in video mode but not recording, nothing more happens and the flag
        // stays false. Outside video mode, the deletion runs at once.
        if( isCameraVideoOpening() ){
            if( isVideoRecording() ){
                forceStopWaitingLastPart = true;
                // The message depends on the current connection type (1 or other) and on whether
                // the camera was opened wifi-only. For other types under wifi-only,
                // isWifiOnly(type) picks between the two wifi messages.
                int type = QCL_NetworkCheck.getConnectiveType(mContext);
                //note , this error toast cause will not change depanding on continuousRecord
                String error = "";
                QCamera2.OpenState openState = QCamera2.getInstance(mContext).getCameraOpenState();
                if( type == 1 ){
                    error = openState.isWifiOnly ? mContext.getString(R.string.str_due_to_wifi_unstable_upload_lost)
                            : mContext.getString(R.string.str_unstable_network_record_stop_and_may_lost);
                }else{
                    error = openState.isWifiOnly
                            ? (isWifiOnly( type ) ?
                            mContext.getString(R.string.str_due_to_wifi_unstable_upload_lost)
                            : mContext.getString(R.string.str_unstable_wifi_record_stop_and_may_lost_with_suggestion) )
                            : mContext.getString(R.string.str_unstable_network_record_stop_and_may_lost_with_suggestion);
                }
                QCamera2.getInstance( mContext ).tryCloseCamera( error );
            }
        }else{
            forceStopWaitingLastPart = false;
            processForceCameraStopDeleteTask();
        }
    }

    /**
     * Picks the first uncompleted part in pool order whose uid differs from the running task's, so
     * the part being uploaded is never dropped. Returns if the only candidate is the running one.
     */
    private void handleRemoveFirstTaskInQueue(){
        ArrayList<TransferTask> list = new ArrayList<>();
        list.addAll(getUncompletedProcessableList());
        if( list.size() == 0 ){
            return;
        }

        TransferTask deleteTask = null;
        for( TransferTask task : list ){
            if( mRunnable != null && ((TaskRunnable) mRunnable).mTask.getUid() == task.getUid()){
                continue;
            }

            deleteTask = task;
            break;
        }

        if( deleteTask == null ){
            return;
        }

        //arrive maximum queue size
        //remove first uncomplete item that is not running, update cache size
        File file = new File(deleteTask.getLocalFilePath() );
        try {
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // removeTask also drops the group's pending merge check; hasTaskDeleted triggers the
        // lost-fragment notice when the group's end part is added.
        removeTask(deleteTask.getUid());
        hasTaskDeleted = true;
        dispatchListDataChangeEvent( true , null);
    }

    private void processForceCameraStopDeleteTask(){
        //cancel all item
        ArrayList<TransferTask> removeList = new ArrayList<>();
        ArrayList<TransferTask> needClear = new ArrayList<>();
        for( TransferTask task : dataPool.getCacheList( 0 )) {
            if (task.getStatus() != 22 && task.getStatus() != 26) {
                removeList.add(task);
            }else {
                if( task.getStatus() == 26){
                    needClear.add( task );
                }
            }
        }
        removeTask(removeList);
        dispatchListDataChangeEvent(-1, false,  null);
        //force delete video file if stop task item
        forceStopWaitingLastPart = false;
        notifyNetworkUnstable = false;
        // deleteFlags records each group that lost at least one part; only those groups get an end
        // notice below.
        HashMap<Integer , Boolean> deleteFlags = new HashMap<>();
        for( TransferTask task : removeList){
            if( !deleteFlags.containsKey( task.getGroupId() )){
                deleteFlags.put( task.getGroupId() , true);
            }
            File file = new File(task.getLocalFilePath() );
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //notify end task that this group clear completed
        int lastGroup = -1;
        // needClear is walked in pool order, and lastGroup skips a task whose group matches the
        // one before it. So a group gets one notice only when its tasks sit next to each other.
        for( TransferTask task : needClear){
            //check we already notify
            if( lastGroup == task.getGroupId() ){
                continue;
            }
            lastGroup = task.getGroupId();
            //if there is a item deleted belongs to same group
            if( !deleteFlags.containsKey( lastGroup )){
                continue;
            }
            LogInfo( "processForceCameraStopDeleteTask, send end task info to server, id:"+task.getUid() );
            // The notice is queued only when the group still has stored websocket upload info. It
            // is a new video instant upload task for the same group, built from the base file
            // name, server, remote path and album.
            WSUploadInfo info = database().getWSInfo(task.getGroupId());
            if( info != null ){
                String baseFileName = TransferHelper.getTaskBaseFileName(task.getName());
                QPhotoManager.getInstance().getTransferService().addVideoInstantUploadTask(baseFileName , task.getServerID() , "" , task.getRemoteFilePath() ,
                        task.getAlbumId() , task.getGroupId() , 0 , true );
            }
        }
    }

    /**
     * Merge the local part files of each group into one video on the background handler
     * @param list tasks to merge
     */
    private void doMergerWithList( ArrayList<TransferTask> list , boolean wasDeleted ){

        checkThreadAlive();

        // Tasks are bucketed by group and each bucket is sorted by creation time, so parts are
        // joined in the order they were recorded.
        SparseArray<ArrayList<TransferTask>> works = new SparseArray<>();
        for( TransferTask task : list ){
            ArrayList<TransferTask> temp = works.get( task.getGroupId() );
            if( temp == null ){
                temp = new ArrayList<TransferTask>();
                temp.add( task );
                works.put( task.getGroupId() , temp );
            }else{
                temp.add( task );
            }
        }
        for( int i = 0 ; i < works.size() ; i ++){
            ArrayList<TransferTask> docList = works.valueAt( i );
            Collections.sort( docList , new MergeTaskComparator());
            //prepare  merge and get destination  base file path
            TransferTask task = docList.get( 0 );
            // Marks the group's stored upload info finished, writing it only if it was not already
            // finished.
            WSUploadInfo info = database().getWSInfo( task.getGroupId() );
            if( info != null ){
                if( !info.finish ){
                    info.finish = true;
                    database().insertOrUpdateWSInfo(info);
                }
            }
            // Example: if the merge output path is /dir/rec.mp4, the temporary target is
            // /dir/rec-merge_tmp.mp4; onMergeEnd later renames it to rec-2.mp4 in DCIM.
            String path = TransferHelper.getMergeOutputPath( task.getLocalFilePath() );
            String tmpBase = FilenameUtils.getBaseName(path)+"-"+MERGE_TMP_SUB_NAME;
            String extension = FilenameUtils.getExtension(path);
            String tmpPath = FilenameUtils.getFullPath(path)+tmpBase+"."+extension;

            ArrayList<String> source = new ArrayList<>();
            for( TransferTask tk : docList ){
                source.add( tk.getLocalFilePath() );
            }
            // One MergeVideoV2 job per group is posted to the background handler, so merges run
            // one after another on that thread and report to mMergeVideoResultCallback.
            backgroundHandler.post( new MergeVideoV2( source , tmpPath , task.getGroupId() , task.getServerID() , mMergeVideoResultCallback ));
        }
    }

    private MergeVideoV2.IMergeVideoResultCallback mMergeVideoResultCallback = new MergeVideoV2.IMergeVideoResultCallback() {
        @Override
        public void onMergeStart() {
            DebugLog.log("MergeVideo onMergeStart");
        }

        @Override
        public void onMergeEnd(ArrayList<String> fragmentFileList, int errorCode, String outputFilePath, int fragmentCount,String serverId) {
            Context context = mContext;
            DebugLog.log("MergeVideo onMergeEnd, result:" + errorCode);
            for(String string : fragmentFileList){
                DebugLog.log("MergeVideo onMergeEnd source:" + string);
            }
            QCL_Server server = null;
            if(errorCode == 0){
                QBW_ServerController serverController = new QBW_ServerController(context);
                // A null serverId falls back to the current server.
                if(serverId!=null) {
                    server = serverController.getServer(serverId);
                }else{
                    server = QPhotoManager.getInstance().getCurrentServer();
                }

                ServerLocalSettingDatabase database = new ServerLocalSettingDatabase(mContext);
                String instantUploadPath = database.getInstantUploadPath( server.getUniqueID() );
                database.close();

                //merge complete delete part files
                for(String string : fragmentFileList) {
                    File file = new File(string );
                    if(file.exists()){
                        try {
                            FileUtils.forceDelete(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                File file = new File(outputFilePath);
                if(file.exists()){
                    String outputFileName = FilenameUtils.getName(outputFilePath);
                    outputFileName = outputFileName.replace(MERGE_TMP_SUB_NAME , "2");
                    File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),outputFileName);
                    try {
                        // If DCIM already has a file of that name, it is overwritten by a copy and
                        // the temp file is deleted; otherwise a move is used. An IOException
                        // returns early, so no media scan or upload is queued.
                        if(dest.exists()){
                            FileUtils.copyFile(file, dest);
                            FileUtils.forceDelete(file);
                            DebugLog.log("MergeVideo copy to DCIM ok");
                        }else{
                            FileUtils.moveFile(file, dest);
                            DebugLog.log("MergeVideo move to DCIM ok");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        DebugLog.log(e);
                        return;
                    }

                    // The scan broadcast makes the new file visible to the media store; it is then
                    // queued for upload to the server's instant upload path.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));

                    TransferService transferService = QPhotoManager.getInstance().getTransferService();
                    if(transferService!=null) {
                        if(server!=null) {
                            transferService.addTask(outputFileName, server.getUniqueID(), 5, dest.getAbsolutePath(), instantUploadPath, "", "", dest.length() , 0);
                            showToast(R.string.str_record_video_success_store_to_device );
                        }
                    }
                }
            }
        }
    };

    /**
     * Keyed by group id in a concurrent map, because addTask and update add entries on other
     * threads while handleMessage iterates on this helper's own handler thread.
     */
    private class MergeCheckGroup implements Handler.Callback {
        private final static int CHECK_INTERVAL_MS = 2000;

        ConcurrentHashMap<Integer , TaskCheckWrapper> checkList = new ConcurrentHashMap<>();

        QCL_EasyHandlerThread mCheckHandlerThread = null;

        public MergeCheckGroup() {
            mCheckHandlerThread = new QCL_EasyHandlerThread(this);
        }

        public void clear(){
            checkList.clear();
        }

        /**
         * enqueue a group end task, checked every 2 seconds until the server has the merged video scanned
         */
        public void addCheckTask( InstantUploadTask task ){
            // Only the first task of a group is kept; a later add for the same group just triggers
            // another pass.
            if( checkList.get( task.getGroupId()) == null ){
                checkList.put(task.getGroupId() , new TaskCheckWrapper(task)  );
            }
            mCheckHandlerThread.useHandler().sendEmptyMessage( 0 );
        }

        /**
         * removeTask calls this, so removing any one part of a group stops the merge check for the
         * whole group.
         */
        public void remove(int groupId){
            if( checkList.containsKey(groupId) ) {
                try {
                    checkList.remove(Integer.valueOf(groupId));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            ArrayList<TaskCheckWrapper> list = new ArrayList<>();
            for (TaskCheckWrapper task : checkList.values()) {
                if( Thread.currentThread().isInterrupted() ){
                    return true;
                }
                QCL_Server server = TransferHelper.getServerByID(mContext, task.task.getServerID());
                PhotoStationAPI api = new PhotoStationAPI(mContext, server);
                if (task.videoId == null || task.videoId.isEmpty()) {
                    QtsHttpCancelController controller = new QtsHttpCancelController();
                    PSVideoInstantUploadResponse resp = api.checkVideoInstantUploadStatus(task.task.getUploadToken(), controller);
                    if (resp != null) {
                        Log.i(TAG, "MergeCheckGroup,  check response!! :" + resp.getStatus());
                        if (resp.getStatus().equals("complete")) {
                            task.videoId = resp.video_id;
                        }
                    }
                }

                if (task.videoId != null && !task.videoId.isEmpty()) {
                    PSItemInfoResponse itemResp = api.getMediaInfo( task.videoId , "video" , null , new QtsHttpCancelController());
                    Log.i(TAG, "MergeCheckGroup,  video Id!! :" + task.videoId );
                    Log.i(TAG, "MergeCheckGroup,  check response!! :" + (itemResp != null? itemResp.info.ScannedFlag:"res null" ) );
                    if(itemResp!=null && (itemResp.info.ScannedFlag == 1
                            || itemResp.info.ScannedFlag == 16
                            || itemResp.info.ScannedFlag == 17)){
                        //scanned flags
                        task.isScanned = true;
                    }
                }

                if( task.canMarkFinish() ){
                    Log.i(TAG, "MergeCheckGroup,  check all pass: mark success :"+task.task.getGroupId() );
                    task.task.setStatus( 1 );
                    // Sets status 1 on the group's waiting parts that share the end part's upload
                    // token, and on any of its parts still in 26 whatever their token.
                    ArrayList<InstantUploadTask> taskList =  getUncompletedWaitingResultList();
                    for( InstantUploadTask t : taskList ){
                        if (t.getGroupId() == task.task.getGroupId()){
                            //same upload token as the checked end task
                            if( task.task.getUploadToken().equals(t.getUploadToken()) ){
                                t.setStatus( 1 );
                            }else if( t.getStatus() == 26 ){
                                t.setStatus( 1 );
                            }

                        }
                    }
                    // Writes the status and the video id to every row of the group in one update.
                    database().updateStatusAndFileIdWithGroupId( task.task.getStatus() ,
                            task.videoId , task.task.getGroupId() );
                    //show current group upload complete
                    new Handler( mContext.getMainLooper()).post( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( mContext , mContext.getString(R.string.str_upload_complete) , Toast.LENGTH_LONG ).show();
                        }
                    });
                    dataPool.doArrangeData(true);
                    list.add(task);
                }
            }
            // Finished groups are removed after the loop rather than during it.
            for (TaskCheckWrapper task : list) {
                checkList.remove(Integer.valueOf(task.task.getGroupId()));
            }

            // Pending messages are removed before rescheduling, so repeated addCheckTask calls do
            // not multiply the polling; polling stops once the map is empty.
            if( checkList.size() != 0 ){
                mCheckHandlerThread.useHandler().removeMessages( 0 );
                mCheckHandlerThread.useHandler().sendEmptyMessageDelayed( 0 , CHECK_INTERVAL_MS );
            }
            return true;
        }

        /**
         * 暫存 instant upload task 作 end file merge check 用
         */
        private class TaskCheckWrapper {
            InstantUploadTask task = null;
            String videoId = null;
            boolean isScanned = false;

            public TaskCheckWrapper(InstantUploadTask task) {
                this.task = task;
            }

            /**
             * Requires both a video id from the status check and a scanned flag from the media
             * info.
             */
            boolean canMarkFinish() {
                return (videoId != null && !videoId.isEmpty()) && isScanned;
            }
        }
    }

    /**
     * Send pause cmd every 20 seconds while the video recording is paused
     */
    private class PauseNotifyHelper implements Handler.Callback{
        /**
         * The first value is the keep-alive interval while paused; the second is the retry delay
         * while the socket is down.
         */
        private final static int CHECK_INTERVAL_MS = 20000;
        private final static int CHECK_RECONNECT_MS = 5000;
        private final int MSG_PAUSE_NOTIFY = 1234;

        QCL_EasyHandlerThread mThread;

        String authToken;
        String serverUid;
        String uploadToken;
        boolean isWifiOnlyTask = false;

        PauseNotifyHelper() {
            mThread = new QCL_EasyHandlerThread( this );
        }

        /**
         * Does not cancel an earlier pending message; handleMessage removes the extras when it
         * runs, so repeated calls merge into one chain.
         */
        public void startPauseNotify( String serverId , String authToken , String uploadToken , boolean isWifiOnly ){
            this.serverUid = serverId;
            this.authToken = authToken;
            this.uploadToken = uploadToken;
            this.isWifiOnlyTask = isWifiOnly;
            mThread.useHandler().sendEmptyMessageDelayed(MSG_PAUSE_NOTIFY , CHECK_INTERVAL_MS );
        }

        /**
         * Clearing the tokens also makes any message that is already queued return early.
         */
        public void stop(){
            mThread.useHandler().removeMessages( MSG_PAUSE_NOTIFY );
            authToken = null;
            serverUid = null;
            uploadToken = null;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Each run first removes queued duplicates, and reschedules only on a path that should
            // go on. If the camera is no longer paused, the chain ends here until the next
            // startPauseNotify.
            if( msg.what == MSG_PAUSE_NOTIFY ){
                mThread.useHandler().removeMessages( MSG_PAUSE_NOTIFY );
                if( authToken == null ||
                        serverUid == null ||
                        uploadToken == null ){
                    return true;
                }
                int type = QCL_NetworkCheck.getConnectiveType( mContext );
                // A wifi-only task on connection type 3 ends the chain without sending anything.
                if( isWifiOnlyTask ){
                    if( type == 3 ){
                        return true;
                    }
                }
                VideoUploadWebSocketManager socketManager = VideoUploadWebSocketManager.getInstance();
                if( isVideoPausing() ){
                    LogInfo( "PauseNotifyHelper, video pausing!" );
                    //still pausing
                    if( socketManager.checkConnection( serverUid ) ){
                        LogInfo( "PauseNotifyHelper, webSocket connect send pause cmd" );
                        socketManager.notifyPauseUploadVideo( serverUid , authToken , uploadToken );
                        mThread.useHandler().sendEmptyMessageDelayed(MSG_PAUSE_NOTIFY , CHECK_INTERVAL_MS );
                    }else{
                        //quick check connection
                        LogInfo( "PauseNotifyHelper, webSocket not connected do quick check!" );
                        // Logs in again only when no uncompleted parts are queued; otherwise it
                        // just checks again after 5 seconds. If the password is not remembered, it
                        // is loaded from local settings before the session is requested.
                        if( getUncompletedProcessableList().size() == 0 ){
                            QCL_Server server = TransferHelper.getServerByID( mContext , serverUid );
                            {   /**log in server and check **/
                                if (!server.getDoRememberPassword().equals("1")){

                                    ServerLocalSettingDatabase serverLocalSettingDatabase = new ServerLocalSettingDatabase(mContext);
                                    String password = serverLocalSettingDatabase.getPassword(server.getUniqueID());
                                    serverLocalSettingDatabase.close();
                                    server.setPassword(password);

                                }
                                QCL_Session session = TransferHelper.getSession( mContext , server , false , new QBW_CommandResultController());
                                if( session != null && !session.getSid().isEmpty() ){
                                    // The socket connects with the new session; the next run, 5
                                    // seconds later, checks the connection again.
                                    socketManager.connect( mContext , session, null );
                                }
                            }
                        }
                        mThread.useHandler().sendEmptyMessageDelayed(MSG_PAUSE_NOTIFY , CHECK_RECONNECT_MS  );
                    }
                }
            }
            return true;
        }
    }

    /**
     * Posts the group id and its uploaded and total size strings to the camera as a transfer info
     * event.
     */
    private void updateCameraUITaskStatus( CaptureGroupSizeInfo sizeInfo ){
        QCamera2.CameraTransferInfo info = new QCamera2.CameraTransferInfo(sizeInfo.getGroupId() , sizeInfo.getUplaodedFileSizeString() , sizeInfo.getTotalFileSizeString());
        QCamera2.getInstance( mContext ).postEvent(info);
    }

    /**
     * record current capture size information
     * must reset before start new
     */
    private static class CaptureGroupSizeInfo {
        private int groupId = 0;
        private long uploadedFileSize = 0l;
        private long totalFileSize = 0l;

        public CaptureGroupSizeInfo( int groupId ){
            this.groupId = groupId;
        }

        public int getGroupId() {
            return groupId;
        }

        public long getUploadedFileSize() {
            return uploadedFileSize;
        }

        public void increaseUploadedFileSize( long len ) {
            this.uploadedFileSize += len;
        }

        public long getTotalFileSize() {
            return totalFileSize;
        }

        public void increaseTotalFileSize(long totalFileSize) {
            this.totalFileSize += totalFileSize;
        }

        public void decreaseTotalFileSize( long len ){
            this.totalFileSize -= len;
        }

        public String getTotalFileSizeString() {
            StringBuilder buffer= new StringBuilder();
            return buffer.toString();
        }

        public String getUplaodedFileSizeString() {
            StringBuilder buffer= new StringBuilder();
            return buffer.toString();
        }
    }

    @Override
    protected ITransferTaskExecutor.DataPool createTaskDataPool() {
        return new VideoInstantDataPool( mContext );
    }

    class VideoInstantDataPool extends ITransferTaskExecutor.DataPool{
        private TaskComparator comparator = null;

        public VideoInstantDataPool(Context context) {
            super(context);
        }

        @Override
        protected int getTaskListType(TransferTask task) {
            // Only status 1 goes to list 1. Every other status, including failures and waiting
            // states, stays in list 0, which the executor scans throughout.
            switch (task.getStatus()){
                case 1:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        protected Comparator<TransferTask> getComparator() {
            return getGeneralComparator();
        }

        @Override
        protected Comparator<TransferTask> getQueueComparator() {
            return getGeneralComparator();
        }

        /**
         * Created on first use and then shared by both the list ordering and the queue ordering.
         */
        private Comparator<TransferTask> getGeneralComparator(){
            if( comparator == null ){
                comparator = new TaskComparator();
                return comparator;
            }else{
                return comparator;
            }
        }

        /**
         * Newer task in bottom.
         */
        private class TaskComparator implements Comparator<TransferTask> {

            @Override
            public int compare(TransferTask task, TransferTask task1) {
                int value = -1;
                if(task.groupId == task1.groupId){
                    if( task.createTime == task1.createTime){
                        value = 0;
                    }else if( task.createTime > task1.createTime){
                        value = 1;
                    }
                }else{
                    value = task.groupId < task1.groupId ? 1 : -1;
                }
                return value;
            }
        }
    }

    /**
     * Ascending creation time, used to put a group's parts in recording order before merging.
     */
    private class MergeTaskComparator implements Comparator<TransferTask> {

        @Override
        public int compare(TransferTask task, TransferTask task1) {
            int value = -1;
            if( task.createTime == task1.createTime){
                value = 0;
            }else if( task.createTime > task1.createTime){
                value = 1;
            }
            return value;
        }
    }

    @Override
    public boolean removeAllTask() {
        // Clears the stored websocket upload info and all pending merge checks before the base
        // class removes the tasks.
        database().deleteAllWSInfo( false );
        mMergeCheck.clear();
        return super.removeAllTask();
    }

    @Override
    public boolean removeAllCompleteTask() {
        database().deleteAllWSInfo( true );
        return super.removeAllCompleteTask();
    }

    @Override
    public boolean removeTask(int uid) {
        // Looks up the task to find its group, so the whole group's merge check is dropped, not
        // only this task's.
        TransferTask t = dataPool.getTask(uid);
        mMergeCheck.remove( t.getGroupId() );
        return super.removeTask(uid);
    }

    @Override
    protected String getThreadName() {
        return "VideoInstantUploadExecuteThread";
    }
}
