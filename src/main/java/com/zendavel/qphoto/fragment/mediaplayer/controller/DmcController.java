/*
 * Drives playback on a remote render device through the station API and mirrors the device's state
 * in the player fragments. UI calls such as play, pause, seek, next and jump go through
 * operationCommand to execution methods. Each of these interrupts the previous operation thread
 * and runs one blocking API call on a new background thread. A polling loop, started by
 * setDeviceInfo, requests the device's playback status about once a second. It posts seek time,
 * play state, volume and playlist changes to a main-looper handler that updates the UI. Commands
 * and the poll coordinate through updatePlaybackStatusHandler messages and the shared flags
 * mPauseUpdatePlaybackStatus, mGetPlaybackStatusFinish and mNowPlayingListReady. When the device
 * reports another playlist title, the poll hands off to executionGetPlaylist.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;

import com.zendavel.media.MultiZoneParam;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerTypeHelper;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.multizone.OutputDeviceInfo;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/** @Details DMC (Digital Media Controller) Controller
 */
@Deprecated
public class DmcController extends BaseMediaPlayerController {
    private static final String TAG = "DmcController -";
    /**
     * Compared case-insensitively with the status string of each polled QCL_DmcPlayerStatus. Only
     * a match, with the poll not paused in the meantime, lets that status replace mDmcPlayerStatus
     * and drive the UI. Any other value is dropped, except STATUS_RENDER_NOT_FOUND.
     */
    private static final String STATUS_SUCCESS = "0";
    /**
     * When a completed status request carries this status instead of STATUS_SUCCESS, the poll
     * posts PLAYER_PLAYLIST_RESET and hides the progress bar. It keeps the previous
     * mDmcPlayerStatus.
     */
    private static final String STATUS_RENDER_NOT_FOUND = "-4";
    /*====================================================================================================*/
    /** Update Playback Status, Threads Management */
    /**-- public, thread handler order, one-way --*/
    public static final int UPDATE_PLAYBACKSTATUS_PAUSE_ON = 2; //pause update playback status thread on
    /**
     * UPDATE_STATUS_START (0), UPDATE_STATUS_STOP (1) and the three UPDATE_PLAYBACKSTATUS_* codes
     * (2, 3, 4) share one switch in updatePlaybackStatusHandler. Any new code must not reuse one
     * of these values. The CHECK code clears the pause flag and restarts the poll thread only if
     * that thread object exists and has finished.
     */
    public static final int UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON = 4;
    public static final int UPDATE_PLAYBACKSTATUS_PAUSE_OFF = 3; //resume update playback status thread
    /*===========================================================================================================*/
    /** Update Status Message, Playback Status Message */
    /**-- public, playback status (player status) message list, one-way --*/
    public static final int UPDATE_STATUS_START = 0;
    /**
     * UPDATE_STATUS_START is posted when a set-play-contents request ends. It goes through
     * startUpdateStatus, which disables the video settings button before it restarts the poll.
     * UPDATE_STATUS_STOP stops the poll the same way stopUpdatePlaybackStatus does.
     */
    public static final int UPDATE_STATUS_STOP = 1;
    
    /** Player State (player status) Status */
    /**-- public, playback status (player status) status list, one-way --*/
    public static final int PLAYER_STATE_NONE = 0x00;
    /**
     * The PLAYER_STATE_* values serve two purposes: they are the values kept in mPlayerStatus, and
     * they are the message codes for playerStatusChangeHandler. PLAYER_PLAYLIST_* and
     * PLAYER_VOLUME_UPDATE share the same code space, so new codes must stay distinct. The handler
     * ignores codes it has no case for.
     */
    public static final int PLAYER_STATE_IDLE = 0x01;
    public static final int PLAYER_STATE_PLAYING = 0x02;
    public static final int PLAYER_STATE_PAUSED = 0x03;
    public static final int PLAYER_STATE_BUFFERING = 0x04;
    public static final int PLAYER_STATE_STOP = 0x05;
    public static final int PLAYER_STATE_PREPARING = 0x06;
    public static final int PLAYER_STATE_OPENING = 0x07;
    public static final int PLAYER_STATE_OPENED = 0x08;
    public static final int PLAYER_STATE_PREPARED = 0x09;
    public static final int PLAYER_STATE_PLAYER_STATUS_READY = 0x0A;
    public static final int PLAYER_STATE_UPDATE_SEEKBAR = 0x0B;
    
    /**
     * Makes playerStatusChangeHandler rebuild the shown item through setUIDisplayContent. It is
     * posted when the device's current track differs from the local index, or when sending the
     * play contents to the device fails.
     */
    public static final int PLAYER_PLAYLIST_UPDATE          = 0x0C;     //for update playlist items
    /**
     * Posted by the poll when the device is reported as not found, or when a status request fails
     * while the last known state is not PLAY. A progress-bar hide message follows it each time.
     */
    public static final int PLAYER_PLAYLIST_RESET           = 0x0D;     //When DMC display nothing.
    /**
     * arg1 carries the device's raw volume. The handler scales it to a percentage of mMaxVolume
     * before it sets the remote volume bar.
     */
    public static final int PLAYER_VOLUME_UPDATE			= 0x0E;
    /*==========================================================================================================*/
    private PhotoStationAPI    mPhotoStationAPI = null;
    /**
     * Set by setDeviceInfo and blanked by deactivateController. Background threads read the field
     * when their call runs, not when the command was issued. A command therefore targets whichever
     * device is current at that moment. stop() skips the device call when this is null or empty.
     */
    private String             mCurrentRenderID;
    private String mDeviceType;
    /**
     * Shown as the multizone device title by setDeviceInfo and preparePlayerUISwitching.
     */
    private String mDeviceNmae;
    /**
     * The single command thread kept by the controller. Every execution method interrupts it and
     * drops the reference before it starts its own thread, so at most one command thread is
     * tracked at a time.
     */
    private Thread mOperationThread;
    /**
     * Thread running updatePlaybackStatusRunnable. startUpdatePlaybackStatus replaces it with a
     * new thread on each call, and stopUpdatePlaybackStatus interrupts it and sets it to null.
     */
    private Thread mUpdatePlaybackStatusThread;

    /**
     * Last status taken from the device. It is null until the first accepted poll and after reset.
     * The poll writes it, executionGetPlaylist reads its track numbers, and the loop advances its
     * current time locally while a request is slow or failed.
     */
    private QCL_DmcPlayerStatus mDmcPlayerStatus = null;
    /**
     * The last PLAYER_STATE_* value, set by setPlaybackStatus and resetPlayerStatus. play() sends
     * the command only when this is PAUSED or STOP. getPlaybackStatus maps it for callers.
     */
    private int mPlayerStatus;
    /**
     * Sent to the video fragment inside MultiZoneParam. The remote volume shown comes from
     * PLAYER_VOLUME_UPDATE instead.
     */
    private int mVolumeValue = 0;
    /**
     * Device maximum volume, parsed from the device info. It is the divisor when the raw volume is
     * turned into a percentage. The value -1 disables remote volume control, and so does 0.
     */
    private int mMaxVolume   = 100;

    /**
     * True when no status request is in flight. The loop starts a new request only when this is
     * true; otherwise it advances the cached play time by one second. Request threads set it back
     * to true when they finish or are interrupted.
     */
    private boolean mGetPlaybackStatusFinish = true;
    /**
     * Exit condition of the polling loop. It is volatile so the loop thread sees a stop made on
     * the main thread without waiting for its next sleep.
     */
    private volatile boolean mStopUpdatePlaybackStatus = false;
    /**
     * While true, the loop sends no requests, forces the cached state to STOP and interrupts the
     * last request thread. A request that returns while this is set is discarded.
     */
    private boolean mPauseUpdatePlaybackStatus = false;
    private boolean mSetRepeatModeProcessing = false;
    /**
     * True while executionGetPlaylist is fetching a playlist from the device. During that time the
     * loop sends no status requests. reset() clears it.
     */
    private boolean mNowPlayingListReady = false;
    /**
     * Set on the first accepted status and cleared by reset.
     */
    private boolean mPlayerStatusReady = false;

    /**
     * Set on the main thread just before setContentDmc installs a list fetched from the device.
     * onCheckPlayerFragmentStatusEnd consumes it once, so that list is not sent straight back to
     * the device through executionSetPlayContents.
     */
    private volatile boolean getNewListFromDmcController = false;
    /**
     * True from the moment executionStop is called until dmcStop succeeds. While it is true,
     * handlerGetDmcActivateList ignores requests to fetch the device's playlist. A failed stop
     * leaves it true until a later stop succeeds.
     */
    private volatile boolean processingStop = false;

