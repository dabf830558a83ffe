/*
 * Coordinates media playback across three targets (this device, a Chromecast receiver, or a
 * multizone renderer) as a lazily built singleton that holds the current play list, one cached
 * controller per target and a link to the player view. A new list goes through prepareToPlay,
 * which hands the list to the active controller, sets the waiting state, posts a RequestPlayMode
 * on an Otto bus and opens the player view. When a ModeChangeResponse for the same mode comes
 * back, doReadyToPlay announces the list, jumps to the chosen index and marks playback ready.
 * Player actions arrive as PlayerUIEvent and UI replies as UIResponseEvent on the same bus, and
 * both are routed to the active controller. The Chromecast and multizone listeners call
 * switchPlayMode, which saves the position, stops and resets the old controller and re-prepares
 * the list on the new one; page loading runs on a handler thread and view changes are posted to
 * the main looper.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.controller.ChromeCastControllerV2;
import com.zendavel.qphoto.fragment.mediaplayer.controller.DevicePlayController;
import com.zendavel.qphoto.fragment.mediaplayer.controller.DmcControllerV2;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayListChangeEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayerUIEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.zendavel.qphoto.multizone.MultiZoneManagerV2;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.wrapper.stationapi.PSPageDataLoader;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * =========================================================================
 * The design concept of player manager:
 * 1. Controller and ui is loosely coupled.
 * 2. player bottom bar and full screen player can be switched independently
 * 3. all the event is dispatched to controller via player manager, but
 * controller should not use the event to communicate with ui.
 * 4. controller and player control process will have ui feedback, and feedback
 * requests are posted as "UIRequestEvent". "UIResponseEvent" is forwarded to
 * the controller when the UI operation is finished.
 * =========================================================================
 */

