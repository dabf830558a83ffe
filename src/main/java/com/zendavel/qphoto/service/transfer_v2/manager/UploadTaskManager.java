/*
 * Routes upload transfer tasks to four controllers (normal, instant video, instant photo and
 * instant timelapse) and keeps a cached, display-ready split of upload tasks read from
 * FileTransferDB. Per-task calls read the task's stored action by uid, map it to a control type
 * with getTaskControl and forward to that one controller. Bulk and lifecycle calls go to every
 * controller in mControlMap. Controllers report back through the shared ControllerCallback, which
 * invalidates the cache, refreshes notification counts, posts work to the service and starts the
 * group checker. GroupTaskStatusChecker works on its own handler thread: it polls group tasks
 * every two seconds while merge checking is active, marks confirmed ones with status 1, and sends
 * a delayed pause message for video group tasks.
 */
package com.zendavel.qphoto.service.transfer_v2.manager;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.json.PSItemInfoResponse;
import com.zendavel.qdk.qtshttp.photostation.json.PSVideoInstantUploadResponse;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.database.DBStringHelper;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.service.transfer_v2.ITransferTaskControl;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantGroupTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.websocket.PSWebSocket;
import com.zendavel.qphoto.service.websocket.PSWebSocketManager;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadTaskManager extends TaskManager {
    static final String TAG = "UploadTaskManager";

    public final static int NORMAL_UPLOAD = 0;
    public final static int INSTANT_UPLOAD_VIDEO = 1;
    public final static int INSTANT_UPLOAD_PHOTO = 2;

    public final static int INSTANT_UPLOAD_TIMELASPSE = 3;

    /**
     * Status 1 is the value the merge check writes when a group is confirmed. Queries pass it with
     * a true or false flag to split completed rows from all the others.
     */
    private final int[] mCompleteStatus = new int[]{1};
    /**
     * Actions that appear in the task list and in the counts. mInstantAction is a subset of this
     * list and feeds only getInstantUncompletedCount.
     */
    private final int[] mDisplayAction = new int[]{1, 6, 3, 5, 1024, 1025, 1026};
    private final int[] mInstantAction = new int[]{3, 5, 1024, 1025, 1026};
    /**
     * Actions whose rows onServiceStart resets before the controllers start.
     */
    private int[] mExecutableAction = new int[]{1, 6, 3, 7, 9, 1025, 4, 5, 8, 10};
    /**
     * Lists the oldest tasks first. Rows with the same create_time are ordered by the higher
     * group_id first.
     */
    private final String mOrder = "create_time ASC, group_id DESC";

    /**
     * Cached result of prepareTaskList. It is valid only while isUpToDate is true, and the
     * notifyDataSetChange callback clears that flag.
     */
    private UploadTaskList mTaskCache = new UploadTaskList();
    private boolean isUpToDate = false;

    /**
     * Holds one controller per control constant, filled in the constructor. Every lookup by a key
     * other than 0 to 3 returns null.
     */
    public HashMap<Integer, TaskController> mControlMap = new HashMap<Integer, TaskController>();

    /**
     * One callback instance is shared by all four controllers. The controlType argument tells
     * which controller made the call.
     */
    private ControllerCallback mControlCAllback = new ControllerCallback() {
        @Override
        public void notifyDataSetChange(int controlType) {
            isUpToDate = false;
            notifiedDataSetChange();
            // The counts come straight from the database, so they are current even though the
            // cache was only just marked stale. For example, 3 complete and 2 uncompleted tasks
            // give setUploadInfo(5, 3, 0, 2).
            int completeCnt = (int) getCompleteCount();
            int uncompletedCnt = (int) getUncompletedCount();

            CommonResource.setUploadInfo(completeCnt + uncompletedCnt, completeCnt, 0, uncompletedCnt);
            CommonResource.updateNotification(mContext, false);
        }

        @Override
        public void submitTaskToManager(int controlType, Runnable task) {
            submitTaskToService(task);
        }

        @Override
        public void notifyManagerCheckControllerState(int controlType) {
            if(!hasNetWorkConnection()){
                return;
            }
            // The check is posted to the service rather than run on the caller's thread. With no
            // network it is skipped, and onNetworkChange later drives the controllers.
            mCallback.postRunnableToService(new Runnable() {
                @Override
                public void run() {
                    // controlType always comes from a controller built in the constructor, so the
                    // lookup finds that same controller.
                    mControlMap.get(controlType).checkControllerState();
                }
            });
        }

        @Override
        public void notifyTaskStatusChange(int controlType,int uid,int newStatus) {
            dispatchStatusChange(uid,newStatus);
        }

        @Override
        public void notifyTaskProgressChange(int controlType,int uid, long transfered, long fileSize, float percent) {
            dispatchProgressChange(uid, transfered, fileSize, percent);
        }

        @Override
        public void notifyGroupTaskMergeCheck() {
            // Both group-checker hooks use mStatusChecker, which is null until the constructor's
            // last step. Controllers must not fire them while they are being constructed.
            mStatusChecker.startMergeCheck();
        }

        @Override
        public void notifyVideoPauseCheck() {
            mStatusChecker.startPauseNotifier();
        }
    };

    /**
     * Created after the controllers and shared by the callback, onNetworkChange and
     * onServiceDestroy.
     */
    GroupTaskStatusChecker mStatusChecker = null;

    /**
     * Each controller gets its own control constant and the shared callback, so its reports route
     * back to the matching map entry.
     */
    public UploadTaskManager(Context context, int transferType, TransferServiceV2.TransferServiceCallback callBack) {
        super(context, transferType, callBack);

        //Normal
        UploadTaskController normalUploadControl = new UploadTaskController(NORMAL_UPLOAD,mContext,mControlCAllback);
        mControlMap.put(NORMAL_UPLOAD,normalUploadControl);

        //Video instant Upload
        InstantUploadVideoController videoUploadControl = new InstantUploadVideoController(INSTANT_UPLOAD_VIDEO,mContext,mControlCAllback);
        mControlMap.put(INSTANT_UPLOAD_VIDEO,videoUploadControl);

        //Photo instant upload
        InstantUploadPhotoController photoUploadControl = new InstantUploadPhotoController(INSTANT_UPLOAD_PHOTO,mContext,mControlCAllback);
        mControlMap.put(INSTANT_UPLOAD_PHOTO,photoUploadControl);

        //Timelapse instant upload
        InstantUploadTimelapseController timelapseUploadControl = new InstantUploadTimelapseController(INSTANT_UPLOAD_TIMELASPSE,mContext,mControlCAllback);
        mControlMap.put(INSTANT_UPLOAD_TIMELASPSE,timelapseUploadControl);


        mStatusChecker = new GroupTaskStatusChecker();
    }

    /**
     * Routing reads the action stored in the database, so a task is found by uid alone. The caller
     * needs no task object.
     */
    private int getActionWithTaskId(int uid){
        return useDatabase().getTaskAction(uid);
    }

    @Override
    public void checkManagerState() {
        //Because controller not actually check task is runable, so need to check if there is no network avaliable
        if(!hasNetWorkConnection()){
            //when no connection, it will be handled in onNetworkChange()
            return;
        }
        for(TaskController contorl : mControlMap.values()){
            contorl.checkControllerState();
        }
    }

    @Override
    public UploadTaskList getTaskList() {
        // Rebuilds the cache only after a data-change notification has marked it stale.
        if (!isUpToDate){
            prepareTaskList();
        }

        // Returns a new UploadTaskList with new lists, so callers can't change the cache itself.
        // The TransferTask objects inside are still shared.
        return (UploadTaskList) mTaskCache.copy();
    }

    @Override
    public TaskList prepareTaskList() {
        if (!isUpToDate) {
            isUpToDate = true;
        }
        // Both queries use the same action set and order. The boolean flag alone selects rows
        // whose status is 1 (complete) or is not 1 (uncomplete).
        ArrayList<TransferTask> uncomplete = useDatabase().queryList(mDisplayAction, mCompleteStatus, false,mOrder);
        ArrayList<TransferTask> complete = useDatabase().queryList(mDisplayAction, mCompleteStatus, true,mOrder);
        mTaskCache.clear();
        // Uncompleted rows are split for display. Instant-upload actions go to
        // instantUploadUncompleted and all others go to uncompleted. Completed rows are not split.
        for(TransferTask task: uncomplete){
            if(isInstantUploadDisplayTask(task.getAction())){
                mTaskCache.instantUploadUncompleted.add(task);
            }else{
                mTaskCache.uncompleted.add(task);
            }
        }
        mTaskCache.complete.addAll(complete);
        isUpToDate = true;
        return mTaskCache;
    }

    @Override
    public long getUncompletedCount() {
        // Like the other counts, this queries the database directly rather than the cached list.
        return useDatabase().getCount(mDisplayAction, mCompleteStatus, false);
    }
    public long getInstantUncompletedCount() {
        return useDatabase().getCount(mInstantAction, mCompleteStatus, false);
    }

    @Override
    public long getCompleteCount() {
        return useDatabase().getCount(mDisplayAction, mCompleteStatus, true);
    }

    @Override
    public void onNetworkChange(int connectiveType) {
        // Connective type 1 stops the merge polling, and types 2 and 3 restart it. Any other value
        // leaves the checker as it is but is still passed to every controller.
        switch (connectiveType){
            case 1:{
                mStatusChecker.stopMergeCheck();
            }break;
            case 2:
            case 3:{
                mStatusChecker.startMergeCheck();
            }break;
        }
        for(TaskController contorl : mControlMap.values()){
            contorl.onNetworkChange(connectiveType);
        }
    }

    @Override
    public void onServiceDestroy() {
        // Stops polling and cancels in-flight HTTP calls before quitting the checker thread.
        // Messages still queued are not handled after the quit.
        mStatusChecker.stopMergeCheck();
        mStatusChecker.mCheckerThread.quit();

        for(TaskController contorl : mControlMap.values()){
            contorl.onServiceDestroy();
        }
    }

    @Override
    public void onServiceStart() {

        // Builds a status clause on value 3 and sets status 2 on rows with executable actions that
        // match it. This runs before the controllers start, so they see the reset statuses.
        String exceptStatusCondition = "status " +
                DBStringHelper.getInSelectString(new int[]{3},true);
        useDatabase().updateStatusWithAction(mExecutableAction, 2, exceptStatusCondition);

        for(TaskController contorl : mControlMap.values()){
            contorl.onServiceStart();
        }
    }

    @Override
    public void addTask(TransferTask task) {
        // The task's own action chooses the controller. An action that getTaskControl does not
        // know gives -1, which has no entry in mControlMap.
        int controlType = getTaskControl(task.getAction());
        mControlMap.get(controlType).addTask(task);
    }

    @Override
    public void removeTask(int uid) {
        // The action is read from the database by uid. The task must still exist there for the
        // call to reach a controller.
        int controlType = getTaskControl(getActionWithTaskId(uid));
        mControlMap.get(controlType).removeTask(uid);
    }

    @Override
    public void startTask(int uid) {
        int controlType = getTaskControl(getActionWithTaskId(uid));
        mControlMap.get(controlType).startTask(uid);
    }

    @Override
    public void stopTask(int uid) {
        int controlType = getTaskControl(getActionWithTaskId(uid));
        mControlMap.get(controlType).stopTask(uid);
    }

    @Override
    public void retryTask(int uid) {
        int controlType = getTaskControl(getActionWithTaskId(uid));
        mControlMap.get(controlType).retryTask(uid);
    }

    @Override
    public void changeNetworkPolicy(int newPolicy, int uid) {
        int controlType = getTaskControl(getActionWithTaskId(uid));
        mControlMap.get(controlType).changeNetworkPolicy(newPolicy,uid);
    }

    @Override
    public void startAllUncompletedTask() {
        // Bulk operations go to every controller, and each one acts only on its own kind of task.
        for(TaskController contorl : mControlMap.values()){
            contorl.startAllUncompletedTask();
        }
    }

    @Override
    public void changeUncompletedNetworkPolicy(int newPolicy) {
        for(TaskController contorl : mControlMap.values()){
            contorl.changeUncompletedNetworkPolicy(newPolicy);
        }
    }

    @Override
    public void retryAllUncompletedTask() {
        for(TaskController contorl : mControlMap.values()){
            contorl.retryAllUncompletedTask();
        }
    }

    @Override
    public void stopAllUncompletedTask() {
        for(TaskController contorl : mControlMap.values()){
            contorl.stopAllUncompletedTask();
        }
    }

    @Override
    public void removeAll() {
        for(TaskController contorl : mControlMap.values()){
            contorl.removeAll();
        }
    }

    @Override
    public void removeAllComplete() {
        for(TaskController contorl : mControlMap.values()){
            contorl.removeAllComplete();
        }
    }

    @Override
    public void removeAllWithServer(String serverUniqueId) {
        // Each controller removes its own tasks that belong to the server with this unique id.
        for(TaskController contorl : mControlMap.values()){
            contorl.removeAllWithServer(serverUniqueId);
        }
    }

    /**
     * Writes at info level under TAG. Calls to Log.i still resolve to android.util.Log, because
     * this is a method and not a variable.
     */
    private void Log(String msg){
        Log.i(TAG,msg);
    }

    /**
     * The control values are NORMAL_UPLOAD..INSTANT_UPLOAD_TIMELASPSE.
     * Group actions go to the same controller as their single-file kind: 1024 with 4, 1025 with
     * 7/9, 1026 with 8/10.
     */
    private int getTaskControl(int action){
        // Stays -1 when no case matches.
        int control = -1;
        switch (action){
            case TransferTask.Action.UPLOAD:
            case TransferTask.Action.PHOTO_INSTANT_UPLOAD:
            case TransferTask.Action.VIDEO_INSTANT_UPLOAD_MERGED_COMPLETE_FILE:
            case TransferTask.Action.MEDIA_STORE_ALBUM_BUCKET_UPLOAD:{
                control = NORMAL_UPLOAD;
            }break;

            case TransferTask.Action.VIDEO_INSTANT_UPLOAD:{
                control = INSTANT_UPLOAD_VIDEO;
            }break;

            case TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD:
            case TransferTask.Action.PHOTO_BURST_INSTANT_UPLOAD_DCIM:{
                control = INSTANT_UPLOAD_PHOTO;
            }break;
            case TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD:
            case TransferTask.Action.TIMELAPSE_INSTANT_UPLOAD_OFFLINE:{
                control = INSTANT_UPLOAD_TIMELASPSE;
            }break;

            //group task
            case TransferTask.Action.INSTANT_UPLOAD_VIDEO_GROUP_TASK:{
                control = INSTANT_UPLOAD_VIDEO;
            }break;
            case TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK:{
                control = INSTANT_UPLOAD_PHOTO;
            }break;
            case TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK:{
                control = INSTANT_UPLOAD_TIMELASPSE;
            }break;

        }
        return control;
    }

    /**
     * Chooses which uncompleted tasks prepareTaskList places in instantUploadUncompleted. It is
     * separate from getTaskControl, so PHOTO_INSTANT_UPLOAD and
     * VIDEO_INSTANT_UPLOAD_MERGED_COMPLETE_FILE are shown as instant uploads yet handled by the
     * normal controller.
     */
    private boolean isInstantUploadDisplayTask(int action){
        boolean result = false;
        switch (action){
            case TransferTask.Action.PHOTO_INSTANT_UPLOAD:
            case TransferTask.Action.VIDEO_INSTANT_UPLOAD_MERGED_COMPLETE_FILE:
            case TransferTask.Action.INSTANT_UPLOAD_VIDEO_GROUP_TASK:
            case TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK:
            case TransferTask.Action.INSTANT_UPLOAD_TIMELAPSE_GROUP_TASK:{
                result = true;
            }break;
        }
        return result;
    }

    //--- Controller call back ---
    public interface ControllerCallback{

        void notifyDataSetChange(int controlType);

        void submitTaskToManager(int controlType, Runnable task);

        void notifyManagerCheckControllerState(int controlType);

        void notifyTaskStatusChange(int controlType,int uid,int newStatus);

        void notifyTaskProgressChange(int controlType,int uid, long transfered, long fileSize, float percent);

        void notifyGroupTaskMergeCheck();
        void notifyVideoPauseCheck();
    }

    //--- Controller each methods ---
    public static abstract class  TaskController implements ITransferTaskControl {
        protected Context mContext = null;
        private ControllerCallback mCallback = null;
        private int mControlType = 0;
        public TaskController(int controlType,Context context,ControllerCallback callback){
            mControlType = controlType;
            mContext = context;
            mCallback = callback;
        }

        public abstract void checkControllerState();
        public abstract void onNetworkChange(int connectiveType);
        public abstract void onServiceDestroy();
        public abstract void onServiceStart();

        /**
         * Fetches the FileTransferDB instance for the stored context on every call instead of
         * holding a reference.
         */
        protected FileTransferDB useDatabase(){
            return FileTransferDB.getInstance(mContext);
        }

        protected void notifyDataSetChange(){
            mCallback.notifyDataSetChange(mControlType);
        }
        protected void submitTaskToManager(Runnable task){
            mCallback.submitTaskToManager(mControlType,task);
        }

        protected void notifyManagerCheckState(){
            mCallback.notifyManagerCheckControllerState(mControlType);
        }

        protected void notifyTaskStatusChange(int uid,int newStatus){
            mCallback.notifyTaskStatusChange(mControlType,uid,newStatus);
        }

        protected void notifyTaskProgressChange(int uid, long transfered, long fileSize, float percent){
            mCallback.notifyTaskProgressChange(mControlType,uid,transfered,fileSize,percent);
        }

        protected void notifyTaskGroupTaskMergeCheck(){
            mCallback.notifyGroupTaskMergeCheck();
        }

        protected void notifyVideoPauseState(){
            mCallback.notifyVideoPauseCheck();
        }

    }

    /**
     * Adds a third list for instant uploads. clear and copy must both cover it, or stale or
     * missing instant rows would show in the list.
     */
    public static class  UploadTaskList extends TaskManager.TaskList{
        public ArrayList<TransferTask> instantUploadUncompleted = new ArrayList<>();

        @Override
        public void clear() {
            super.clear();
            instantUploadUncompleted.clear();
        }

        @Override
        public TaskList copy(){
            // A shallow copy: new lists that hold the same task objects.
            UploadTaskList result = new UploadTaskList();
            result.complete.addAll(this.complete);
            result.instantUploadUncompleted.addAll(this.instantUploadUncompleted);
            result.uncompleted.addAll(this.uncompleted);
            return result;
        }
    }

    /**
     * Handles its two message kinds on mCheckerThread, passing itself to the thread as the
     * Handler.Callback. Database and network work for group tasks therefore stays off the service
     * thread.
     */
    private class GroupTaskStatusChecker implements Handler.Callback{
        private final static int MSG_GROUP_TASK_FINSH_CHECK = 995;
        private final static int MSG_GROUP_PAUSE_NOTIFIER = 996;
        /**
         * Merge polling repeats every 2 seconds while active. The pause notifier fires once, 20
         * seconds after it was last started.
         */
        private final static int MERGE_CHECK_INTERVAL_MS = 2000;
        private final static int PAUSE_NOTIFIER_INTERVAL_MS = 20000;
        private final int[] mGroupTaskAction = new int[]{1024, 1025, 1026};
        private final String mExecutOrder = "create_time ASC";
        /**
         * Statuses of group tasks that wait for the server check. The merge check selects rows in
         * this set, and the pause notifier selects rows outside it.
         */
        private final int[] mFinishCheckStatus = new int[]{22, 26};

        QCL_EasyHandlerThread mCheckerThread;
        /**
         * Replaced on each start, so the setCancel from a stop cancels only the calls of the round
         * it stopped.
         */
        private volatile QtsHttpCancelController cancelController;
        /**
         * Volatile because it is written from the callers' threads and read on the checker thread.
         */
        private volatile boolean mMergeCheckActive = false;

        public GroupTaskStatusChecker(){
            mCheckerThread = new QCL_EasyHandlerThread(this);
            cancelController = new QtsHttpCancelController();
        }

        public void startMergeCheck(){
            // Clears any pending round first, so repeated starts never schedule two polling
            // chains.
            mCheckerThread.useHandler().removeMessages(MSG_GROUP_TASK_FINSH_CHECK);
            cancelController = new QtsHttpCancelController();
            mMergeCheckActive = true;
            mCheckerThread.useHandler().sendEmptyMessage(MSG_GROUP_TASK_FINSH_CHECK);
        }

        public void stopMergeCheck(){
            // The flag is cleared before pending messages are removed. A round already running
            // then won't reschedule itself, and a message dequeued late is ignored by
            // handleMessage.
            mMergeCheckActive = false;
            mCheckerThread.useHandler().removeMessages(MSG_GROUP_TASK_FINSH_CHECK);
            cancelController.setCancel();
        }

        public void startPauseNotifier(){
            // Each call restarts the 20-second countdown. Calls at 0 s and 15 s make it fire at 35
            // s.
            mCheckerThread.useHandler().removeMessages(MSG_GROUP_PAUSE_NOTIFIER);
            mCheckerThread.useHandler().sendEmptyMessageDelayed(MSG_GROUP_PAUSE_NOTIFIER,PAUSE_NOTIFIER_INTERVAL_MS);
        }

        public void stopPauseNotifier(){
            mCheckerThread.useHandler().removeMessages(MSG_GROUP_PAUSE_NOTIFIER);
        }

        /**
         * Handles one polling round. For each waiting group task it gets the server file id if
         * none is stored yet, then asks whether the server has finished scanning that file. On
         * success it marks the group and its part range with status 1 and notifies, and it
         * schedules the next round while the check is active.
         */
        private void doMergeCheck(){
            ArrayList<TransferTask> tasks = useDatabase().queryList(mGroupTaskAction, mFinishCheckStatus, true,mExecutOrder);
            for(TransferTask task : tasks){
                if(task instanceof InstantGroupTask){
                    InstantGroupTask groupTask = (InstantGroupTask) task;
                    // Each task uses its own server, so groups on different servers are checked in
                    // one round.
                    QCL_Server sameServer = TransferHelper.getServerByID(mContext,groupTask.getServerID());
                    PhotoStationAPI api = new PhotoStationAPI(mContext,sameServer);
                    Log("MergeCheckGroup, GroupTask:" + groupTask.getGroupId() + " part:"+ groupTask.getUploadPart());
                    // Without a file id, the upload token is used to ask the server for the
                    // instant-upload status.
                    if(groupTask.getFileId() == null || groupTask.getFileId().isEmpty()){

                        // Takes the current controller once, so a stop during this call cancels
                        // it.
                        QtsHttpCancelController cancel = cancelController;
                        PSVideoInstantUploadResponse checkResponse = api.checkVideoInstantUploadStatus(groupTask.getUploadToken(), cancel);
                        if(checkResponse != null){
                            Log("MergeCheckGroup,  check response!! :" + checkResponse.getStatus());
                            // When the status is complete, the returned video_id is stored in
                            // memory and in the file_id column. The media lookup below then runs
                            // in this same round.
                            if(checkResponse.getStatus().equals("complete")){
                                groupTask.setFileId(checkResponse.video_id);
                                ContentValues values = new ContentValues();
                                values.put("file_id", checkResponse.video_id);
                                useDatabase().update(groupTask.getUid(), values);

                            }else if(checkResponse.getStatus().equals("uploading")){
                                // When the status is uploading, an end-upload message is sent over
                                // the server's websocket, but only if it is connected. Otherwise
                                // the next round tries again.
                                QCL_Server mServer = QPhotoManager.getServerController(mContext).getServer(groupTask.getServerID());
                                PSWebSocketManager pManager = PSWebSocketManager.getInstance(mContext);
                                PSWebSocket mSocket = pManager.getSocket(mServer.getUniqueID());
                                if(mSocket.isConnected()){
                                    Log("end upload, this group is allready mark wait merge result");
                                    mSocket.sendMessage(pManager.instantUpload().endUpload(groupTask.getAuthToken(), groupTask.getUploadToken()));
                                }
                            }
                        }
                    }
                    // Stays false unless the media lookup reports a ScannedFlag of 1, 16 or 17.
                    Boolean allPass = false;
                    if(groupTask.getFileId() != null && !groupTask.getFileId().isEmpty()){
                        //then check if file is ready by PSApi getMediaInfo(read ScannedFlag)
                        try{
                            String mime = "video";
                            // The burst-photo group is looked up as a photo, and every other group
                            // as a video.
                            if( groupTask.getAction() == TransferTask.Action.INSTANT_UPLOAD_BURST_PHOTO_GROUP_TASK){
                                mime = "photo";
                            }
                            PSItemInfoResponse mediaInfo = api.getMediaInfo(groupTask.getFileId(), mime, null, cancelController);
                            Log("MergeCheckGroup,  video Id!! :" + groupTask.getFileId());
                            Log("MergeCheckGroup,  check response!! :" + ((mediaInfo != null)?mediaInfo.info.ScannedFlag:"res null"));
                            if(mediaInfo != null && mediaInfo.info.ScannedFlag == 1 ||
                                    mediaInfo.info.ScannedFlag == 16 ||
                                    mediaInfo.info.ScannedFlag == 17 ){
                                allPass = true;
                            }
                        }catch (Exception e){
                            // Any exception during the lookup leaves the group unchanged for this
                            // round. Polling retries it two seconds later unless the special file
                            // id below applies.
                            Log("MergeCheckGroup,  Error occured when getMediaInfo, skip this check in this round ");
                            // treat the group as complete when the file id is 000000
                            if(groupTask.getFileId().equals("000000")){
                                groupTask.setStatus(1);
                                // Sets status 1 on the group row and on its child parts from
                                // getChildPartMin to getChildPartMax.
                                useDatabase().updateGroupStatusWithPartRange(groupTask.getUid(),groupTask.getGroupId(),1,groupTask.getChildPartMin(), groupTask.getChildPartMax());
                                QCamera2.getInstance(mContext).sendNotifyMessage(1, 3, mContext.getString(R.string.str_upload_complete));
                                notifiedDataSetChange();
                            }
                        }
                    }
                    // Success marks the whole group, shows the completion notification, and
                    // refreshes the task list through notifiedDataSetChange.
                    if(allPass){
                        Log.i(TAG,"MergeCheckGroup,  check all pass: mark success :" + groupTask.getUid());
                        groupTask.setStatus(1);
                        useDatabase().updateGroupStatusWithPartRange(groupTask.getUid(),groupTask.getGroupId(),1,groupTask.getChildPartMin(), groupTask.getChildPartMax());
                        QCamera2.getInstance(mContext).sendNotifyMessage(1, 3, mContext.getString(R.string.str_upload_complete));
                        notifiedDataSetChange();
                    }
                }
            }
            // The condition depends only on mMergeCheckActive, so polling continues until
            // stopMergeCheck.
            if(tasks.size() >= 0 && mMergeCheckActive){
                mCheckerThread.useHandler().sendEmptyMessageDelayed(MSG_GROUP_TASK_FINSH_CHECK,MERGE_CHECK_INTERVAL_MS);
            }
        }

        /**
         * Runs once per startPauseNotifier call and does not reschedule itself. It looks only at
         * action-1024 group tasks whose status is outside mFinishCheckStatus.
         */
        public void doPauseNotify(){
            int[] mWantAction = new int[]{1024};
            final String mExecutOrder = "create_time ASC";
            ArrayList<TransferTask> avalibleTasks = useDatabase().queryList(mWantAction, mFinishCheckStatus, false, mExecutOrder);
            for(TransferTask uTask : avalibleTasks){
                if(!(uTask instanceof InstantGroupTask)){
                    continue;
                }
                InstantGroupTask igTask = (InstantGroupTask)uTask;
                String authToken = igTask.getAuthToken();
                String uploadToken = igTask.getUploadToken();
                String serverId = igTask.getServerID();
                // Tasks without both tokens and a server id cannot be addressed on the server, so
                // they are skipped.
                if(authToken == null || authToken.isEmpty()
                        ||uploadToken == null || uploadToken.isEmpty()
                        || serverId == null){
                    continue;
                }
                // Connectivity is read again for each task. Type 0 or 1 ends the whole pass, and
                // type 3 skips only tasks whose network policy is 1.
                int connectiveType = QCL_NetworkCheck.getConnectiveType(mContext);
                if(connectiveType == 0 || connectiveType == 1){
                    break;
                }else if(connectiveType == 3 && igTask.getNetworkPolicy() == 1){
                    continue;
                }

                QCL_Server mServer = QPhotoManager.getServerController(mContext).getServer(igTask.getServerID());
                PSWebSocketManager pManager = PSWebSocketManager.getInstance(mContext);
                // The pause message goes over that server's websocket, and only if it is
                // connected. Nothing is queued for later.
                PSWebSocket mSocket = pManager.getSocket(mServer.getUniqueID());
                if(mSocket.isConnected()){
                    Log("PauseNotifier send pause message to server");
                    mSocket.sendMessage(pManager.instantUpload().PauseNotify(authToken,uploadToken));
                }

            }
        }


        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_GROUP_TASK_FINSH_CHECK:{
                    // Checks the flag again, so a round queued just before stopMergeCheck does
                    // nothing.
                    if(mMergeCheckActive) doMergeCheck();
                }break;
                case MSG_GROUP_PAUSE_NOTIFIER:{
                    doPauseNotify();
                }break;
            }
            return true;
        }
    }


}