    /**
     * Created by init only when an activity is given. Message 1 shows the progress bar and any
     * other code hides it.
     */
    Handler mProgressHandler = null;
    /**
     * Shared by the poll and its request threads. It stamps when a request started, so the loop
     * can log how long a slow request has taken.
     */
    private Time mTime = new Time();
    private long startGetPlaybackStatusTime = 0;
    /**
     * One cancel controller passed to every station API call made by this class.
     */
    private QtsHttpCancelController cancelController= new QtsHttpCancelController();
    public DmcController(Activity activity) {
        mActivity = activity;
        mPhotoStationAPI = CommonResource.getPhotoStationAPI();
        // new Handler() with no Looper binds to the calling thread's looper, so the constructor
        // must run on a thread that has one, normally the main thread.
        init();
    }

    private void init() {
        if(mActivity != null) {
            // Runs on the looper of the thread that called init. Background jobs post 1 to show
            // the progress bar and 2 to hide it.
            mProgressHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    switch (msg.what) {
                    case 1:
                        mPlayerUI.showProgressBar(true);
                        break;
                    case 2:
                        mPlayerUI.showProgressBar(false);
                    default:
                        mPlayerUI.showProgressBar(false);
                        break;
                    }
                }
            };
        }
    }

    //==========================================================================================================
    /** @Usage Streaming Information : Render ID, Render Name. */
    //== Set streaming information: render id, render name, init information ====================================
    public void setDeviceInfo (OutputDeviceInfo deviceInfo) {
        // A null deviceInfo changes nothing and starts no polling.
        if(deviceInfo!=null){
            mCurrentRenderID = deviceInfo.getRenderDeviceID();
            mDeviceType = deviceInfo.getRenderDeviceType();
            mDeviceNmae = deviceInfo.getRenderDeviceName();

            if(mPlayerUI!=null){
                mPlayerUI.setMultizoneDeviceTitle(mDeviceNmae);
            }
            try{
                // A numeric string such as "100" gives 100. A null or non-numeric value lands in
                // the catch, and -1 then turns the volume bar off in the PLAYER_VOLUME_UPDATE
                // case.
                mMaxVolume = Integer.parseInt(deviceInfo.getMaxVolume());
            }catch (Exception e){
                mMaxVolume = -1;//Disable volume button and do not control remote device's volume
            }


            // Each call restarts polling for the newly set render ID. Any earlier poll thread is
            // interrupted first.
            startUpdatePlaybackStatus();
        }
    }

    //== Get defined information: render id, render type ========================================================
    //= public String getRenderID ===============================================================================
    public String getRenderID () {
        return mCurrentRenderID;
    }
    //= public String getDeviceType =============================================================================
    public String getDeviceType () {
        return mDeviceType;
    }
    //==========================================================================================================

    //== Set playlist part: playlist, and empty playlist ========================================================
    @Override
    public void setPlaylist(MediaPlayList playList) {
        // After the base class takes the list, checkPlayerFragmentStatus leads to
        // onCheckPlayerFragmentStatusEnd, per its @Usage note. That method may push the list to
        // the device.
        super.setPlaylist(playList);
        this.checkPlayerFragmentStatus();
        // Lists from a local folder are not shown as remote content. The UI gets an empty list,
        // and onCheckPlayerFragmentStatusEnd also does not send them to the device.
        if(mPlayListRef != null && mPlayListRef.getPlayListSourceType() != MediaPlayList.ListSource.LocalFolder) {
            mPlayerUI.updateListContent(mPlayListRef.getPlayList(), mPlayListRef.getCurrentIndex(), mPlayListRef.getAllItemCount());
        } else {
            mPlayerUI.updateListContent(null, 0, 0);
        }
    }

   @Override
    public void clearPlayList() {
        // Drops only the local list and play info. Nothing is sent to the device, and polling
        // keeps running.
        mPlayListRef = null;
        mPlayInfo = null;
    }
    //==========================================================================================================
    @Override
    public void deactivateController() {
        // Clears the title and stops polling before blanking the render ID. With a blank ID, a
        // later stop() skips its device call.
        if(mPlayerUI!=null) {
            mPlayerUI.setMultizoneDeviceTitle("");
        }
        stopDmcDeviceStatuListener();
        mCurrentRenderID = "";
        super.deactivateController();
    }
    /*==========================================================================================================*/
    /** @Usage check player fragment status and then call onCheckPlayerFragmentStatusEnd */
    //== checkPlayerFragmentStatus =============================================================================
    @Override
    protected void onCheckPlayerFragmentStatusEnd() {
        super.onCheckPlayerFragmentStatusEnd();
        // Nothing happens unless both the photo and video fragments exist, because the steps below
        // call both.
        if(mVideoFragment!=null && mPhotoFragment!=null) {
            setUIDisplayContent();
            preparePlayerUISwitching();
            if(mPlayListRef!=null) {
                // A list being set while no player is shown opens the mini player.
                if(mMediaPlayerFragment.currentDisplayMode() == MediaPlayerDefineValue.PlayerDisplayMode.NO_PLAYER) {
                    mPlayerUI.changePlayerDisplayMode(MediaPlayerDefineValue.PlayerDisplayMode.MINIPLAYER);
                }
                /* Set preparing Play Contents */
                if(mPlayListRef.getPlayListSourceType() != MediaPlayList.ListSource.LocalFolder) {
                    // A list that just came from the device is consumed here once, so it is not
                    // sent back. Any other remote list is pushed to the device.
                    if(getNewListFromDmcController) {
                    	getNewListFromDmcController = false;
                    } else {
                    	executionSetPlayContents();
                    }
                }

            }
        }
    }
    /*==========================================================================================================*/
    /** @Usage call specific controller's control function. */
    /*========================================================================================================*/
    @Override
    public void onPlayerDisplayModeChanged(MediaPlayerDefineValue.PlayerDisplayMode mCurrentMode) {
        // Closing the player stops playback on the device before the base class handles the mode
        // change.
        if(mCurrentMode == MediaPlayerDefineValue.PlayerDisplayMode.NO_PLAYER) {
            stop();
        }
        super.onPlayerDisplayModeChanged(mCurrentMode);
    }
    /*========================================================================================================*/
    @Override
    protected void preparePlayerUISwitching() {
        super.preparePlayerUISwitching();

        // The remote layout shows the device name and keeps the video control panel visible. Local
        // volume control is turned off, and the remote volume is set through PLAYER_VOLUME_UPDATE.
        mPlayerUI.setMultizoneDeviceTitle(mDeviceNmae);
        mVideoFragment.setMiniMode(false);
        mVideoFragment.keepControlPanelDisplay(true);
        mVideoFragment.enableVolumeControl(false);
        //mPhotoFragment
        mPhotoFragment.enalbeMultiZone(true, true);
        mPhotoFragment.setImageRotateBtnStatus(false);
    }

    private void setUIDisplayContent() {
        if(mPlayListRef != null) {
            // An empty list clears the video fragment's playlist data and leaves mPlayInfo as it
            // was.
            if(mPlayListRef.getAllItemCount() == 0) {
                mVideoFragment.clearPlaylistData();
            }else {
                // Refreshes mPlayInfo from the list's current index. The UI is updated only once
                // the player fragment is ready.
                mPlayInfo = mPlayListRef.getCurrentMediaInfo(mActivity, mSession, mServer);
                if(mPlayInfo != null && mPlayerFragmentReady) {
                    mPlayerUI.changeDisplayMediaType(mPlayInfo.getMediaType());
                    mPlayerUI.updateIndex(mPlayListRef.getCurrentIndex());//(when player fragment switch to miniPlayer fragment) update index
                    MultiZoneParam param;
                    String VideoQualityPath;
                    switch(mPlayInfo.getMediaType()) {
                    case PHOTO:
                        mPhotoFragment.setDisplayContent(mPlayInfo.getPlayItem(), mPlayListRef.getCurrentIndex());
                        mPhotoFragment.displayContentImage();
                        break;
                    case VIDEO:
                        Long duration = 0L;
                        try {
                            // The item duration is in seconds and is turned into milliseconds:
                            // "125" gives 125000. An unparsable value leaves 0.
                            duration = Long.parseLong(mPlayInfo.getPlayItem().getDuration()) * 1000;
                        } catch (NumberFormatException e) {
                        }
                        // Carries the duration in ms, the last play time kept in mPlayInfo, and
                        // mVolumeValue into the video fragment.
                        param = new MultiZoneParam(duration, mPlayInfo.getPlayTime(), mVolumeValue);
                        /*==================================================================================================*/ /* video setting msg */
                        VideoQualityPath = mPlayInfo.getPlayUrl();
                        // For items that need local forwarding, the URL is rewritten through the
                        // local transfer HTTP server, keyed by the server's unique ID.
                        if(mPlayInfo.isVideoNeedLocalServerForward()) {
                            VideoQualityPath = CommonResource.getUrlFromTransferHttpServer(mActivity, VideoQualityPath, mServer.getUniqueID());
                        }
                        /*==================================================================================================*/
                        mVideoFragment.playLocation(VideoQualityPath,
                                                    mPlayInfo.getPlayItem().getPictureTitle(),
                                                    mPlayInfo.getPlayItem().getQualityList(),
                                                    mPlayInfo.getVideoQuality(),
                                                    param);
                        break;
                    default:
                        //ignore display player UI now
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onSelectQualityItem(int quality, long playTime) {
    }

    //==========================================================================================================
    /** @Usage call specific controller's control function. */
    /*========================================================================================================*/

    /** @Usage playback status part. */
    /*========================================================================================================*/
    @Override
    public void play() {
        // Playing is requested only from PAUSED or STOP. While IDLE, for example during preparing,
        // or while already playing, the call does nothing.
        if(mPlayerStatus == PLAYER_STATE_PAUSED || mPlayerStatus == PLAYER_STATE_STOP) {
            operationCommand(2, null);
        }
    }
    
    @Override
    public void pause() {
        // Pause and stop are sent whatever the current state. Stop also needs a non-empty render
        // ID.
        operationCommand(3, null);
    }

    @Override
    public void stop() {
        operationCommand(4, null);
    }

    @Override
    public void next() {
        DebugLog.log("[Qphoto]---[DmcController] next");
        operationCommand(9, null);
    }

    @Override
    public void previous() {
        DebugLog.log("[Qphoto]---[DmcController] previous");
        operationCommand(10, null);
    }
    
    @Override
    public void jump(int order) {
        operationCommand(12, order);
    }

    //== Seek ===================================================================================================
    @Override
    public void seek(long currentPosition) {
        // Positions are in milliseconds and the device takes whole seconds: 90500 gives 90. Zero
        // or a negative value seeks to 0.
        long currentSeekTime = 0;
        if(currentPosition > 0) {
            currentSeekTime = currentPosition/1000;
        }
        // The position is boxed as a Long and sent as operation 6.
        operationCommand(6, currentSeekTime);
    }

    //== Intent Process, switch method controller ===============================================================
    @Override
    public void changeVolume(int intentVolumeValue) {
        // Volume skips operationCommand and starts its own thread directly.
        executionSetVolume(intentVolumeValue);
    }
    /*=========================================================================================================*/
    /** @Usage Release all and reset status, stop status observer */
    /*=========================================================================================================*/
    @Override
    public synchronized void reset() {
        // Synchronized so that two resets do not overlap. It clears the ready flags and the cached
        // device status, stops polling, and then returns the UI to idle.
        DebugLog.log("[Qphoto]---release()");
        mNowPlayingListReady = false;
        mPlayerStatusReady = false;
        
        mDmcPlayerStatus = null;
        
        stopUpdateStatus();
        resetPlayerStatus();
    }

    //== Reset playback status ==================================================================================
    private void resetPlayerStatus() {
        DebugLog.log("[Qphoto]---resetPlayerStatus()");
        // Assigned here as well because setPlaybackStatus records the state only when both
        // fragments exist. The play gate in play() must see IDLE even without fragments.
        mPlayerStatus = PLAYER_STATE_IDLE;
        setPlaybackStatus(PLAYER_STATE_IDLE);
        if(mVideoFragment!=null) {
            mVideoFragment.setSettingBtnStatus(true);
            mVideoFragment.stop();
            mVideoFragment.updateMultiZonePlayTime(0L);
        }
    }

    /**
     * Maps a numeric operation to its execution method. Codes with no case, and case 8, do
     * nothing. The result is 0 in every case, so callers learn nothing about success from it.
     */
    private int operationCommand(int operation, Object data) {
        DebugLog.log("[Qphoto]---operationCommand operation:" + operation);
        String playListTitle;
        String seekPosition;
        String intentVolumeValue;
        int currentOrder;

        switch (operation) {
        case 2: // play
            // Set on the calling thread before the play thread starts, so the poll stops sending
            // requests at once. The play thread then posts PAUSE_ON and later PAUSE_OFF.
            mPauseUpdatePlaybackStatus = true;
            executionPlay();
            break;

        case 3: // pause
            executionPause();
            break;

        case 4: // stop
        	// With no render ID, nothing is sent and processingStop is left as it was.
        	if(mCurrentRenderID != null && !mCurrentRenderID.isEmpty()) {
                executionStop(mCurrentRenderID);
        	}
            break;

        case 6: // seek
            if(data != null) {
                seekPosition = data.toString();
                // The Long from seek() becomes its decimal string. It is parsed back as an Integer
                // and widened for executionSeek: 90 gives "90" and then 90.
                if(seekPosition == null || seekPosition.equals("")) {
                    seekPosition = "0";
                }
                executionSeek(Integer.valueOf(seekPosition));
            }
            break;

        case 7: // clear playlist
            if(data != null) {
                // The title comes from data.toString(). A null data skips the request.
                playListTitle = data.toString();
                executionClearPlaylist(playListTitle);
            }
            break;

        case 8: // volume
            if(data != null) {
                intentVolumeValue = data.toString();
                if(intentVolumeValue != null && !intentVolumeValue.equals("")) {
                }
            }
            break;

        case 9: // next
            executionNext();
            break;

        case 10: // previous
            executionPrevious();
            break;

        case 12: // jump
            // Unboxing needs a non-null Integer. jump() always passes its int order.
            currentOrder = (Integer) data;
            executionJump(currentOrder);
            break;

        case 13: // set play contents
            // Pushes the local playlist and index to the device. This is the same job that
            // onCheckPlayerFragmentStatusEnd starts.
            executionSetPlayContents();
            break;

        default:
            break;
        }
        return 0;
    }

    /** @Usage Execution - Clear Playlist */
    //== executionClearPlaylist (1. Start Thread) ===============================================================
    private int executionClearPlaylist(final String playListTitle){
        /*==================================================================================================*/
        DebugLog.log("[Qphoto]---[DmcController] executionClearPlaylist"); //=====================================================
        /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            // Only one command thread is tracked. The old one is interrupted and forgotten before
            // the new one replaces it.
            mOperationThread.interrupt();
            mOperationThread = null;
        }

        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                int isSuccess = 0;
                if(mPhotoStationAPI != null) {
                    DebugLog.log("[Qphoto]---[DmcController] executionClearPlaylist mPlayListTitle:" + playListTitle);
                    if(playListTitle != null && playListTitle.length() > 0) {
                        // An empty or null title sends no request. isSuccess then stays 0, and the
                        // finish line is still logged.
                        isSuccess = mPhotoStationAPI.dmcRemovePlayList(playListTitle,cancelController);
                    } else { // no play list in this device.
                        DebugLog.log("[Qphoto]---[DmcController] no play list in this device.");
                    }
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionClearPlaylist finish");
                }
            }
        });
        mOperationThread.start();
        return 0;
    }
    /*---------------------------------------------------------------------------------------------------------*/
    /** @Usage Execution - Get Playlist from the DMC device */
    private int executionGetPlaylist(final String playListTitle, final String targetRenderID){    	
        DebugLog.log("[Qphoto]---[DmcController] executionGetPlaylist");

        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // The flag is set before the thread starts so the poll loop stops sending status requests
        // at once. It is cleared when the fetch ends, whatever its result; reset() also
        // clears it.
        mNowPlayingListReady = true;
        // The progress bar shown here is hidden by the next finished status request, which posts
        // message 2.
        mProgressHandler.sendEmptyMessage(1);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                int isSuccess = 0;
                ArrayList<QCL_MediaEntry> tempList = new ArrayList<QCL_MediaEntry>();
                int getPlayListCount = 0;
                // Passed by value to getDmcPlayList. The track numbers read from the cached status
                // below fill them when that status exists.
                int DmcPlayListCount = 0;
                int currentIndex = 0;
                
                if(mDmcPlayerStatus != null && !mDmcPlayerStatus.getCurrTrack().equals("")){
                    // Track numbers come as strings from the last accepted status. An empty string
                    // leaves 0. Non-numeric text would throw inside this thread.
                    currentIndex = Integer.parseInt(mDmcPlayerStatus.getCurrTrack());
                }
                if(mDmcPlayerStatus != null && !mDmcPlayerStatus.getTotalTracks().equals("")){
                    DmcPlayListCount = Integer.parseInt(mDmcPlayerStatus.getTotalTracks());
                }
                
                // Clears the pause flag. It restarts the poll thread only if that thread has died,
                // and the loop still sends no requests while mNowPlayingListReady is true.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON);
                if(mPhotoStationAPI != null) {
                    DebugLog.log("[Qphoto]---updatePlaybackStatusRunnable mCurrentRenderID:"+mCurrentRenderID);
                    DebugLog.log("[Qphoto]---[DmcController] executionClearPlaylist mPlayListTitle:" + playListTitle);
                    if(playListTitle != null && !playListTitle.equals("") && playListTitle.length() > 0) {
                        // The device's list for this title is filled into tempList. A non-zero
                        // result skips installing it.
                        isSuccess = mPhotoStationAPI.getDmcPlayList(tempList,playListTitle,getPlayListCount,DmcPlayListCount,cancelController);                       
                    } else { // no play list in this device.
                        DebugLog.log("[Qphoto]---[DmcController] no play list in this device.");
                    }
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionClearPlaylist finish");
                    
                	//The onlineOrder start at 1 but Item start at 0.
                	if(currentIndex > 0)
                		currentIndex = currentIndex-1;
                	else
                		currentIndex = 0;
                	
                    // Only a non-empty result is installed. An empty list leaves the local list
                    // unchanged.
                    if (tempList!=null && tempList.size() > 0){
                        
                        mNowPlayingListReady = false; //protect other process to change set play content list.
                        final ArrayList<QCL_MediaEntry> getDMCPlayList = tempList;
                        // The device's track is one-based: track 3 becomes index 2, and 0 or 1
                        // become index 0.
                        final int realIndex = currentIndex;
                        // Posted to the main looper because setContentDmc changes the UI. The flag
                        // is set first, so the setPlaylist that follows does not send this list
                        // back to the device.
                        new Handler(Looper.getMainLooper()).post(new Runnable(){
                            @Override
                            public void run(){
                                getNewListFromDmcController = true;
                                // The list is dropped if the render ID changed while it was being
                                // fetched. The ID captured when the fetch was requested must still
                                // equal the current one.
                                if(targetRenderID.equals(mCurrentRenderID)){
                                    MediaPlayerManager.getInstance().setContentDmc(getDMCPlayList, realIndex, playListTitle);
                                }
                            }});
                        
                    }
                }
                mNowPlayingListReady = false;
                // PAUSE_OFF marks the status request as finished and restarts the poll. This also
                // resets the mGetPlaybackStatusFinish flag, which the poll left false when it
                // handed off the new playlist title.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }



    /** @Usage  Step: set playback volume. */
    //== executionSetVolume (1. Start Thread) ===================================================================
    private int executionSetVolume(final int volume){
/*------------------------------------------------------------------------------------------------------*/
    DebugLog.log("[Qphoto]---[DmcController] executionSetVolume"); //=====================================================
/*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // Shows the progress bar and posts PREPARING, which playerStatusChangeHandler shows as
        // idle until the poll reports a real state.
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int isSuccess = 0;
/*------------------------------------------------------------------------------------------------------*/
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON);
                if(mPhotoStationAPI != null) {
                    DebugLog.log("[Qphoto]---[DmcController] executionSetVolume volume:" + volume);
                    // The raw volume value from the UI is passed unchanged. The device's resulting
                    // volume comes back through the next poll as PLAYER_VOLUME_UPDATE.
                    isSuccess = mPhotoStationAPI.dmcVolume(mCurrentRenderID, volume, cancelController);
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionSetVolume finish");
                }
                // PAUSE_OFF follows whether or not the call succeeded, so the poll always restarts
                // afterwards.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }
    //==========================================================================================================
    private int executionJump(final int order){
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---[DmcController] executionJump"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int isSuccess = 0;
        /*------------------------------------------------------------------------------------------------------*/
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON);
                if(mPhotoStationAPI != null) {
                    DebugLog.log("[Qphoto]---[DmcController] executionJump order:" + order);
                    // The order is passed as given. The poll later compares the device's one-based
                    // track with the local index and refreshes the display if they differ.
                    isSuccess = mPhotoStationAPI.dmcJump(mCurrentRenderID, order, cancelController);
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionPrevious finish");
                }
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }


    /** @Usage Setting Playlist Contents */
    //== executionSetPlayContents (1. Call SetConent) ===========================================================
    private int executionSetPlayContents(){
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---[DmcController] executionSetPlayContents"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // Unlike the other commands, this job does not post CHECK or PAUSE_OFF. It restarts
        // polling through UPDATE_STATUS_START when it ends.
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int isSuccess = 0;
                // Filled by dmcSetPlayContent. Its playlist title is the name the device gives the
                // new list, and is only logged here.
                QCL_DmcPlayerStatus playbackStatus = new QCL_DmcPlayerStatus();
        /*------------------------------------------------------------------------------------------------------*/
                if(mPhotoStationAPI != null) {
                    // Reads mPlayListRef on the worker thread, so the list must not be null when
                    // this runs. The onCheckPlayerFragmentStatusEnd path checks this before
                    // calling.
                    isSuccess = mPhotoStationAPI.dmcSetPlayContent(playbackStatus,mCurrentRenderID,mPlayListRef.getPlayList(),mPlayListRef.getCurrentIndex(),cancelController);
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionPlayItems finish");
                    // On success, the new playlist title is read from the status and logged when
                    // it is not empty.
                    if(!playbackStatus.getPlaylistTitle().equals("")){
                        String tempTitle = playbackStatus.getPlaylistTitle();
                        DebugLog.log("[Qphoto]---[DmcController] executionPlayItems ,New Listname:" + tempTitle);
                    }
                } else {
                    DebugLog.log("executionSetPlayContents Error!!");
                    // On failure the UI is rebuilt from the local list, so it does not stay in the
                    // preparing state.
                    playerStatusChangeHandler.sendEmptyMessage(DmcController.PLAYER_PLAYLIST_UPDATE);
                }
                // Restarts polling through startUpdateStatus, which also disables the video
                // settings button.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_STATUS_START);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /** @Usage Remove Playlist Contents, not used. */
    //== executionRemovePlayContents (abandon) ==================================================================
    private int executionRemovePlayContents(){
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---[DmcController] executionPlayItems"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int isSuccess = 0;
        /*------------------------------------------------------------------------------------------------------*/
                if(mPhotoStationAPI != null) {
                    String playListTitle = "";
                    isSuccess = mPhotoStationAPI.dmcRemovePlayList(playListTitle, cancelController);
                }
                mProgressHandler.sendEmptyMessage(2);
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionPlayItems finish");
                }
            }
        });
        mOperationThread.start();
        return 0;
    }

    //== executionSeek (1. Call Player Status Handler) ==========================================================
    /** @Usage Execution - Seek */
    private int executionSeek(final long seekTime) {
        DebugLog.log("[Qphoto]---[DmcController] executionPlaySeek"); //======================================================
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // The seek time here is in whole seconds, already converted by seek().
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int isSuccess = 0;
    /*------------------------------------------------------------------------------------------------------*/
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON);
                if(mPhotoStationAPI != null) {
                    // The position is sent to the device as seconds. The seek bar is then updated
                    // from the next poll's current time.
                    isSuccess = mPhotoStationAPI.dmcSeek(mCurrentRenderID, seekTime , cancelController);
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] dmcSeek currentSeekTime:" + mPlayInfo.getPlayTime());
                }
                // The poll resumes whatever the result of the seek.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /** @Usage Step: playback play previous item. */
    //== executionPrevious (1. Start Thread) ====================================================================
    private int executionPrevious(){
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---[DmcController] executionPrevious"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        // Previous and next show the progress bar and the idle state. The next finished poll hides
        // the bar and sets the real state.
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                int isSuccess = 0;
    /*------------------------------------------------------------------------------------------------------*/
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON);
                if(mPhotoStationAPI != null) {
                    isSuccess = mPhotoStationAPI.dmcPrevious(mCurrentRenderID, cancelController);
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionPrevious finish");
                }
                // PAUSE_OFF both resumes the poll and marks the status request as finished.
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }
    
    /** @Usage Step: playback play next item. */
    //== executionNext (1. Start Thread) ========================================================================
    private int executionNext(){
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---[DmcController] executionNext"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mProgressHandler.sendEmptyMessage(1);
        playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PREPARING);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                int isSuccess = 0;
    /*------------------------------------------------------------------------------------------------------*/
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON);
                if(mPhotoStationAPI != null) {
                    DebugLog.log("[Qphoto]---[DmcController] executionNext call dmcNext"); //========================
                    // The device chooses the next track. The poll detects the track change and
                    // updates the local index and the display.
                    isSuccess = mPhotoStationAPI.dmcNext(mCurrentRenderID,cancelController);
                }
                if(isSuccess == 0) {
                    DebugLog.log("[Qphoto]---[DmcController] executionNext finish");
                }
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }
    
    /** @Usage Step: playback stop. */
    //== executionStop (1. Start Thread) ========================================================================
    private int executionStop(final String renderDeviceID) {
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---[DmcController] executionStop"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        processingStop = true;
        
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                int isSuccess = 0;
                if(mPhotoStationAPI!=null) {
    	            // Uses the render ID captured when stop was called, not mCurrentRenderID at
    	            // run time.
    	            isSuccess = mPhotoStationAPI.dmcStop(renderDeviceID,cancelController);
                }
                if(isSuccess == 0) {
                    // Only on success is STOP shown, which the handler displays as paused, and the
                    // stop flag cleared. A failure leaves both unchanged.
                    playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_STOP);
                    processingStop = false;
                }
            }
        });
        mOperationThread.start();
        return 0;
    }

    /** @Usage Step: pause playback. */
    //== executionPause (1. Start Thread) =======================================================================
    private int executionPause() {
        // Pause does not post PREPARING. Only the progress bar is shown while the call runs.
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mProgressHandler.sendEmptyMessage(1);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                int isSuccess = 0;
                /* 2. stop playback status listener, sending UPDATE_PLAYBACKSTATUS_PAUSE_ON signal */
                updatePlaybackStatusHandler.sendEmptyMessage(DmcController.UPDATE_PLAYBACKSTATUS_PAUSE_ON);
                if(mPhotoStationAPI != null) { //3. executionPause
                    // The poll was stopped just before this call, so no status request runs at the
                    // same time as the pause.
                    isSuccess = mPhotoStationAPI.dmcPause(mCurrentRenderID, cancelController);
                }
                if(isSuccess == 0) {                    
                    /* Run handler in the UI thread. set UI: state playback */
                    playerStatusChangeHandler.sendEmptyMessage(DmcController.PLAYER_STATE_PAUSED);
                    // Only a successful pause hides the progress bar here. After a failure, the
                    // next finished status request hides it.
                    mProgressHandler.sendEmptyMessage(2); // Success
                }
                /* 4. enable playback status listener, sending UPDATE_PLAYBACKSTATUS_PAUSE_OFF signal */
                updatePlaybackStatusHandler.sendEmptyMessage(DmcController.UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }
    
    //== executionPlay (1. Start Thread) ========================================================================
    private int executionPlay(){
    /*------------------------------------------------------------------------------------------------------*/
        DebugLog.log("[Qphoto]---executionPlay"); //=====================================================
    /*------------------------------------------------------------------------------------------------------*/
        if(mOperationThread != null) {
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mProgressHandler.sendEmptyMessage(1);
        /* Use Thread to process socket connection (Network Operation) */
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                /* Set Thread Message */
                int statusSuccess = 0;
                /* 1. Get player status */
                if(mDmcPlayerStatus != null) {
                    // Logs only the cached device status. That status does not decide whether play
                    // is sent.
                    DebugLog.log("[Qphoto]---execution_play: currentPosition: " +
                             mDmcPlayerStatus.getCurrTime() +
                             ", player status: " + mDmcPlayerStatus.getPlayerState());
                }
    /*------------------------------------------------------------------------------------------------------*/
                /* 2. stop playback status listener, sending UPDATE_PLAYBACKSTATUS_PAUSE_ON signal */
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_ON);
                if(mPhotoStationAPI != null) { //3. executionPlay
                    DebugLog.log("[Qphoto]---[DmcController] dmcPlay");
                    // A non-zero result posts STOP, which the UI shows as paused.
                    statusSuccess = mPhotoStationAPI.dmcPlay(mCurrentRenderID , cancelController);
                    DebugLog.log("[Qphoto]---[DmcController] dmcPlay statusSuccess:" + statusSuccess);
                } else {
                    DebugLog.log("[Qphoto]---executionPlay mPhotoStationAPI is null");
                }
                /* Parsing modeReturn Status.*/
                if (statusSuccess == 0) {                    
                    /* Run handler in the UI thread. set UI: state playback */
                    playerStatusChangeHandler.sendEmptyMessage(DmcController.PLAYER_STATE_PLAYING);
                } else {
                    playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_STOP);
                }
                /* 4. enable playback status listener, sending UPDATE_PLAYBACKSTATUS_PAUSE_OFF signal */
                updatePlaybackStatusHandler.sendEmptyMessage(UPDATE_PLAYBACKSTATUS_PAUSE_OFF);
            }
        });
        mOperationThread.start();
        return 0;
    }
    /*========================================================================================================*/
    private void startUpdatePlaybackStatus() {
        // Cleared before the new thread starts, so its loop does not exit on its first check.
        mStopUpdatePlaybackStatus = false;

        /* thread re-init */
        if(mUpdatePlaybackStatusThread != null) {
            // Interrupting the old poll thread breaks its sleep and ends its loop. That thread
            // then also interrupts its in-flight request thread.
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }

        // The reference was just set to null, so a new poll thread is started on every call.
        if(mUpdatePlaybackStatusThread == null) {
            mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
            mUpdatePlaybackStatusThread.start();
        }
    }

    private void startUpdatePlaybackStatus(boolean forseStartNewThread) {
        // The forced interrupt is done here. The no-arg overload interrupts any existing thread as
        // well.
        if(forseStartNewThread && mUpdatePlaybackStatusThread != null) {
            mUpdatePlaybackStatusThread.interrupt();
        }
        startUpdatePlaybackStatus();
    }

    /** @Usage stop update status thread */
    private void stopUpdatePlaybackStatus() {
        // The flag is set before the interrupt, so a loop that is between its checks and its sleep
        // also exits.
        mStopUpdatePlaybackStatus = true;
        /* Release thread */
        if(mUpdatePlaybackStatusThread != null) {
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread = null;
        }
    }
    
    /** @Usage Stop Update Status */
    private void stopUpdateStatus() {
        /* stop update playback status thread */
        stopUpdatePlaybackStatus();
    }
    
    /** @Usage Start Update Status */
    private void startUpdateStatus() {
        // The video settings button is disabled before polling restarts.
        if(mVideoFragment != null) {
            mVideoFragment.setSettingBtnStatus(false);
        }
        /* start update playback status thread */
        startUpdatePlaybackStatus();
    }

    /*========================================================================================================*/

    //thread handler, trigger message to execution UpdatePlaybackStatus
    private Handler updatePlaybackStatusHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Messages are acted on only on the main looper. This handler binds to the looper of
            // the thread that built the controller, so the instance must be built on the main
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                DebugLog.log("[Qphoto]---updatePlaybackStatusHandler() msg.what:"+msg.what);
                switch (msg.what) {
                case UPDATE_STATUS_START:
                    DebugLog.log("DmcController -UPDATE_STATUS_START");
                    startUpdateStatus();
                    break;

                case UPDATE_STATUS_STOP:
                    DebugLog.log("DmcController -UPDATE_STATUS_STOP");
                    stopUpdateStatus();
                    break;

                case UPDATE_PLAYBACKSTATUS_PAUSE_ON:
                    DebugLog.log("DmcController -UPDATE_PLAYBACKSTATUS_PAUSE_ON");
                    // Sets the pause flag, marks a request as in flight and ends the poll thread.
                    // No request can start until PAUSE_OFF sets the finish flag again.
                    mPauseUpdatePlaybackStatus = true;
                    mGetPlaybackStatusFinish = false;
                    stopUpdatePlaybackStatus();
                    break;

                case UPDATE_PLAYBACKSTATUS_PAUSE_OFF:
                    DebugLog.log("DmcController -UPDATE_PLAYBACKSTATUS_PAUSE_OFF");
                    // Resets both flags and starts a new poll thread. startUpdatePlaybackStatus
                    // also clears the stop flag.
                    mPauseUpdatePlaybackStatus = false;
                    mGetPlaybackStatusFinish = true;                    
                    startUpdatePlaybackStatus();
                    break;
                case UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON:
                    DebugLog.log("DmcController -UPDATE_PLAYBACKSTATUS_CHECK_GET_PLAYBACK_STATUS_ON");
                	// Restarts only a poll thread that exists but has finished. After PAUSE_ON or
                	// a stop, the reference is null, so this does nothing, and the later PAUSE_OFF
                	// restarts polling.
                	mPauseUpdatePlaybackStatus = false;
                    if(mUpdatePlaybackStatusThread!=null && !mUpdatePlaybackStatusThread.isAlive())
                    	startUpdatePlaybackStatus();
                    break;
                }
            }
        }
    };
    /*========================================================================================================*/

    //== Check playback status thread ===========================================================================
    //player status handler, set playback, update seek time, playlist display and volume
    private Handler playerStatusChangeHandler = new Handler(Looper.getMainLooper()) {
      
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
            // NONE and IDLE both show the idle play/pause state.
            case PLAYER_STATE_NONE:
            case PLAYER_STATE_IDLE:
                setPlaybackStatus(PLAYER_STATE_IDLE);// Set UI: state idle playback status, (update: play.pause)
                break;
            
            case PLAYER_STATE_PLAYING:
                setPlaybackStatus(PLAYER_STATE_PLAYING); //Set UI : state playing
                break;
            
            case PLAYER_STATE_PAUSED:
                setPlaybackStatus(PLAYER_STATE_PAUSED);
                break;
            
            // STOP has no UI state of its own and is shown as paused. That also makes a later
            // play() send its command.
            case PLAYER_STATE_STOP:
                setPlaybackStatus(PLAYER_STATE_PAUSED);
                break;

            // Preparing is shown as idle. In this state play() sends no command until the poll
            // reports a real state.
            case PLAYER_STATE_PREPARING:
                setPlaybackStatus(PLAYER_STATE_IDLE);
                break;
            
            case PLAYER_STATE_UPDATE_SEEKBAR:
                // arg1 holds whole seconds from the device's current time.
                updateSeekTime(msg.arg1);
                break;

            case PLAYER_PLAYLIST_UPDATE:
                setUIDisplayContent();
                break;
            
            case PLAYER_VOLUME_UPDATE:
        		// Needs a ready player fragment. A raw volume of -1, or a maximum of -1 or 0,
        		// disables the bar. Otherwise raw*100/max is shown: raw 30 with max 60 gives 50,
        		// and raw 1 with max 3 gives 33 because integer division truncates.
        		if(mPlayerFragmentReady) {
        				if(msg.arg1 != -1 && mMaxVolume != -1){
        					
        					if(mMaxVolume > 0){
        						mPlayerUI.enableVolumeControl(true);
        						mPlayerUI.setRemoteVolumeProgress(msg.arg1 * 100 / mMaxVolume);
        					}else
        						mPlayerUI.enableVolumeControl(false);
        				}else
        					mPlayerUI.enableVolumeControl(false);
        		}
        		break;
        	default:
        		break;
        	}
        }
    };
    //==========================================================================================================

    // This runnable will update update playback status thread information and trigger change event
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // The latest request thread started by this loop. It is interrupted when polling is
            // paused and when the loop ends.
            Thread updatePlaybackStatusThread = null;
            // Starting as finished lets the first pass send a request right away.
            mGetPlaybackStatusFinish = true;
            boolean mLocalThreadInteruptedFlag = false;
            
            DebugLog.log("[Qphoto]---updatePlaybackStatusRunnable=====mStopUpdatePlaybackStatus:" + mStopUpdatePlaybackStatus);
            while(!mStopUpdatePlaybackStatus && !mLocalThreadInteruptedFlag) {
                    if (mPhotoStationAPI != null) {
                        if (!mPauseUpdatePlaybackStatus) {
                            if(!mNowPlayingListReady){
                                // At most one status request is in flight. A second one starts
                                // only after the first sets the flag back.
                                if(mGetPlaybackStatusFinish) {
                                    // Cleared before the request thread starts. The thread sets it
                                    // back at its end, even after an exception, except on the
                                    // playlist hand-off return below.
                                    mGetPlaybackStatusFinish =false;
                                    //--==== Photo ==============================================================
                                    updatePlaybackStatusThread = new Thread(new Runnable(){
                                        @Override
                                        public void run() {
                                            try {
                                                mTime.setToNow();
                                                // Start time of this request, used only for the
                                                // elapsed-time log of the slow-request path.
                                                startGetPlaybackStatusTime = mTime.toMillis(false);
                                                QCL_DmcPlayerStatus playbackStatus = new QCL_DmcPlayerStatus();
                                                DebugLog.log("[Qphoto]---[DmcController] updatePlaybackStatusRunnable mCurrentRenderID:"+mCurrentRenderID);
                                                // Blocks until the device answers, filling
                                                // playbackStatus. A result of 0 means the request
                                                // completed.
                                                int result = mPhotoStationAPI.getDmcPlaybackStatus(playbackStatus,mCurrentRenderID, cancelController);
                                                // Thread.interrupted() also clears the flag. An
                                                // interrupted request discards its result and marks
                                                // itself finished, returning before the progress bar
                                                // would be hidden.
                                                if(Thread.interrupted()) {
                                                    mGetPlaybackStatusFinish = true;
                                                    return;
                                                }
                                                DebugLog.log("[Qphoto]---[DmcController] updatePlaybackStatusRunnable result:"+result);
                                                if (result == 0) {
                                                    DebugLog.log("[Qphoto]---updatePlaybackStatusRunnable result complete");
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus status:"+playbackStatus.getPlayerState());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus currTime:"+playbackStatus.getCurrTime());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus totalTime:"+playbackStatus.getTotalTime());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus currTrack:"+playbackStatus.getCurrTrack());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus totalTrack:"+playbackStatus.getTotalTracks());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus getDeviceName:"+playbackStatus.getDeviceName());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus status:"+playbackStatus.getPlayerState());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus playList Title:"+playbackStatus.getPlaylistTitle());
                                                    DebugLog.log("[Qphoto]---[DmcController] playbackStatus volume:"+playbackStatus.getVolume());
                                                    // A status that arrives after a pause has begun is
                                                    // discarded, so it cannot undo the STOP the loop
                                                    // forced.
                                                    if (playbackStatus.getStatus().equalsIgnoreCase(DmcController.STATUS_SUCCESS) && !mPauseUpdatePlaybackStatus){
                                                        mDmcPlayerStatus = playbackStatus;
                                                        if(!mPlayerStatusReady) {
                                                            mPlayerStatusReady = true;
                                                        }
                                                        // Only statuses with app type "PhotoStation" drive
                                                        // the UI. Other statuses are stored in
                                                        // mDmcPlayerStatus but post nothing.
                                                        if(mDmcPlayerStatus!= null && mDmcPlayerStatus.getAppType().equalsIgnoreCase("PhotoStation")){
                                                            // The device's playlist is checked against the local
                                                            // one only while the device is playing or paused.
                                                            if(mDmcPlayerStatus.getPlayerState().equalsIgnoreCase("PLAY") 
                                                                      || mDmcPlayerStatus.getPlayerState().equalsIgnoreCase("PAUSE")){
                                                                String tempPlayListTittle = mDmcPlayerStatus.getPlaylistTitle();
                                                                DebugLog.log("[Qphoto]---updatePlaybackStatusRunnable mPlayListTitle:" + tempPlayListTittle);
                                                                Message msg = Message.obtain();
    
                                                                /*------------------------------------------------------------------------------------------------------*/
                                                                if(mPlayListRef!=null){
                                                                    // An empty device title, or one equal to the local
                                                                    // list name, keeps the local list. A different title
                                                                    // with a positive track count asks the main thread
                                                                    // to fetch it.
                                                                    if(tempPlayListTittle.isEmpty() || mPlayListRef.getListName().equals(tempPlayListTittle)){
                                                                        DebugLog.log("[Qphoto]---[DmcController]updatePlaybackStatusRunnable Same PlayList");
                                                                    }else{
                                                                        DebugLog.log("[Qphoto]---[DmcController] getNewPlayListFrom mPlayListTitle:" + tempPlayListTittle);
                                                                        // A non-numeric track count throws and is caught
                                                                        // below, which still marks the request as finished.
                                                                        int totolTrack = Integer.parseInt(mDmcPlayerStatus.getTotalTracks());
                                                                        if(totolTrack > 0) {
                                                                            msg.obj = tempPlayListTittle;
                                                                            handlerGetDmcActivateList.sendMessage(msg);
                                                                            // Returning here skips resetting
                                                                            // mGetPlaybackStatusFinish. The loop sends no new
                                                                            // request until executionGetPlaylist posts
                                                                            // PAUSE_OFF, or, when a stop is in progress, until
                                                                            // some other PAUSE_OFF.
                                                                            return;
                                                                        }
                                                                    }
                                                                } else{
                                                                    // With no local list, any non-empty device title
                                                                    // starts a fetch, whatever the track count.
                                                                    if(!tempPlayListTittle.isEmpty()){
                                                                        msg.obj = tempPlayListTittle;
                                                                        handlerGetDmcActivateList.sendMessage(msg);
                                                                        return;
                                                                    }
                                                                }                                                                
                                                                /*------------------------------------------------------------------------------------------------------*/
                                                                checkCurrentPlayingFile(mDmcPlayerStatus);                                                                
                                                                /* Main Player Status Handler */
                                                            }
                                                            if(mDmcPlayerStatus.getPlayerState().equalsIgnoreCase("PLAY")){
                                                                // The device's current time is parsed to seconds by
                                                                // MultiZoneUtil and sent as the seek position.
                                                                int lastPlayedTime = MultiZoneUtil.parseTimeToSec(mDmcPlayerStatus.getCurrTime());
                                                                DebugLog.log("[Qphoto]---updatePlaybackStatusRunnable lastPlayedTime:" + lastPlayedTime);
                                                                Message msg = Message.obtain();
                                                                msg.what = DmcController.PLAYER_STATE_UPDATE_SEEKBAR;
                                                                msg.arg1 = lastPlayedTime;
                                                                playerStatusChangeHandler.sendMessage(msg);
                                                                // The handler runs in posting order, so the seek bar
                                                                // moves before the playing state is set.
                                                                playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PLAYING);
                                                                mProgressHandler.sendEmptyMessage(2);
                                                            } else if(mDmcPlayerStatus.getPlayerState().equalsIgnoreCase("STOP")){
                                                                playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_STOP);
                                                                mProgressHandler.sendEmptyMessage(2);
                                                            } else{
                                                                DebugLog.log("[Qphoto]---updatePlaybackStatusRunnable mDmcPlayerStatus null");
                                                                if(mPlayListRef != null && mPlayListRef.getAllItemCount() > 0){
                                                                    playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_PAUSED);
                                                                }else{
                                                                    playerStatusChangeHandler.sendEmptyMessage(PLAYER_STATE_NONE);
                                                                }
                                                            }
                                                            
                                                            if(mDmcPlayerStatus != null && !mDmcPlayerStatus.getVolume().equals("")){ //Change Volume Bar
                                                                DebugLog.log("[Qphoto]---[DmcController] PlaybackStatus: current time: " +
                                                                         mDmcPlayerStatus.getCurrTime() +
                                                                         ", player status: " + mDmcPlayerStatus.getPlayerState());
                                                                Message msg = Message.obtain();
                                                                msg.what = DmcController.PLAYER_VOLUME_UPDATE;
                                                                // The volume string is parsed as an int. A
                                                                // non-numeric value throws and is caught below,
                                                                // skipping the message.
                                                                msg.arg1 = Integer.parseInt(mDmcPlayerStatus.getVolume()); // volume
                                                                playerStatusChangeHandler.sendMessage(msg);
                                                            }
                                                        } else{
                                                            if (playbackStatus.getStatus().equalsIgnoreCase(DmcController.STATUS_RENDER_NOT_FOUND)){
                                                                DebugLog.log("[Qphoto]---PlaybackStatus: STATUS_RENDER_NOT_FOUND");
                                                                playerStatusChangeHandler.sendEmptyMessage(DmcController.PLAYER_PLAYLIST_RESET);
                                                                mProgressHandler.sendEmptyMessage(2);
                                                            }
                                                        }
                                                    }
                                                } else {    //request failed: advance the local play time while playing
                                                    DebugLog.log("[Qphoto]---PlaybackStatus: error");
                                                    // A failed request while the last state was PLAY
                                                    // advances the cached time by one second, capped at
                                                    // the total. With 59 of 60 seconds it gives 60, and
                                                    // at 60 it stays at 60.
                                                    if(mDmcPlayerStatus!=null && mDmcPlayerStatus.getPlayerState().equalsIgnoreCase("PLAY")){
                                                        int currentLastPlayedTime = MultiZoneUtil.parseTimeToSec(mDmcPlayerStatus.getCurrTime());
                                                        currentLastPlayedTime = currentLastPlayedTime + 1; //advance to one sec
                                                        int totalTime = MultiZoneUtil.parseTimeToSec(mDmcPlayerStatus.getTotalTime());
                                                        if(currentLastPlayedTime>totalTime)
                                                            currentLastPlayedTime = totalTime;
                                                        Message msg = Message.obtain();
                                                        msg.what = DmcController.PLAYER_STATE_UPDATE_SEEKBAR;
                                                        msg.arg1 = currentLastPlayedTime;
                                                        playerStatusChangeHandler.sendMessage(msg);
                                                        mDmcPlayerStatus.setCurrTime(MultiZoneUtil.parseSecToTime(currentLastPlayedTime));
                                                    }else{
                                                        DebugLog.log("[Qphoto]---PlaybackStatus: error call update list");
                                                        // A failure while not playing resets the playlist
                                                        // view and hides the progress bar.
                                                        playerStatusChangeHandler.sendEmptyMessage(DmcController.PLAYER_PLAYLIST_RESET);
                                                        mProgressHandler.sendEmptyMessage(2);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Any exception in the request, including number
                                                // parsing, is logged. The finish flag and progress
                                                // hide below still run.
                                                DebugLog.log(e);
                                            }
                                            mGetPlaybackStatusFinish = true;
                                            mProgressHandler.sendEmptyMessage(2);
                                        }
                                    });
                                    updatePlaybackStatusThread.start();
                                    //--==============================================================
                                } else {
                                    // A request is still running, so progress is estimated: while
                                    // the last state was PLAY, the cached time moves one second
                                    // per loop pass, capped at the total time.
                                    mTime.setToNow();
                                    long currentTime = mTime.toMillis(false);
                                    DebugLog.log("[Qphoto]---[DmcController] get player status not finish, time pass(ms)" + (currentTime - startGetPlaybackStatusTime));
                                    if(mDmcPlayerStatus!=null && mDmcPlayerStatus.getPlayerState().equalsIgnoreCase("PLAY")){
                                        int currentLastPlayedTime = MultiZoneUtil.parseTimeToSec(mDmcPlayerStatus.getCurrTime());
                                        currentLastPlayedTime = currentLastPlayedTime + 1; //advance to one sec
                                        DebugLog.log("[Qphoto]---[DmcController] get player status not finish currentLastPlayedTime = "+currentLastPlayedTime+" mDmcPlayerStatus.getCurrTime() "+mDmcPlayerStatus.getCurrTime());
                                        int totalTime = MultiZoneUtil.parseTimeToSec(mDmcPlayerStatus.getTotalTime());
                                        if(currentLastPlayedTime>totalTime)
                                            currentLastPlayedTime = totalTime;
                                        DebugLog.log("[Qphoto]---[DmcController] get player status not finish setCurrTime parseSecToTime = "+MultiZoneUtil.parseSecToTime(currentLastPlayedTime));
                                        mDmcPlayerStatus.setCurrTime(MultiZoneUtil.parseSecToTime(currentLastPlayedTime));

                                        Message msg = Message.obtain();
                                        msg.what = DmcController.PLAYER_STATE_UPDATE_SEEKBAR;
                                        msg.arg1 = currentLastPlayedTime;
                                        playerStatusChangeHandler.sendMessage(msg);
                                    }
                                }
                            } else {
                                // While a playlist fetch is running, no status requests are sent.
                                DebugLog.log("[Qphoto]---[DmcController] updatePlaybackStatusRunnable but get now playing list not finish ");
                            }
                        } else { //Pause (UPDATE_PLAYBACKSTATUS_PAUSE_ON)
                            DebugLog.log("[Qphoto]---[DmcController] Pause UpdatePlaybackStatus");
                            // While paused, the cached state is forced to STOP, so the slow- or
                            // failed-request paths stop advancing time. The pending request is
                            // interrupted and marked finished.
                            if(mDmcPlayerStatus!=null)
                                mDmcPlayerStatus.setPlayerState("STOP"); //Force player state become stop
                            if(updatePlaybackStatusThread!=null) {
                                updatePlaybackStatusThread.interrupt();
                            }
                            mGetPlaybackStatusFinish = true;
                        }
                    }
        
                    try {
                        // One pass per second. An interrupt during the sleep ends the loop.
                        int loopTime = 1000; 
                        Thread.sleep(loopTime); //1000 -> 1 sec loop
                    } catch (InterruptedException e) {
                        DebugLog.log("[Qphoto]---[DmcController] updatePlaybackStatusRunnable got stoped"); //======================
                        DebugLog.log(e);
                        break;
                    }
            }
            DebugLog.log("[Qphoto]---======================updatePlaybackStatusThread mStopUpdatePlaybackStatus:" + mStopUpdatePlaybackStatus);
            DebugLog.log("[Qphoto]---======================updatePlaybackStatusThread interrupt mPauseUpdatePlaybackStatus:" + mPauseUpdatePlaybackStatus);
            // When the loop ends, any in-flight request is interrupted so its result is discarded.
            if(updatePlaybackStatusThread!=null) {
                updatePlaybackStatusThread.interrupt();
            }
            if(mPauseUpdatePlaybackStatus) {//If user pause or stop, reset mDmcPlayerStatus.
            	if(mDmcPlayerStatus!=null)
                    mDmcPlayerStatus.setPlayerState("STOP"); //Force player state become stop
            }
        }
    };
    
    private Handler handlerGetDmcActivateList = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			// Ignored while a stop is in progress. The render ID passed here is compared again by
  			// the fetch before the list is installed.
  			if(!processingStop)
  				executionGetPlaylist((String)msg.obj,mCurrentRenderID);
  		}
	};
	/*========================================================================================================*/
    /** @Usage Set playback status and update the play/pause UI */
    private void setPlaybackStatus(int state) {
        DebugLog.log("[Qphoto]---setPlaybackStatus() state:" + state);
        // Both fragments must exist for the state to be recorded. STOP, PREPARING and other codes
        // are recorded but change no UI.
        if(mPhotoFragment != null && mVideoFragment != null) {
            mPlayerStatus = state;
            switch (state) {
            case PLAYER_STATE_NONE:
            case PLAYER_STATE_IDLE:
                mPlayerUI.changePlayerPlaybackState(MediaPlayerTypeHelper.getPlayBackStatus(PLAYER_STATE_IDLE), false);
                break;
            case PLAYER_STATE_PLAYING:
                mPlayerUI.changePlayerPlaybackState(MediaPlayerTypeHelper.getPlayBackStatus(PLAYER_STATE_PLAYING), false);
                break;
            case PLAYER_STATE_PAUSED:
                mPlayerUI.changePlayerPlaybackState(MediaPlayerTypeHelper.getPlayBackStatus(PLAYER_STATE_PAUSED), false);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public MediaPlayerDefineValue.PlaybackStatus getPlaybackStatus() {
        // Maps the stored PLAYER_STATE_* value through MediaPlayerTypeHelper.
        return MediaPlayerTypeHelper.getPlayBackStatus(mPlayerStatus);
    }

    /** @Usage Update Seek Time */
    //== updateSeekTime (1. Add play time) ======================================================================
    protected void updateSeekTime(int lastPlayedTime) {
        // Stores seconds in mPlayInfo and gives the video fragment milliseconds: 95 becomes 95000.
        if(mPlayInfo!=null) {
            mPlayInfo.setPlayTime(lastPlayedTime);
        }
        if(mVideoFragment!=null) {
            mVideoFragment.updateMultiZonePlayTime(lastPlayedTime*1000);
        }
    }

    /**
     * Moves the local list's current index to the device's track and asks for a redraw when that
     * track differs from the local index.
     */
    private void checkCurrentPlayingFile(QCL_DmcPlayerStatus playbackStatus){
        String fileName = null;
        DebugLog.log("[Qphoto]---[DmcController] checkCurrentPlayingFile()");
        if(mPlayListRef != null && mPlayListRef.getPlayList()!=null) {
            ArrayList<QCL_MediaEntry> playList = mPlayListRef.getPlayList();
            // The list reference is read before the lock, and index changes happen while holding
            // the lock on mPlayListRef.
            synchronized (mPlayListRef) {
                if(playList != null && playList.size() > 0) {
                    if(!mPauseUpdatePlaybackStatus && playbackStatus != null) {
                        int currTrack = 0;
                        boolean isFileChange = false;
                        if(playbackStatus.getAppType().equalsIgnoreCase("PhotoStation")) {
                            if(playbackStatus.getCurrTrack() != null && !playbackStatus.getCurrTrack().equals("")) {
                                DebugLog.log("[Qphoto]---before playbackStatus.getCurrTrack():"+playbackStatus.getCurrTrack());
                                // The device's track is one-based: "3" gives index 2, and "1" or
                                // "0" give 0.
                                currTrack = Integer.parseInt(playbackStatus.getCurrTrack())-1;//the dmc begin from 1 but the list index begins from 0.
                                DebugLog.log("[Qphoto]---after currTrack:"+currTrack);
                                if(currTrack <= 0) {
                                    currTrack = 0;
                                }
                            }

                            DebugLog.log("[Qphoto]---[DmcController] checkCurrentPlayingFile() currTrack:" + currTrack+" mSelectIndex:" + mPlayListRef.getCurrentIndex());
                            // The comparison happens before clamping, so a track beyond the list
                            // end counts as changed and resets the index to 0.
                            if(currTrack != mPlayListRef.getCurrentIndex()) {
                                isFileChange = true;
                            }
                            if(currTrack >= playList.size()) {
                                mPlayListRef.setCurrentPlayIndex(0);
                            } else if(currTrack > 0) {
                                /* set playlist */
                                mPlayListRef.setCurrentPlayIndex(currTrack);
                            } else{
                                mPlayListRef.setCurrentPlayIndex(0);
                            }
                            // mPlayInfo is rebuilt from the new index on every accepted
                            // PhotoStation poll that reaches this point, and its file name is read
                            // for the log.
                            mPlayInfo = mPlayListRef.getCurrentMediaInfo(mActivity, mSession, mServer);
                            fileName = mPlayInfo.getPlayItem().getFileName();

                            DebugLog.log("[Qphoto]---[DmcController] checkCurrentPlayingFile() , file name = "+fileName);
                            //refresh the display when the playing file changed
                            if(isFileChange) {
                                // The redraw is posted only when the track changed, so a steady
                                // poll does not reload the display every second.
                                playerStatusChangeHandler.sendEmptyMessage(DmcController.PLAYER_PLAYLIST_UPDATE);
                            }
                        }
                    }
                } else {
                    DebugLog.log("[DmcController] checkCurrentPlayingFile() no items");
                }
            }
        }
    }
    //============================================================================================================
    /*===========================================================================================================*/
    /** @Usage Start monitor and stop monitor, monitor class */
    /*===========================================================================================================*/    
    /** @Usage Start Dmc Device Statu Listener */
    public void startDmcDeviceStatuListener(boolean forceStartNewThread) {
        //periodically get device playback status
        startUpdatePlaybackStatus(forceStartNewThread);
    }
    
    /** @Usage  Stop Dmc Device Statu Listener */
    public void stopDmcDeviceStatuListener() {
        //stop getting device playback status
        stopUpdatePlaybackStatus();
    }
    /* stop the playback status listener when the fragment is destroyed */
    @Override
    public void onFragmentDestroy() {
        // Polling is stopped after the base class handles destruction, so no status thread
        // outlives the fragment.
        super.onFragmentDestroy();
        stopDmcDeviceStatuListener();
    }
    /*===========================================================================================================*/    
}
