/*
 * Remote-control playback for a non-local render device. Commands go to the server through
 * PhotoStationAPI, and the device's state comes back by polling. RenderDeviceStatusChecker fetches
 * the status on its own handler thread and passes it to handlerPlayerStatusUpdate, which either
 * updates mState, mIndex and seek progress or pulls the device's list when it differs from the
 * local one. Each command runs in one AsyncCommandExecuteTask at a time; polling pauses while it
 * runs and resumes after any command other than a list pull. prepare must run first, since it
 * creates the checker and the main-thread handler.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.multizone.MultiZoneManagerV2;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class DmcControllerV2 extends BaseController {
    private final String TAG = "DmcControllerV2";
    private QCL_RenderDeviceInfo mDevice;
    private Handler mUiHandler;

    /**
     * Last status accepted from the device; until one arrives every playback command is ignored.
     */
    private QCL_DmcPlayerStatus mStatus;
    private RenderDeviceStatusChecker mStatusChecker;
    /**
     * True from uploading a new list until a status shows the same title and track count; while it
     * is set, checkControlAvailable blocks all commands.
     */
    private boolean newContentSetting = false;
    private boolean deviceChange = false;
    private AlertDialog mVolumeDialog;
    /**
     * Volume parsed from the last status, or -1 when the status had none or it was not a number;
     * volume control is offered only at 0 or more.
     */
    private int mVolumeValue = -1;
    private int mVolumeMax = 100;

    public DmcControllerV2(Context context, IContentChangeCallback callback, IActivityContextCallback activityCallback) {
        super(context, callback, activityCallback);
    }

    /**
     * Keeps the current device object when the new one is the same device, and restarts polling
     * after the 300 ms start delay if the checker already exists.
     */
    public void changeFocusDevice(QCL_RenderDeviceInfo device, boolean forceRefresh){
        if(mDevice == null){
            mDevice = device;
        }else{
            if(!MultiZoneUtil.isSameDevice(mDevice, device)){
                mDevice = device;
            }
        }
        if(mStatusChecker != null){
            mStatusChecker.startCheck(mDevice.getDeviceID());
        }
    }

    /**
     * A command needs a target device, at least one accepted status, a local list, and no list
     * upload waiting for confirmation.
     */
    private boolean checkControlAvailable(){
        return (mDevice != null && mStatus != null && mPlayList!=null && !newContentSetting);
    }


    @Override
    public boolean prepare() {
        // Only the first call, while mState is still -1, builds the checker and handler and
        // reports the stopped state 0; later calls only restart polling.
        if(mState == -1){
            if(mStatusChecker == null) {
                mStatusChecker = new RenderDeviceStatusChecker();
            }
            if(mUiHandler == null) {
                mUiHandler = new Handler(Looper.getMainLooper());
            }
            mState = 0;
            postStateEvent();
        }
        // Polling stops before the focus device is read, so a local focus device leaves polling
        // stopped and mDevice unchanged.
        mStatusChecker.stop();
        //check device to get status periodically
        QCL_RenderDeviceInfo dmcDevice = MultiZoneManagerV2.getInstance().getFocusDevice();
        if(!MultiZoneUtil.isLocalDevice(dmcDevice)){
            if(!MultiZoneUtil.isSameDevice(dmcDevice,mDevice)){
                deviceChange = true;
            }
            mDevice = dmcDevice;
            mStatusChecker.startCheck(dmcDevice.getDeviceID());
        }
        return true;
    }

    @Override
    public void setPlayList(MediaPlayListV2 playList, int startIndex) {
        // Only a different, non-null list is stored and uploaded; the same list or null leaves the
        // stored list in place and clears newContentSetting, which reopens commands.
        if(mPlayList != playList && playList != null){
            super.setPlayList(playList, startIndex);
            // The device receives file ids and the start index; if the list it then reports
            // differs in title or size, a pulled list replaces this one.
            String ids[] = playList.extractFileId();
            DmcSetListData data = new DmcSetListData(startIndex, ids);
            newContentSetting = true;
            doOperation(Operation.SetList,data);
        }else{
            newContentSetting = false;
        }
    }

    @Override
    public void savePlayInfo() {
    }

    /**
     * Sends Stop for the current list; cancelTask never cancels a Stop, so a later command cannot
     * abort it.
     */
    public void removePlayListOnDmcDevice() {
        if(mPlayList != null){
            doOperation(Operation.Stop);
        }
    }

    @Override
    public void OnUIResponse(UIResponseEvent event) {

    }

    @Override
    public void play() {
        if(!checkControlAvailable()) return;
        // Play is sent only from paused (5) or stopped (0), and pause only from playing (3), the
        // codes set by updatePlayStateByStatus.
        if(mState == 5 || mState == 0){
            doOperation(Operation.Play);
        }
    }

    @Override
    public void pause() {
        if(!checkControlAvailable()) return;
        if(mState == 3){
            doOperation(Operation.Pause);
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void jump(int index) {
        if(!checkControlAvailable()) return;
        // mIndex moves at once, so repeated jumps to the same index send one command; the next
        // accepted status overwrites it with the device's index.
        if(mIndex != index) {
            mIndex = index;
            doOperation(Operation.Jump, index);
        }
    }

    @Override
    public void prev() {
        if(!checkControlAvailable()) return;

        doOperation(Operation.Prev);
    }

    @Override
    public void next() {
        if(!checkControlAvailable()) return;
        //do next
        doOperation(Operation.Next);
    }

    @Override
    public void seek(int position_ms) {
        // Milliseconds become whole seconds by integer division; for example, 61500 ms is sent as
        // 61.
        if(!checkControlAvailable()) return;
        //do seek
        doOperation(Operation.Seek,position_ms/1000);
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {
        // The list is cleared first, then any running command is cancelled and polling stops.
        // mState is kept, so a later prepare does not report the initial state again.
        super.reset();
        mDevice = null;
        mVolumeValue = -1;
        if(mVolumeDialog != null){
            mVolumeDialog.dismiss();
        }
        if(mOperationTask != null){
            mOperationTask.cancelTask();
            mOperationTask = null;
        }
        if(mStatusChecker != null){
            mStatusChecker.stop();
        }
    }

    @Override
    public boolean adjustMenuByState(Menu menu, MenuInflater menuInflater) {
        return mState == 3;
    }

    @Override
    public boolean handleOptionDialog(int menuId, Activity activity) {
        return false;
    }

    @Override
    public boolean handleOptionItemSelect(MenuItem item) {
        return false;
    }

    @Override
    public boolean isEnableVolumeControl() {
        return mVolumeValue >= 0;
    }

    @Override
    public boolean handleVolumeDialog(Activity activity) {
        // Each slider change sends SetVolume with the raw progress; starting a command cancels one
        // still running.
        mVolumeDialog = MediaPlaybackUtils.showVolumeCtrlDialog(activity, mVolumeValue, mVolumeMax, new MediaPlaybackUtils.OnVolumeChaneListener() {
            @Override
            public void onVolumeChange(int progress, int percent) {
                doOperation(Operation.SetVolume, progress);
            }
        });
        return true;
    }

    @Override
    public void onPlayerUIAttached() {

    }

    @Override
    public void onPlayerUIDetached() {

    }

    @Override
    public PlayStateEvent getCurrentPlayState() {
        return null;
    }

    /////////////////////////////////////////
    /**
     * return--> true:states updated false:new playlist , list changed
     */
    private boolean handlerPlayerStatusUpdate(QCL_DmcPlayerStatus status){
        // Only a status of "0" reported for the PhotoStation app is used; anything else changes
        // nothing and returns true, so polling continues.
        if(status.getStatus().equalsIgnoreCase("0")
                && status.getAppType().equals("PhotoStation")
        ){
            DebugLog.log("DmcControllerV2[DmcController] status status:"+status.getPlayerState());
            DebugLog.log("DmcControllerV2[DmcController] status currTime:"+status.getCurrTime());
            DebugLog.log("DmcControllerV2[DmcController] status totalTime:"+status.getTotalTime());
            DebugLog.log("DmcControllerV2[DmcController] status currTrack:"+status.getCurrTrack());
            DebugLog.log("DmcControllerV2[DmcController] status totalTrack:"+status.getTotalTracks());
            DebugLog.log("DmcControllerV2[DmcController] status getDeviceName:"+status.getDeviceName());
            DebugLog.log("DmcControllerV2[DmcController] status status:"+status.getPlayerState());
            DebugLog.log("DmcControllerV2[DmcController] status playList Title:"+status.getPlaylistTitle());
            DebugLog.log("DmcControllerV2[DmcController] status volume:"+status.getVolume());
            mStatus = status;
            String playerStatus = status.getPlayerState();
            String volume = status.getVolume();
            if(volume != null && !volume.isEmpty()){
                try{
                    mVolumeValue = Integer.parseInt(volume);
                }catch (NumberFormatException e){
                    mVolumeValue = -1;
                }
            }else{
                mVolumeValue = -1;
            }

            // While an upload waits for confirmation, newContentSetting forces this branch even if
            // the device reports STOP.
            if (playerStatus.equalsIgnoreCase("PLAY") ||
                    playerStatus.equalsIgnoreCase("PAUSE") || newContentSetting
                    ){//get new list

                String title = status.getPlaylistTitle();
                int index = MultiZoneUtil.getDmcListIndex(status);
                // With no local list and zero tracks there is nothing to pull, so true is returned
                // and polling continues.
                int count = Integer.parseInt(status.getTotalTracks());
                if(mPlayList == null){//no local list in controller
                    Log.i(TAG,"handlerPlayerStatusUpdate no list in controller try to pull one");
                    if(count != 0){
                        doOperation(Operation.GetList, new DmcGetListData(title, index, count));
                        // Returning false ends the poll loop. The GetList task hands the new list
                        // to mListCallback and does not restart polling itself.
                        return false;
                    }
                    return true;
                }
                //check title and count are all same or not (current solution)
                if(!mPlayList.getName().equals(title)
                        || mPlayList.realSize() != count
                        ){
                    // Title and real size are the only match test, so a list with the same name
                    // and count but different items is kept.
                    doOperation(Operation.GetList, new DmcGetListData(title, index, count));
                    return false;
                }else{
                    //update status information
                    newContentSetting = false;
                    // A match confirms the upload, so commands reopen before the state is applied.
                    updatePlayStateByStatus(mStatus);
                }

            }else if(playerStatus.equalsIgnoreCase("STOP")){
                String listTitle = status.getPlaylistTitle();
                Log.i(TAG,"handlerPlayerStatusUpdate have stopped list on :"+((mDevice != null)? mDevice.getDeviceName():"")+" Tittle:"+listTitle);
                updatePlayStateByStatus(mStatus);
            }
            return true;
        }else{
            Log.i(TAG,"handlerPlayerStatusUpdate no playlist on this device, keep listen to :"+((mDevice != null)? mDevice.getDeviceName():""));
        }
        return true;
    }

    private void updatePlayStateByStatus(QCL_DmcPlayerStatus status){
        String playerStatus = status.getPlayerState();
        int index = MultiZoneUtil.getDmcListIndex(status);
        int targetState = -1;
        // PLAY, PAUSE and STOP map to 3, 5 and 0; any other state leaves mState, mIndex and seek
        // progress untouched.
        switch (playerStatus) {
            case "PLAY":
                targetState = 3;
                break;
            case "PAUSE":
                targetState = 5;
                break;
            case "STOP":
                targetState = 0;
                break;
        }
        if (targetState != -1) {
            mState = targetState;
            // This runs on the checker's thread, so the state event is posted to the main thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    postStateEvent();
                }
            });

            mIndex = index;
            if (mPlayList != null) {
                // mCurrentMedia follows the device's index; type 2 items have their progress
                // reported.
                mCurrentMedia = mPlayList.get(mIndex);
                // type 2: video, report playback progress
                if (mCurrentMedia.type == 2) {
                    // Times are turned into milliseconds, so 90 s becomes 90000, and the play time
                    // is also stored on the item.
                    int playTime = MultiZoneUtil.parseTimeToSec(status.getCurrTime()) * 1000;
                    int totalTime = MultiZoneUtil.parseTimeToSec(status.getTotalTime()) * 1000;
                    mCurrentMedia.vInfo.playTime = playTime;//store record

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            postSeekStateEvent(playTime, totalTime, true);
                        }
                    });
                } else {
                    // Other media send the null seek request; postUIEvent moves it to the main
                    // thread itself.
                    postRestSeek();
                }
            }

        }
    }


    /////////////////////////////////////////
    //operation
    ///////////////////////////////////////////
    private AsyncCommandExecuteTask mOperationTask;

    private interface Operation{
        int None = 0;

        int Play = 1;
        int Pause = 2;
        int Stop = 3;
        int Seek = 4;
        int Next = 5;
        int Prev = 6;
        int Jump = 7;

        int SetList = 32;
        int GetList = 33;
        int RemoveList = 34;
        int SetVolume = 35;
    }

    /**
     * Does nothing when there is no target device.
     */
    private void doOperation(int command){
        if (mDevice != null){
            AsyncCommandExecuteTask task = doSingleTask(new DmcCtrl(command,null));
            task.execute(mDevice.getDeviceID());
        }
    }

    /**
     * Unlike the one-argument form, this reads mDevice without a null test, so callers need a
     * device set.
     */
    private void doOperation(int command, Object obj){
        AsyncCommandExecuteTask task = doSingleTask(new DmcCtrl(command,obj));
        task.execute(mDevice.getDeviceID());
    }

    private AsyncCommandExecuteTask doSingleTask(DmcCtrl ctrl){
        // Cancelling the previous task keeps one command in flight, and the new task becomes
        // mOperationTask.
        if(mOperationTask != null){
            mOperationTask.cancelTask();
        }
        mOperationTask = new AsyncCommandExecuteTask(ctrl);
        return mOperationTask;
    }

    private class DmcCtrl{
        public DmcCtrl(int type, Object obj){
            this.opCode = type;
            this.obj = obj;
        }
        int opCode;
        Object obj;
    }

    private class AsyncCommandExecuteTask extends AsyncTask<String, Void, Object> {
        boolean cancelFlag = false;
        boolean canCancel = false;
        String deviceId;
        DmcCtrl mCMD;
        QtsHttpCancelController mCancelController;

        AsyncCommandExecuteTask(DmcCtrl ctrl){
            mCMD = ctrl;
        }

        public int getOperation(){
            return (mCMD == null)? Operation.None : mCMD.opCode;
        }

        @Override
        protected Object doInBackground(String... params) {
            // The result is null when there is no server, no command, a cancel before start, or an
            // unknown code. Otherwise it is true after the API call, whatever that call's outcome.
            deviceId = params[0];
            QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
            if (server == null) {
                return null;
            }

            if (mCMD == null) {
                return null;
            }

            // A cancel before this point skips the request; after it, cancelTask aborts through
            // mCancelController instead.
            if (cancelFlag) return null;

            PhotoStationAPI api = new PhotoStationAPI(mContext,server);
            mCancelController = new QtsHttpCancelController();

            switch (mCMD.opCode){
                case Operation.SetList:
                    DmcSetListData data = (DmcSetListData)mCMD.obj;
                    api.dmcSetPlayContent(data.resultStatus, deviceId, data.fileIDs,data.startIndex,mCancelController);
                    return true;
                case Operation.Play:

                    api.dmcPlay(deviceId,mCancelController);
                    return true;
                case Operation.Pause:

                    api.dmcPause(deviceId,mCancelController);
                    return true;
                case Operation.Stop:

                    api.dmcStop(deviceId,mCancelController);
                    return true;
                case Operation.Seek:
                    int position = (int)mCMD.obj;
                    api.dmcSeek(deviceId,position,mCancelController);
                    return true;
                case Operation.Next:

                    api.dmcNext(deviceId,mCancelController);
                    return true;
                case Operation.Prev:

                    api.dmcPrevious(deviceId,mCancelController);
                    return true;
                case Operation.Jump:
                    int index = (int)mCMD.obj;
                    api.dmcJump(deviceId,index,mCancelController);
                    return true;
                case Operation.GetList:
                    DmcGetListData getListData = (DmcGetListData)mCMD.obj;
                    api.getDmcPlayList(getListData.list, getListData.playListTittle,0,getListData.count,mCancelController);
                    return true;
                case Operation.RemoveList:
                    // RemoveList sends its string argument in place of the device id.
                    api.dmcRemovePlayList((String)mCMD.obj,mCancelController);
                    return true;
                case Operation.SetVolume:
                    int value = (int)mCMD.obj;
                    api.dmcVolume(deviceId,value,mCancelController);
                    return true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Polling pauses while a command runs, and UI request 2 is posted; request 3 follows
            // in onPostExecute or onCancelled.
            mStatusChecker.stop();
            postUIEvent(2,null);
        }


        @Override
        protected void onPostExecute(Object o) {
            postUIEvent(3,null);
            // A null or cancelled result neither replaces the list nor restarts polling.
            if(o == null) return;
            if(cancelFlag) return;
            if(mCMD.opCode == Operation.GetList){
                DmcGetListData listData = (DmcGetListData)mCMD.obj;
                MediaPlayListV2 list = MediaPlayListV2.prepareList()
                        .setContents(listData.list).withSource(2)
                        .withName(listData.playListTittle).Build(mContext);
                if(mPlayList != null){
                    // Items marked for deletion in the old list carry over to the list pulled from
                    // the device.
                    list.mergeDeleteStateList(mPlayList.getMarkDeleteItemList());
                }
                mPlayList = list;
                // The callback gets the index from the status that triggered the pull.
                mListCallback.acquireNewList(DmcControllerV2.this,list,listData.index);

            }else{ //normal control
                if(mDevice != null){
                    mStatusChecker.startCheck(mDevice.getDeviceID());
                }
            }

        }

        public void cancelTask(){
            // A Stop is never cancelled, so a stop sent on removal still reaches the device after
            // reset or a newer command.
            if(mCMD.opCode == Operation.Stop) return;//will not cancel stop operation
            cancelFlag = true;
            if(mCancelController != null){
                mCancelController.setCancel();
            }
            cancel(true);
        }

        @Override
        protected void onCancelled(Object o) {
            postUIEvent(3,null);
        }
    }

    private class DmcSetListData{
        int startIndex;
        String[] fileIDs;
        /**
         * A fresh status object that is passed to dmcSetPlayContent with the upload.
         */
        QCL_DmcPlayerStatus resultStatus;
        public DmcSetListData(int startIndex, String[] fileIDs){
            this.startIndex = startIndex;
            this.fileIDs = fileIDs;
            this.resultStatus = new QCL_DmcPlayerStatus();
        }
    }

    private class DmcGetListData{
        public DmcGetListData(String title, int index, int count){
            this.playListTittle = title;
            this.index = index;
            this.count = count;
            list = new ArrayList<QCL_MediaEntry>();
        }

        String playListTittle;
        int index;
        int count;
        /**
         * Filled by getDmcPlayList, then used as the contents of the new play list.
         */
        ArrayList<QCL_MediaEntry> list;
    }

    ///////////////////////////////////////
    //Dmc status checker
    ////////////////////////////////////////
    private class RenderDeviceStatusChecker implements Handler.Callback {
        /**
         * The first check waits 300 ms; later checks follow every 1000 ms while the status update
         * returns true.
         */
        public final int MSG_STATUS_CHECK = 1;
        public final int START_DELAY_TIEM_MS = 300;
        public final int POLLING_TIME_MS = 1000;

        boolean isStop = false;
        /**
         * Bumped on every stop, so a request in flight can tell it was stopped even if startCheck
         * has since cleared isStop; stop can run on another thread than handleMessage.
         */
        volatile int mStopCount = 0;
        QCL_EasyHandlerThread mThread;
        QtsHttpCancelController mCancelController;

        public RenderDeviceStatusChecker(){
            mThread = new QCL_EasyHandlerThread(this);
            mCancelController = new QtsHttpCancelController();
        }

        public void startCheck(String deviceId){
            isStop = false;
            Message msg = Message.obtain();
            msg.what = MSG_STATUS_CHECK;
            // The device id travels with the message, so a check queued for an earlier device is
            // dropped.
            msg.obj = new String(deviceId);
            mThread.useHandler().sendMessageDelayed(msg,START_DELAY_TIEM_MS);
        }

        public void stop(){
            isStop = true;
            mStopCount++;
            if(mCancelController != null){
                mCancelController.setCancel();
            }
            // Removing all queued messages ends the loop; a check already running finishes its
            // request, but its result is discarded.
            mThread.useHandler().removeCallbacksAndMessages(null);
        }

        @Override
        public boolean handleMessage(Message msg) {
            Log.i(TAG,"RenderDeviceStatusChecker handleMessage");
            QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
            if(server == null) return true;
            String statusCheckId = (String) msg.obj;
            if(mDevice == null) return true;
            String currentFocusId = mDevice.getDeviceID();
            if(currentFocusId == null || statusCheckId == null || !statusCheckId.equals(currentFocusId))
                return true;//last request from old device
            // stop leaves the cancel controller cancelled, so it is reset before each request, and
            // the stop count is captured just before the request.
            mCancelController.reset();
            int stopCount = mStopCount;
            PhotoStationAPI api = new PhotoStationAPI(mContext,server);
            QCL_DmcPlayerStatus status = new QCL_DmcPlayerStatus();
            api.getDmcPlaybackStatus(status,statusCheckId,mCancelController);
            // If stop ran during the request, for example moving the count from 4 to 5, the result
            // is ignored and no next check is queued.
            if(isStop || stopCount != mStopCount) return true;
            // The next check is queued only on a true return; false means a list pull has taken
            // over.
            if(handlerPlayerStatusUpdate(status)){
                Message newMsg = Message.obtain();
                newMsg.what = MSG_STATUS_CHECK;
                newMsg.obj = new String(statusCheckId);
                mThread.useHandler().sendMessageDelayed(newMsg,POLLING_TIME_MS);
            }
            return true;
        }
    }


}