public class MediaPlayerManagerV2 implements PlayCtrl.IContentChangeCallback, PlayCtrl.IActivityContextCallback{
    /**
     * Source-retained annotation, so it only marks int parameters and fields for tools and is not
     * checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlayMode{
        /**
         * No controller is built for this value, and checkIsPlayAble rejects every list while it
         * is the current mode because it falls to the default branch.
         */
        int PLAY_TO_NONE = -1;
        int PLAY_TO_DEVICE = 0;
        int PLAY_TO_CHROMECAST = 1;
        int PLAY_TO_MULTIZONE = 2;
    }

    // constants
    private static final int STATE_NONE = 0;
    //only request to switch mode
    private static final int STATE_WAIT_PLAY_MODE_UI_AVAILABLE = 1;
    // requested mode is available
    private static final int STATE_CONFIRM_PLAY_MODE_AVAILABE = 2;
    // waite to new a play list
    private static final int STATE_READY_TO_PLAY = 3;
    // mode is switching
    private static final int STATE_PLAY_MODE_SWITCHING = 4;

    //singleton
    private static MediaPlayerManagerV2 mInstance = null;
    // must be Application context
    private Context mContext = null;

    /**
     * Background thread used by runOnAsyncThread, which here runs the play list page loader.
     */
    private QCL_EasyHandlerThread mHandlerThread = null;
    /**
     * Bound to the main looper, so tasks posted through runOnUIThread can touch views.
     */
    private Handler mUiHandler = null;

    /**
     * Current play target; reset() and the Chromecast disconnect callback both return it to device
     * mode.
     */
    private int mPlayTo = PlayMode.PLAY_TO_DEVICE;
    /**
     * Handshake state for a new list: prepareToPlay moves NONE or READY to WAIT, a matching
     * ModeChangeResponse moves WAIT to CONFIRM, doReadyToPlay moves CONFIRM to READY, and
     * doPlayerClose returns it to NONE.
     */
    private int mState = STATE_NONE;

	// ui reference proxy (adapter to fullScreen and miniPlayer)
    private MiniPlayerViewStateCtrl mMiniPlayerUi = null;
	// controller reference
    private PlayCtrl mCtrl = null;

    /**
     * Index of the item to play, -1 when there is no list; kept in step by jump events and by
     * switchPlayMode before a controller change.
     */
    private int mIdx = -1;
    // real play list reference
    private MediaPlayListV2 mPlayList = null;
    //Cache play list in local when mode switch to multizone
    private MediaPlayListV2 mLocalCachePlayList =null;

    /**
     * Built with ThreadEnforcer.ANY, so posts are accepted from any thread and Otto runs each
     * subscriber on the thread that posted.
     */
    private Bus mBus = null;

    /**
     * Controllers keyed by play mode; each one is created once and reused on every later switch
     * back to that mode.
     */
    private HashMap<Integer, PlayCtrl> mControllers = null;
    ChromeCastManager mChromeCastManager = null;

    // define private constructor for singleton
    private MediaPlayerManagerV2(Context context){
        // Only the application context is kept, so the long-lived singleton holds no activity.
        this.mContext = context.getApplicationContext();
        this.mUiHandler = new Handler(Looper.getMainLooper());
        // Registering this instance is what delivers PlayerUIEvent, UIResponseEvent and
        // ModeChangeResponse to the @Subscribe methods below.
        this.mBus = new Bus(ThreadEnforcer.ANY);
        this.mBus.register(this);
        this.mHandlerThread = new QCL_EasyHandlerThread();
        // The cast listener set here drives switchPlayMode when a receiver connects, starts remote
        // media or disconnects.
        this.mChromeCastManager = QphotoApplication.getCastManager(context);
        //set chromecast control listening event.
        this.mChromeCastManager.updateFailControl(true);
        this.mChromeCastManager.setCastListener(mMediaPlayManagerCastListener);
        // The multizone manager must be initialised before getInstance is used to add the device
        // selection listener.
        MultiZoneManagerV2.init(this.mContext);
        MultiZoneManagerV2.getInstance().addListeners(mMultizoneListener);
        mControllers = new HashMap<>();
    }

    // static low level control interface
    public static synchronized void releaseSource(){
        // Clearing the reference makes the next getInstance call build a fresh manager with new
        // bus, thread and listeners.
        mInstance.release();
        mInstance = null;
    }
    public static synchronized void resetState(){
        mInstance.reset();
    }
    /**
     * Stops the active controller, drops the cast connection and both lists and returns to device
     * mode; mState and mIdx are left as they are.
     */
    private synchronized void reset(){
        if(mCtrl != null) {
            mCtrl.reset();
        }
        if(mChromeCastManager != null){
            mChromeCastManager.disconnect();
        }
        mPlayList = null;
        mLocalCachePlayList = null;
        mPlayTo = PlayMode.PLAY_TO_DEVICE;
    }

    private synchronized void release(){
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance, built from the
     * application context.
     */
    public static synchronized MediaPlayerManagerV2 getInstance(){
        if(mInstance == null){
            Context context = QphotoApplication.getContext();
            mInstance = new MediaPlayerManagerV2(context);
        }
        return mInstance;
    }

    /**
     * A null argument detaches the current view, removes the state listener and tells the
     * controller the UI is gone; a non-null one becomes the view that prepareToPlay and the
     * dialogs use.
     */
    public void setPlayerCtrl(MiniPlayerViewStateCtrl ctrl){
        if(ctrl == null){
            if(mMiniPlayerUi != null){
                mMiniPlayerUi.removeListener(mMiniPlayerViewStateListener);
                if(mCtrl != null){
                    mCtrl.onPlayerUIDetached();
                }
                mMiniPlayerUi = null;
            }
        }else {
            mMiniPlayerUi = ctrl;
            mMiniPlayerUi.addListener(mMiniPlayerViewStateListener);
        }
    }

    /**
     * Posted tasks run one after another on the shared handler thread.
     */
    private void runOnAsyncThread(Runnable task){
        this.mHandlerThread.useHandler().post(task);
    }

    /**
     * Posts rather than runs directly, so the task runs later on the main thread even when called
     * from it.
     */
    private void runOnUIThread(Runnable task){
        if(mUiHandler != null){
            mUiHandler.post(task);
        }
    }

    /**
     * A new list is accepted only when idle or fully ready; while the mode handshake is pending
     * the request is refused.
     */
    public boolean playNewListCheck(){
        return mState == STATE_READY_TO_PLAY || mState == STATE_NONE;
    }

    public boolean controlStateCheck(){
        return mState == STATE_READY_TO_PLAY;
    }

    // mode switch api
    public void switchPlayMode(@PlayMode int mode){
        // A multizone request is processed even when already in multizone mode, so choosing
        // another renderer re-runs the switch.
        if(mode != mPlayTo || mode ==PlayMode.PLAY_TO_MULTIZONE){
            mPlayTo = mode;
            //restore local cache playlist if it exists.
            if (mPlayTo == PlayMode.PLAY_TO_DEVICE && mLocalCachePlayList != null && mPlayList ==null){
                mPlayList =mLocalCachePlayList;
                mLocalCachePlayList=null;
            }
            if(mCtrl != null){
                if(mCtrl.hasPlayList()){
                    // Position and index are saved before stop and reset, because reset clears the
                    // controller's own list state.
                    mCtrl.savePlayInfo();
                    // update Idx to keep playing index when switch controller.
                    mIdx = mCtrl.getCurrentIndex();
                    // A multizone controller also removes the list from the remote renderer before
                    // it is stopped.
                    if(mCtrl instanceof DmcControllerV2) {
                        ((DmcControllerV2) mCtrl).removePlayListOnDmcDevice();
                    }
                    mCtrl.stop();
                    mCtrl.reset();
                } else{
                    mCtrl.stop();
                    mCtrl.reset();
                }
                // view state 0: player closed
                if(mPlayList != null){// background playList exist
                    // When the player view is open (not state 0) the same list and index are
                    // replayed on the new controller; prepareToPlay acquires that controller
                    // itself, so the method returns early.
                    if(mMiniPlayerUi != null && mMiniPlayerUi.isState(0) == false) {
                        prepareToPlay(mPlayList, mIdx);
                        postEvent(new PlayCtrl.UIRequestEvent(6, null));
                        return;
                    }
                }
                else if(mMiniPlayerUi != null && mMiniPlayerUi.isState(0) == false) {
                    // An open player with no list is reopened empty on the new target.
                    prepareToPlay(null, -1);
                    postEvent(new PlayCtrl.UIRequestEvent(6, null));
                    return;
                }
            }
            // With the player closed or no previous controller, only the controller for the new
            // mode is fetched and prepared.
            checkController();
            postEvent(new PlayCtrl.UIRequestEvent(6, null));
        }
    }


    /**
     * Device mode posts a null title; Chromecast uses the connected receiver name and multizone
     * the focused renderer name.
     */
    private void updateRemoteDeviceTittle() {
        String tittle = null;
        switch (mPlayTo){
            case PlayMode.PLAY_TO_DEVICE:
                break;
            case PlayMode.PLAY_TO_CHROMECAST:
                if(mChromeCastManager != null)
                    tittle = mChromeCastManager.getConnectDeviceName();
                break;
            case PlayMode.PLAY_TO_MULTIZONE: {
                tittle = MultiZoneManagerV2.getInstance().getFocusDevice().getDeviceName();
            } break;
            default:
                break;
        }
        // request to update the remote device name
        postEvent(new PlayCtrl.UIRequestEvent(13, tittle));
    }

    /**
     * Posted by prepareToPlay with the current mode; a listener that has the mode ready answers
     * with a ModeChangeResponse.
     */
    public static class RequestPlayMode{
        public final @PlayMode int playMode;
        public final Object object;

        public RequestPlayMode(@PlayMode int playMode, Object object){
            this.playMode = playMode;
            this.object = object;
        }
    }

    /**
     * Honoured only while the manager waits for mode confirmation and only when its mode equals
     * the current one.
     */
    public static class ModeChangeResponse{
        public final @PlayMode int playMode;
        public final Object object;

        public ModeChangeResponse(@PlayMode int mode, Object object){
            this.playMode = mode;
            this.object = object;
        }
    }

    @Override
    public void acquireNewList(PlayCtrl controller, MediaPlayListV2 list, int index) {
        // A controller asking for a new list goes through the same checks as a user request, so it
        // is refused while a handshake is pending.
        prepareToPlay(list, index);
    }

    /**
     * Leaves mLocalCachePlayList untouched, so a caller can cache the list first and then clear
     * it.
     */
    public void clearPlayList(){
        if (mCtrl != null){
            mCtrl.stop();
            mCtrl.clearPlayList();
        }
        mPlayList = null;
        postEvent(new PlayListChangeEvent(0, null, -1));
    }
    // playNewList
    public boolean prepareToPlay(Activity context, final MediaPlayListV2 list, final int index){
        PlayInfo info = list.get(index);
        // No item at the index ends the request with false before any state changes.
        if(info == null){
            return false;
        }
        switch (info.type) {
            case 1: {
                return prepareToPlay(list, index);
            }
            case 2: { // video
                if (info.isLocalFile()) {
                    return prepareToPlay(list, index);
                } else {//video selectQuality
                    VideoPlayBackUtilV2.QualitySelectListener qualitySelectListener = new VideoPlayBackUtilV2.QualitySelectListener() {
                        @Override
                        public void OnQualitySelect(int qualityType, boolean isForAllList) {
                            // With isForAllList, the chosen quality is copied to every type-2 item
                            // in the list, not only the selected one.
                            if (isForAllList) {
                                for (PlayInfo info : list.getList()) {
                                    if (info.type == 2) {
                                        info.vInfo.quality = qualityType;
                                    }
                                }
                            }
                            prepareToPlay(list, index);
                        }
                    };
                    // An item whose quality equals 128 opens the selection dialog; any other value
                    // plays with the stored quality.
                    if (info.vInfo.quality == 128) {
                        VideoPlayBackUtilV2.showVideoQualitySelectDialog(context, info, qualitySelectListener);
                    } else {
                        prepareToPlay(list, index);
                    }
                }
                break;
            }
        }
        return true;
    }

    // internal playNewList
    private boolean prepareToPlay(MediaPlayListV2 list, int index){
        // Refused during a pending handshake and when no player view is attached, because the view
        // is needed to open the player below.
        if(playNewListCheck() == false){
            return false;
        }
        if(mMiniPlayerUi == null){
            return false;
        }

        // A null list skips the playability check; that path opens an empty player.
        if(list != null && checkIsPlayAble(list) == false){
            handleLisNotPlayable(list.getSourceType());
            return false;
        }
        // checkController returns true in every case, so this step only fetches and prepares the
        // controller for mPlayTo.
        if(checkController() == false){
            return false;
        }
        mPlayList = list;
        if(mPlayList != null) {
            // The index is kept only with a list; without one mIdx is reset to -1.
            mIdx = index;
            this.mCtrl.setPlayList(list, index);
        } else{
            mIdx = -1;
        }
        // Playback does not start here; it waits until HandlerPlayModeResponse sees a response for
        // mPlayTo.
        mState = STATE_WAIT_PLAY_MODE_UI_AVAILABLE;

        postEvent(new RequestPlayMode(mPlayTo, null));

        // view states: 0 closed, 1 minimized, 2 full screen
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMiniPlayerUi.isState(0)) {
                    if ((mPlayTo == PlayMode.PLAY_TO_MULTIZONE || mPlayTo == PlayMode.PLAY_TO_CHROMECAST)
                            && !mMiniPlayerUi.isFullScreenOnly()) {
                        mMiniPlayerUi.changeViewState(1, null);
                    } else {
                        mMiniPlayerUi.changeViewState(2, null);
                    }
                } else if (mMiniPlayerUi.isState(1)){
                    if (mPlayTo == PlayMode.PLAY_TO_DEVICE) {
                        mMiniPlayerUi.changeViewState(2, null);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Runs only after the mode was confirmed, so a late or repeated call cannot jump twice.
     */
    private void doReadyToPlay() {
        if(mState != STATE_CONFIRM_PLAY_MODE_AVAILABE){
            return;
        }
        if(mPlayList != null) {
            // Subscribers get the list and start index, or an empty event with -1 when the player
            // was opened without a list.
            postEvent(new PlayListChangeEvent(1, mPlayList, mIdx));
        } else{
            postEvent(new PlayListChangeEvent(0, null, -1));
        }
        updateRemoteDeviceTittle();
        // Starts playback at the stored index; the state becomes ready only after the jump call.
        mCtrl.jump(mIdx);
        mState = STATE_READY_TO_PLAY;
    }

    /**
     * The remote list is removed only for a multizone controller that still holds one, before the
     * shared reset.
     */
    private void doPlayerClose() {
        if (mCtrl instanceof DmcControllerV2 && mCtrl.hasPlayList() ){
            ((DmcControllerV2) mCtrl).removePlayListOnDmcDevice();
        }
        mPlayList = null;
        if(mCtrl != null){
            mCtrl.reset();
        }
        // Cancels a page load still in flight so it does not add pages to a closed player.
        if(mLoadRunnable != null){
            mLoadRunnable.cancelTask();
        }
        // Returning to the idle state lets the next prepareToPlay be accepted.
        mState = STATE_NONE;
    }

    public MediaPlayListV2 getPlayList(){
        return mPlayList;
    }

    /**
     * Prepares the controller on every call, including when a cached one is reused.
     */
    private boolean checkController(){
        mCtrl = acquireController(mPlayTo);
        if(mCtrl != null) {
            mCtrl.prepare();
        }
        return true;
    }

    /**
     * Creates a controller on first use for a mode and stores it, so later switches reuse the same
     * object.
     */
    private PlayCtrl acquireController(@PlayMode int type){
        PlayCtrl controller = mControllers.get(type);
        if(controller == null){
            controller = createCtrlByPlayMode(type);
            mControllers.put(type, controller);
        }
        return controller;
    }

    /**
     * Builds from mPlayTo; the only caller passes mPlayTo as type, so the two agree. Each
     * controller gets this manager as both content and activity callback.
     */
    private PlayCtrl createCtrlByPlayMode(@PlayMode int type){
        PlayCtrl controller = null;
        switch (mPlayTo){
            case PlayMode.PLAY_TO_DEVICE:
                controller = new DevicePlayController(mContext, this, this);
                break;
            case PlayMode.PLAY_TO_CHROMECAST:
                controller = new ChromeCastControllerV2(mContext, this, this);
                break;
            case PlayMode.PLAY_TO_MULTIZONE:
                controller = new DmcControllerV2(mContext, this, this);
                break;
            default:
                break;
        }
        return controller;
    }

    /**
     * Only multizone mode rejects a list, and only one whose source type is 1; device and
     * Chromecast accept every source type.
     */
    private boolean checkIsPlayAble(MediaPlayListV2 list){
        boolean ret = true;
        int type = list.getSourceType();
        switch (this.mPlayTo){
            case PlayMode.PLAY_TO_DEVICE:
                break;
            case PlayMode.PLAY_TO_CHROMECAST:
                break;
            case PlayMode.PLAY_TO_MULTIZONE:
                if(type == 1){ //local source cannot be played by multizone controller
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * For a type-1 list in multizone mode, shows a dialog: the first button drops the list and
     * opens an empty player, the second goes back to device mode and resets the multizone manager.
     */
    private void handleLisNotPlayable(int listType) {
        if(this.mPlayTo == PlayMode.PLAY_TO_MULTIZONE && listType == 1){
            if(mMiniPlayerUi != null && mMiniPlayerUi.getActivityContext() != null) {
                MediaPlaybackUtils.showCannotPlayLocalFileWithMultizone_LookPlayerStatus(mMiniPlayerUi.getActivityContext(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPlayList = null;
                                prepareToPlay(null, -1);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchPlayMode(PlayMode.PLAY_TO_DEVICE);
                                MultiZoneManagerV2.getInstance().resetState();
                                postEvent(new PlayCtrl.UIRequestEvent(6, null));
                            }
                        });
            }
        }
    }

    /**
     * Null events and a missing bus are ignored; delivery is synchronous on the caller's thread.
     */
    public void postEvent(Object event) {
        if(mBus != null && event != null){
            mBus.post(event);
        }
    }

    /**
     * Views register here to receive the UIRequestEvent, PlayListChangeEvent and RequestPlayMode
     * posts of this manager.
     */
    public void register(Object listener){
        if(mBus != null && listener != null){
            mBus.register(listener);
        }
    }

    public void unRegister(Object listener){
        if(mBus != null && listener != null){
            mBus.unregister(listener);
        }
    }

    // ui schedule help api
    public PlayStateEvent dispatchPlayerState() {
        if(mCtrl != null){
            return mCtrl.getCurrentPlayState();
        }
        return null;
    }

    /* ---------------------------------------------------------
     * Bellow Codes implements controller interactive interfaces.
     * ---------------------------------------------------------
     */
    @Subscribe
    public void HandleControlEvent(PlayerUIEvent event){
        if(mCtrl == null){
            return;
        }
        switch (event.action){
            case 0:
                 mCtrl.stop();
                break;
            case 1:
                mCtrl.play();
                break;
            case 2:
                mCtrl.pause();
                break;
            case 3:
                mCtrl.prev();
                break;
            case 4:
                mCtrl.next();
                break;
            case 5: // jump
                try {
                    // The cast happens before the assignment, so a missing or non-Integer object
                    // leaves mIdx unchanged and the exception is swallowed.
                    mIdx = (Integer) event.object;
                    mCtrl.jump(mIdx);
                } catch (Exception e){
                }
                break;
            case 6: { // seek
                int pos = (Integer)event.object;
                mCtrl.seek(pos);
            }
                break;
            case 7: // player closed
                doPlayerClose();
                break;
            // Turned straight into UI request 15 without involving the controller.
            case 73:
                postEvent(new PlayCtrl.UIRequestEvent(15, null));
                break;
            case 67: // volume control
                mCtrl.handleVolumeDialog((Activity)event.object);
                break;
                /* --------------------------
                 * list content edit support
                 */
            case 69:{
                // Reposts the list with the controller's current index, or an empty event when
                // there is no list.
                if(mPlayList != null){
                    int index = mCtrl.getCurrentIndex();
                    postEvent(new PlayListChangeEvent(3,mPlayList, index));
                } else {
                    postEvent(new PlayListChangeEvent(0, null, -1));
                }
            }
                break;
            case 70:{ // load next page of the play list
                // Loads only when the list still lacks data and no load is running; setting
                // updating before posting stops a second request from starting another load.
                if(mPlayList != null && mPlayList.isContainFullData() == false && mPlayList.isUpdating() == false) {
                    QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                    if(server == null) return;
                    mPlayList.setUpdating(true);
                    PSPageWrapperEntry entry = mPlayList.getPageInfo();
                    // The callback appends the page, clears the updating flag and reposts the
                    // list; if the player was closed meanwhile, the result is dropped.
                    mLoadRunnable = PSPageDataLoader.getRunnable(mContext, entry, server, new PSPageDataLoader.DataLoadListener() {
                        @Override
                        public void onDataLoadEnd(ArrayList<QCL_MediaEntry> result) {
                            if(mCtrl != null && mPlayList != null) {
                                mPlayList.addContent(result);
                                mPlayList.setUpdating(false);
                                int index = mCtrl.getCurrentIndex();
                                postEvent(new PlayListChangeEvent(2, mPlayList, index));
                                mLoadRunnable=null;
                            }
                        }
                    });
                    // The loader runs on the handler thread, not the thread that posted the event.
                    runOnAsyncThread(mLoadRunnable);
                }
            }
                break;
            case 71:{ // remove an item from the play list
                if(mPlayList != null){
                    // Example: removing index 4 from five items leaves four and clamps the index
                    // to 3; removing the only item posts an empty event.
                    int index = (int)event.object;
                    mPlayList.remove(index);
                    if(mPlayList.size() == 0){
                        postEvent(new PlayListChangeEvent(0, null, -1));
                    }else {
                        if(index >= mPlayList.size()){
                            index = mPlayList.size()-1;
                        }
                        postEvent(new PlayListChangeEvent(3, mPlayList, index));
                    }
                    if(mCtrl != null){
                        // Lets the controller bring its own position in line with the shortened
                        // list.
                        mCtrl.checkListConsistent();
                    }
                }
            }
                break;
            case 8: // video cannot be played
                {
                // Pauses first, then picks the message: source types 1 and 1024 get a short
                // not-supported text, others a longer one.
                mCtrl.pause();
                String toastText = "";
                if (mPlayList != null && (mPlayList.getSourceType() == 1 || mPlayList.getSourceType() == 1024)) {
                    toastText = mContext.getString(R.string.not_supported);
                } else {
                    toastText = mContext.getString(R.string.this_video_doesnt_support_playback_or_not_exist) + "\n"
                            + mContext.getString(R.string.transcoding_and_playing_video_on_the_fly_requires_video_station);
                }
                final Toast toastToShow = Toast.makeText(mContext, toastText, Toast.LENGTH_LONG);

                // One tick of 3000 ms, so onFinish runs once after three seconds, closes the toast
                // and advances only when the list holds more than one item.
                CountDownTimer t = new CountDownTimer(3000, 3000) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        toastToShow.cancel();
                        //auto play next when error occur.
                        int listSize = mPlayList != null ? mPlayList.size() : 0;
                        if(listSize > 1) {
                            if(mCtrl != null) {
                                mCtrl.next();
                                mCtrl.play();
                            }
                        }
                    }
                };
                toastToShow.show();
                t.start();
            }
                break;
                /* -----------------------
                 * Option menu
                 */
            case 66:
                // Passes option 0 and the activity in the event object to the controller's dialog.
                mCtrl.handleOptionDialog(0, (Activity)event.object);
                break;
            case 64: // rotate
                // Actions 64 and 65 request a rotation of 90 and -90 degrees.
                postEvent(new PlayCtrl.UIRequestEvent(10, 90));
                break;
            case 65: // rotate
                postEvent(new PlayCtrl.UIRequestEvent(10, -90));
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void HandlerUIResponse(PlayCtrl.UIResponseEvent event){
        if(mCtrl != null){
            mCtrl.OnUIResponse(event);
        }
    }

    @Subscribe
    public void HandlerPlayModeResponse(ModeChangeResponse response){
        if(mState != STATE_WAIT_PLAY_MODE_UI_AVAILABLE){
            return;
        }
        if(response.playMode == mPlayTo) {
            mState = STATE_CONFIRM_PLAY_MODE_AVAILABE;
            doReadyToPlay();

        } else {
            // drop.
        }
    }

    /**
     * ==================================================================
     * option menu support
     */

    public void prepareOptionMenu(Menu menu, MenuInflater inflater){
        menu.clear();
        if (mPlayList != null) {
            // show different option item in full screen player
            if(mPlayList.getSourceType() == 1) {
                QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                if (server!=null) {
                    inflater.inflate(R.menu.fullscreen_player_local, menu);
                    // The copy item is shown for the list named MY_PHONE_LIST.
                    if (mPlayList.getName().equals("MY_PHONE_LIST") ||
                            server == null){
                        MenuItem item =  menu.findItem(R.id.copy_to_nas);
                        if(item != null){
                            item.setVisible(true);
                        }
                    }
                } else {
                    inflater.inflate(R.menu.fullscreen_player_local_not_logined, menu);
                }
            } else if (mPlayList.getSourceType() == 1024) {
                    // Type 1024 leaves the menu empty and skips the device icons and controller
                    // adjustment below.
                    return;
            } else{
                inflater.inflate(R.menu.fullscreen_player_menu, menu);
            }
        } else {
            inflater.inflate(R.menu.fullscreen_empty_content, menu);
        }
        // Items are looked up by id, so menus without the multizone or cast item skip these steps.
        MenuItem item = menu.findItem(R.id.action_select_multizone_device);
        if(item != null){
            if(canShowMultiZoneIcon()) {
                item.setVisible(true);
            }
            else {
                item.setVisible(false);
            }
        }

        item = menu.findItem(R.id.media_route_menu_item);
        if(item != null){
            if(canShowChromeCastIcon()) {
                item.setVisible(true);
                // Binds the cast route button to the menu item once it is visible.
                mChromeCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            }
            else {
                item.setVisible(false);
            }
        }
        // controller adjust
        boolean disableMenu = false;
        if(mCtrl != null){
            // The controller may add its own items and decide whether most items should be
            // disabled.
            disableMenu = mCtrl.adjustMenuByState(menu, inflater);
        }
        if (disableMenu) {
            disableOptionMenuItems(menu);
        }
    }

    /**
     * Disables every item except output device selection, the two 360 options and the cast route
     * button.
     */
    private void disableOptionMenuItems(Menu menu){
        if(menu == null){
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()){
                case R.id.action_select_output_device:
                case R.id.action_360_mode:
                case R.id.action_360_cardboard:
                case R.id.media_route_menu_item:
                    break;
                default:item.setEnabled(false);
            }
        }
    }

    public boolean handleOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if(mCtrl != null){
            ret = mCtrl.handleOptionItemSelect(item);
        }
        return ret;
    }

    /**
     * Hidden in multizone mode and on TAS devices.
     */
    public boolean canShowChromeCastIcon(){
        return (this.mPlayTo == PlayMode.PLAY_TO_DEVICE|| this.mPlayTo == PlayMode.PLAY_TO_CHROMECAST) && !QCL_BoxServerUtil.isTASDevice();
    }

    /**
     * Hidden in Chromecast mode and when the current NAS does not support multizone.
     */
    public boolean canShowMultiZoneIcon(){
        return (this.mPlayTo == PlayMode.PLAY_TO_DEVICE || this.mPlayTo == PlayMode.PLAY_TO_MULTIZONE)
                && QPhotoManager.getInstance().getNasInfoHelper().isSupportMultiZone();
    }

    /**
     * Asks what to do with the current list before switching: the first button switches and
     * carries the list over; the second clears it first, caching it when going from device to
     * multizone so a later return to device can restore it.
     */
    private void showListSwitchDialog(QCL_RenderDeviceInfo device, @PlayMode int switchMode){
        Context context = null;
        if(mMiniPlayerUi != null){
            context = mMiniPlayerUi.getActivityContext();
        }
        if (context == null) {
            return;
        }
        MultiZoneUtil.showDeviceSelectConditionDialog(context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchPlayMode(switchMode);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear playlist
                        if(mPlayTo == PlayMode.PLAY_TO_DEVICE && switchMode ==PlayMode.PLAY_TO_MULTIZONE){
                            mLocalCachePlayList = mPlayList;
                        }
                        clearPlayList();

                        // switch play mode
                        switchPlayMode(switchMode);
                    }
                }
        );
    }

    /**
     * In device mode the current list counts; in other modes only the list cached for the return
     * to device.
     */
    public boolean hasLocalCacheList(){
        if(mPlayTo == PlayMode.PLAY_TO_DEVICE){
            return mPlayList != null;
        }
        else {
            return mLocalCachePlayList != null;
        }
    }


    /**
     * Returns null when no player view is attached, so controllers must handle a missing activity.
     */
    @Override
    public Context acquirePlayerAttachedActivity() {
        if(mMiniPlayerUi != null){
            return mMiniPlayerUi.getActivityContext();
        } else {
            return null;
        }
    }

    /*****************************************************************
     *  Internal Listeners
     ****************************************************************/
    PSPageDataLoader.LoadDataRunnable mLoadRunnable;

    /**
     * Together with prepareToPlay, this keeps device mode from staying in state 1: a minimized
     * player is closed rather than kept.
     */
    private MiniPlayerViewStateCtrl.ViewStateChangeListener mMiniPlayerViewStateListener = new MiniPlayerViewStateCtrl.ViewStateChangeListener() {
        @Override
        public void OnPlayerViewStateChanged(int oldState, int newState) {
            // close the minimized player when playing on this device
            if (newState == 1 && mPlayTo == PlayMode.PLAY_TO_DEVICE)
            {
                if (mMiniPlayerUi != null){
                    mMiniPlayerUi.changeViewState(0, null);
                }
            }
        }
    };

    /**
     * A new receiver stops the current controller at once; remote media start and disconnect
     * switch mode on the main thread.
     */
    protected MediaCastListenerImpl mMediaPlayManagerCastListener = new MediaCastListenerImpl() {
        @Override
        public void onDeviceConnected(final CastDevice castDevice) {
            if (mCtrl!= null) {
                mCtrl.stop();
            }
        }

        @Override
        public void onRemoteMediaInvoke() {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    switchPlayMode(PlayMode.PLAY_TO_CHROMECAST);
                    postEvent(new PlayCtrl.UIRequestEvent(6, null));
                }
            });
        }

        @Override
        public void onDeviceDisconnected() {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    switchPlayMode(PlayMode.PLAY_TO_DEVICE);
                    postEvent(new PlayCtrl.UIRequestEvent(6, null));
                }
            });
        }
    };


    /**
     * Reacts only to device selection; the menu show and hide callback does nothing.
     */
    protected MultiZoneManagerV2.DeviceMultiZoneListener mMultizoneListener =new MultiZoneManagerV2.DeviceMultiZoneListener() {


        @Override
        public void onMenuShowHide(boolean show) {
        }

        @Override
        public void onDeviceSelect(QCL_RenderDeviceInfo device) {
            // Choosing this phone acts only from multizone mode: with a list it asks through the
            // dialog, otherwise it switches straight back to device mode.
            if(MultiZoneUtil.isLocalDevice(device)){
                if((mPlayTo != PlayMode.PLAY_TO_DEVICE) && (mPlayTo == PlayMode.PLAY_TO_MULTIZONE)){
                    if (mPlayList!= null) {
                        showListSwitchDialog(device,PlayMode.PLAY_TO_DEVICE);
                    } else {
                        switchPlayMode(PlayMode.PLAY_TO_DEVICE);
                    }
                }
            } else {
                // Choosing a renderer from device mode asks or switches; within multizone a list
                // triggers the dialog and no list only re-prepares the controller; in Chromecast
                // mode the selection has no effect here.
                if(mPlayTo == PlayMode.PLAY_TO_DEVICE) {
                    if (mPlayList != null) {
                        showListSwitchDialog(device, PlayMode.PLAY_TO_MULTIZONE);
                    } else {
                        switchPlayMode(PlayMode.PLAY_TO_MULTIZONE);
                    }
                }else if( mPlayTo == PlayMode.PLAY_TO_MULTIZONE){
                    if(mPlayList != null){
                        showListSwitchDialog(device, PlayMode.PLAY_TO_MULTIZONE);
                    } else {
                        checkController();
                    }
                }
            }
        }
    };
}
