/*
 * Plays a media playlist on the device itself. Photos advance on a periodic slideshow timer that
 * also drives background music. Videos play either through a VLC-backed player drawn on a surface
 * or through a 360 view. The shared state is the inherited mState (0 stopped, 3 playing, 5
 * paused), mIndex and mCurrentMedia, together with mSubPlayMode, which chooses between the
 * slideshow path and the 360 path. Navigation goes through jump, which calls handleContentChange;
 * that either plays at once or queues a delayed message on mAsyncThread whose callback calls
 * doPlay. doPlay starts the timer for photos, or finds the video location, directly for plain
 * local paths and in AsyncVideoPlayTask otherwise, and passes it to the VLC or VR helper. prepare
 * must run first, because it builds the timer and helpers that the other methods dereference.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.vr.sdk.widgets.common.TrackingSensorsHelper;
import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.playerlibrary.VlcVideoPlayer;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CayinVideoTransCodeThread;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.IThreadCallback;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.BGM;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.VideoPlayFragment;
import com.zendavel.qphoto.fragment.mediaplayer.component.PeriodAsyncCountTimer;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayerUIEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.mediaplayback.BGMListHelper;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.vrwidget.PhotoVRView;
import com.lanmetro.base.ui.vrwidget.VideoVRView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shown photos have type 1 and videos type 2. mSlideshowTimer and the helper objects are created
 * only when prepare runs with mState at -1.
 */
public class DevicePlayController extends BaseController{
    /**
     * Counts one photo's display period. Finishing without cancellation advances the playlist, and
     * each start also starts the background music.
     */
    private PeriodAsyncCountTimer mSlideshowTimer=null;
    /**
     * Pending task that resolves the current video's location. doPlay and reset cancel it so a
     * stale result cannot start playback.
     */
    private AsyncVideoPlayTask mTask=null;
    /**
     * Pending face-rectangle request for the current photo, replaced on each content change.
     */
    private AsyncGetFaceRectTask mFaceTask=null;
    private VLCPlayHelper mVLCPlay = null;
    private PhotoVRDisplayHelper mPhotoVR = null;
    private VideoVRDisplayHelper mVideoVR = null;
    private BGM mBgm=null;
    /**
     * Handler thread that receives the MSG_DELAY_CHECK messages handled by mMessageCallback.
     */
    private QCL_EasyHandlerThread mAsyncThread= null;
    /**
     * When set, jump reloads even if the requested index equals mIndex. setPlayList sets it and a
     * successful jump clears it.
     */
    private boolean mNewPlayListIncoming = true;
    /**
     * Dialog opened by handleOptionDialog; it is dismissed when the content changes because it
     * belongs to the previous item.
     */
    private AlertDialog mActivatedDialog = null;
    private static final int SLIDE_SHOW = 0;
    /**
     * Either SLIDE_SHOW or VR_360, and it picks which helper play, pause, seek and savePlayInfo
     * use.
     */
    private int mSubPlayMode = SLIDE_SHOW;
    /**
     * Slide duration read from settings in prepare and passed to the slideshow timer.
     */
    private long slidePeriodFromSetting = -1;
    /**
     * Tick interval passed to the slideshow timer, which reports progress through onTick.
     */
    private static final long UpdateInterval=500;
    /**
     * Default delay in milliseconds for sendDelayCheck, so rapid navigation only plays the last
     * item reached.
     */
    private static final long DELAY_TIME = 300L;
    private static final int MSG_DELAY_CHECK=1;

    /**
     * Values carried in arg1 of MSG_DELAY_CHECK: ARG_PLAY calls doPlay and ARG_REQUEST_VR asks the
     * UI for a 360 view.
     */
    private static final int ARG_PLAY=1;
    private static final int ARG_REQUEST_VR=2;
    /**
     * "seq" means sequential order; prev, next and handleEndReach treat any other value as random.
     * doPlay reloads it from the "SlideShowOrder" preference.
     */
    private String mListOrder = "seq";

    private static final int VR_360 = 1;
    /**
     * getCurrentPosition reports positions at or below this value as 0, so a video barely started
     * counts as not started.
     */
    private static final int VR_PAUSE_START_INTERVAL = 500;

    /**
     * Set by the constructor from the tracking-sensor check. It decides whether the cardboard menu
     * item is visible in 360 mode.
     */
    private static boolean isSupportCardboard = false;

    public DevicePlayController(Context ctx, PlayCtrl.IContentChangeCallback cb, PlayCtrl.IActivityContextCallback acb) {
        super(ctx, cb, acb);
        mAsyncThread = new QCL_EasyHandlerThread(mMessageCallback);
        // The VR SDK's tracking-sensor check, made once per construction, sets the static
        // cardboard flag for all instances.
        isSupportCardboard = (new TrackingSensorsHelper(mContext.getPackageManager()).areTrackingSensorsAvailable())?true:false;
    }

    @Override
    public void OnUIResponse(PlayCtrl.UIResponseEvent event) {
        // Response codes, matching the log text: 1 and 2 are the video surface becoming available
        // or destroyed, 3 and 4 the video 360 view, 5 and 6 the photo 360 view.
        switch(event.response){
            case 1:
                VideoPlayFragment.VideoSurfaces vs = (VideoPlayFragment.VideoSurfaces)event.object;
                Log.i("DevicePlayController", "OnUIResponse : VIDEO_SURFACE_AVAILABLE : "+vs.playSurface);
                // The VLC helper keeps the surface, and if play was requested before any surface
                // existed, it starts playback now.
                if(mVLCPlay != null) mVLCPlay.attachSurfaceView(vs);
                break;
            case 2:
                SurfaceView surface = (SurfaceView)event.object;
                Log.i("DevicePlayController", "OnUIResponse : VIDEO_SURFACE_DESTROY : "+surface);
                if(mVLCPlay != null) mVLCPlay.detachSurfaceView(surface);
                break;
            case 3:
                VideoVRView vrView = (VideoVRView)event.object;
                Log.i("DevicePlayController", "OnUIResponse : VIDEO_VR_VIEW_AVAILABLE : "+vrView);
                // Once the view is attached and the mode is VR_360, doPlay reloads the current
                // video into the 360 view. UI event 6 is posted after every mode switch in this
                // method.
                mVideoVR.attachVRView(vrView);
                mSubPlayMode = VR_360;
                doPlay();
                postUIEvent(6, null);
                break;
            case 4:
                Log.i("DevicePlayController", "OnUIResponse : VIDEO_VR_VIEW_DESTROY : ");
                mVideoVR.detachVRView();
                mSubPlayMode = SLIDE_SHOW;
                postUIEvent(6, null);
                // Leaving the video 360 view resumes the video in slideshow mode with zero delay,
                // but only if a position was saved. The handler checks that mIndex has not changed
                // since.
                if(mCurrentMedia!=null&&mCurrentMedia.vInfo!=null&&mCurrentMedia.vInfo.playTime>0)
                    sendDelayCheck(MSG_DELAY_CHECK, ARG_PLAY, mIndex, 0);
                break;
            case 5:
                PhotoVRView photoView = (PhotoVRView)event.object;
                Log.i("DevicePlayController", "OnUIResponse : PHOTO_VR_VIEW_AVAILABLE : "+photoView);
                mPhotoVR.attachVRView(photoView);
                mSubPlayMode = VR_360;
                postUIEvent(6, null);
                break;
            case 6:
                Log.i("DevicePlayController", "OnUIResponse : PHOTO_VR_VIEW_DESTROY : ");
                photoView = (PhotoVRView)event.object;
                // Only the photo view's listener is detached; the current photo stays, and the
                // mode returns to slideshow.
                mPhotoVR.detachVRView();
                mSubPlayMode = SLIDE_SHOW;
                postUIEvent(6, null);
                break;
        }
    }

    @Override
    public void setPlayList(MediaPlayListV2 list, int index){
        // Setting the flag makes the next jump load the item even when the new list starts at the
        // same index as before.
        super.setPlayList(list, index);
        mNewPlayListIncoming = true;
    }

    @Override
    public boolean checkListConsistent(){
        // Only the state is corrected here; index and media handling stay with the base class.
        boolean result = super.checkListConsistent();
        if(!result){
            // playing or paused falls back to stopped
            if(mState == 3 || mState == 5){
                mState = 0;
            }
        }
        return result;
    }

    @Override
    public boolean prepare(){
        // Read on every prepare, so a changed duration setting reaches the timer through
        // updateTimePeriod below.
        slidePeriodFromSetting = SystemConfig.getSlideShowDurationBySetting(mContext);
        // mState -1 marks the first preparation: build the timer and helpers. Later calls only
        // clear the list and index and return to stopped.
        if(mState == -1){
            mSlideshowTimer= new PeriodAsyncCountTimer(0, slidePeriodFromSetting , UpdateInterval) {
                @Override
                public void onStart() {
                    // The music list is loaded when the BGM has no content, or when
                    // CommonResource.loadBGMList asks for a reload. Loading happens only if the
                    // "enable_bgm" preference is true, which is the default.
                    if(!mBgm.hasContent() || CommonResource.loadBGMList){
                        mBgm.dispose();
                        SharedPreferences pref = SystemConfig.getQphotoPreference(mContext);
                        boolean enableBGM = pref.getBoolean("enable_bgm", true);
                        if(enableBGM){
                            String order = pref.getString("BGMOrder", "seq");
                            // Any "BGMOrder" value other than "seq" shuffles the music.
                            boolean shuffle = !order.equals("seq");
                            mBgm.prepare(shuffle);
                            BGMListHelper.loadBGM(mContext, mBgm);
                            // The global reload flag is cleared only after a load, so with music
                            // disabled the request stays pending until music is enabled.
                            CommonResource.loadBGMList = false;
                        }
                    }
                    // Music keeps playing across slides; it is only started when not already
                    // playing.
                    if(!mBgm.isPlaying()) {
                        mBgm.play();
                    }
                }

                @Override
                public void onTick(long current, long total) {
                    // Progress is posted with its last argument false, while the video listeners
                    // pass true.
                    postSeekStateEvent((int)current, (int)total, false);
                }

                @Override
                public void onFinish(boolean isCancel) {
                    Log.i("mSlideshowTimer", "isCancel : "+isCancel);
                    // A natural finish moves to the next photo. A cancellation resets the seek
                    // display and pauses the music instead of advancing.
                    if(!isCancel){
                        handleEndReach();
                    }else{
                        postRestSeek();
                        mBgm.pause();
                    }
                }
            };
            if(mVLCPlay == null){
                mVLCPlay = new VLCPlayHelper();
            }
            // Stops the underlying VLC player so a reused helper starts from a stopped state.
            mVLCPlay.prepare();
            if(mPhotoVR == null){
                mPhotoVR = new PhotoVRDisplayHelper();
            }
            if(mVideoVR == null){
                mVideoVR = new VideoVRDisplayHelper();
            }
            if(mBgm == null){
                mBgm= new BGM(true);
            }
            mState = 0;
        }else{
            mIndex = -1;
            mPlayList = null;
            mState = 0;
        }
        // Applies the current duration on every prepare, including the re-prepare branch, where
        // the timer already exists.
        mSlideshowTimer.updateTimePeriod(0, slidePeriodFromSetting , UpdateInterval);
        postStateEvent();
        return true;
    }

    @Override
    public void reset(){
        // Everything that could start playback later is cancelled first: the timer, any queued
        // delayed check and the URL task. After that the helpers are reset, which also detaches
        // the surface, closes any held descriptor and drops the 360 views.
        super.reset();
        mSlideshowTimer.cancel();
        mAsyncThread.useHandler().removeMessages(MSG_DELAY_CHECK);
        if(mTask!=null)
            mTask.cancelTask();
        mVLCPlay.reset();
        mPhotoVR.reset();
        mVideoVR.reset();
        if(mBgm!=null)
            mBgm.dispose();
        mState= 0;
    }

    @Override
    public void savePlayInfo(){
        // Copies the current video position into vInfo.playTime so that a later doPlay resumes
        // there. A position of 0 is skipped so an earlier saved time is kept. Before its first
        // progress callback the VLC helper reports -1, but doPlay only uses playTime when it is
        // positive.
        if(checkNoContent()) return;
        if(mSubPlayMode == SLIDE_SHOW){
            if(mCurrentMedia.type == 2 && mVLCPlay.getPosition() != 0){
                mCurrentMedia.vInfo.playTime = mVLCPlay.getPosition();
            }
        }else{
            if(mCurrentMedia.type == 2 && mVideoVR.getCurrentPosition() != 0){
                mCurrentMedia.vInfo.playTime = mVideoVR.getCurrentPosition();
            }
        }
    }

    @Override
    public void play(){
        // In slideshow mode, paused (5) resumes the VLC player. Stopped (0) starts the item: a
        // video first shows a dialog from VideoPlayBackUtilV2, and only its first listener plays
        // and sets state 3, so play returns with the state unchanged. Other states only repost the
        // current state.
        if(checkNoContent()) return;
        if(mSubPlayMode == SLIDE_SHOW){
            switch(mState){
                case 0:
                case 5:
                    if(mState==5)
                        mVLCPlay.play();
                    else{
                        if(mCurrentMedia.type==2){
                            VideoPlayBackUtilV2.showVideoDialogOnPlay(getContext(), mCurrentMedia, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doPlay();
                                    mState = 3;
                                    postStateEvent();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            return;
                        }else
                            doPlay();
                    }
                    mState = 3;
                    break;
            }
        }else{
            // In 360 mode only a paused 360 video is resumed. The helper's own state must be 5, so
            // a video that failed to load (state -1) is not restarted here.
            if(mSubPlayMode == VR_360 && mCurrentMedia.type == 2 && mVideoVR.getState() == 5){
                mVideoVR.play();
                mState = 3;
            }
        }
        postStateEvent();
    }
    @Override
    public void pause(){
        if(checkNoContent()) return;
        // Only a playing item can pause. A photo cannot pause: it goes through stop, which cancels
        // the slide timer and ends in state 0 instead of 5.
        if(mState==3){
            if(mSubPlayMode == SLIDE_SHOW){
                if(mCurrentMedia.type == 1){
                    stop();
                    return;
                }else if(mCurrentMedia.type==2){
                    mVLCPlay.pause();
                }
            }else{
                if(mCurrentMedia.type == 1){
                    stop();
                    return;
                }else if(mCurrentMedia.type==2){
                    mVideoVR.pause();
                }
            }
            mState = 5;
            postStateEvent();
        }
    }

    @Override
    public void prev(){
        // Sequential order wraps around: with 5 items, prev from index 0 goes to 4. In random
        // order prev uses the same getRandomNext as next.
        if(checkNoContent()) return;
        if(mListOrder.equals("seq")) {
            int prevIndex=mIndex-1;
            jump(prevIndex<0?mPlayList.size()-1:prevIndex);
        }else
            jump(mPlayList.getRandomNext(mIndex));
    }

    @Override
    public void next(){
        if(checkNoContent()) return;
        // With 5 items, next from index 4 wraps to 0. Both directions go through jump, which
        // ignores the call if the target equals mIndex and no new list is pending.
        if(mListOrder.equals("seq")) {
            int nextIndex=mIndex+1;
            jump(nextIndex>=mPlayList.size()?0:nextIndex);
        }else
            jump(mPlayList.getRandomNext(mIndex));
    }

    public void handleEndReach(){
        // Shared end-of-item path for the slideshow timer and the VLC end callback. In sequential
        // order it goes through next and its wrap-around.
        if(mListOrder.equals("seq")) {
            next();
        }else
            jump(mPlayList.getRandomNext(mIndex));
    }

    @Override
    public void seek(int cmd){
        if(checkNoContent()) return;
        if(mCurrentMedia==null) return;
            // Only videos seek. A real-time stream is restarted by doPlay with playTime set to the
            // target, because AsyncVideoPlayTask then builds a URL that begins at that position.
            // Other videos seek inside the active player.
            if(mCurrentMedia.type == 2) {
                if(mSubPlayMode == SLIDE_SHOW) {
                    PlayInfo.VideoInfo vInfo = mCurrentMedia.vInfo;
                    if (vInfo.isRealTime()) {
                        vInfo.playTime = cmd;
                        doPlay();
                    }else{
                        mVLCPlay.seek(cmd);
                    }
                }else{
                    mVideoVR.seek(cmd);
                }
            }
    }
    @Override
    public void stop(){
        if(checkNoContent()) return;
        // Stop acts only while playing. Videos are paused instead, keeping their position; only
        // photos return to state 0, and in slideshow mode their timer is cancelled.
        if(mState==3 && mCurrentMedia!=null){
            if(mSubPlayMode == SLIDE_SHOW){
                switch (mCurrentMedia.type){
                    case 1:
                        mSlideshowTimer.cancel();
                        break;
                    case 2:
                        pause();
                        return;
                }
            }else{
                if(mCurrentMedia.type==2){
                    pause();
                    return;
                }
            }
            mState = 0;
            postStateEvent();
        }
    }
    @Override
    public void jump(int index){
        if(checkNoContent()) return;
        // An index outside the list is ignored and leaves mNewPlayListIncoming set, so a later
        // valid jump to the current index still loads.
        if(index!=mIndex || mNewPlayListIncoming){
            if(index<0 || index>=mPlayList.size()) return;
            mNewPlayListIncoming = false;
            // The previous PlayInfo is reset before the current item is replaced, then
            // handleContentChange decides whether and when to play.
            if(mCurrentMedia!=null)
                mCurrentMedia.reset();
            mIndex= index;
            mCurrentMedia= mPlayList.get(mIndex);
            handleContentChange();
            postStateEvent();
        }
    }
    private void handleContentChange(){
        // An open option dialog belongs to the previous item, so it is dismissed before anything
        // else.
        if(mActivatedDialog != null){
            mActivatedDialog.dismiss();
            mActivatedDialog = null;
        }
        if(mCurrentMedia==null) return;
        checkFaceAlbumState();
        // Fetches face rectangles for the new photo, or clears them, and resets the seek display
        // before playback is decided.
        postRestSeek();
        if(mSubPlayMode == SLIDE_SHOW){
            // 0: stopped, 3: playing, 5: paused
            switch(mState){
                case 0:
                case 5:
                    // Moving while stopped or paused leaves the new item stopped, except a video
                    // with a saved position, which resumes at once.
                    mState=0;
                    if(mCurrentMedia.type == 2 && mCurrentMedia.vInfo.playTime > 0){
                        doPlay();
                        mState = 3;
                        postStateEvent();
                    }
                    // 360 content asks for the 360 view automatically after the default delay.
                    // This needs device support, and the item must be a local file or the current
                    // server must report feature 4.
                    if( mCurrentMedia.isVRContent()
                            && QCL_AndroidDevice.isDeviceSupport360Viewer()
                            && (mCurrentMedia.isLocalFile() || QPhotoManager.getInstance().getCurrentServer().isSupport(4L))
                    ) {
                        sendDelayCheck(MSG_DELAY_CHECK, ARG_REQUEST_VR, mIndex);
                    }
                    break;
                case 3:
                    // While playing, the new item starts after DELAY_TIME. sendDelayCheck drops
                    // any earlier pending message and the handler checks the index, so fast
                    // repeated navigation plays only the final item.
                    sendDelayCheck(MSG_DELAY_CHECK, ARG_PLAY, mIndex);
                    break;
            }
        }else{
            // A content change in 360 mode drops back to slideshow mode, then runs again so the
            // new item is handled on the slideshow path.
            switch(mSubPlayMode){
                case VR_360:
                    mSubPlayMode = SLIDE_SHOW;
                    handleContentChange();
                    break;
            }
        }
    }

    private void checkFaceAlbumState(){
        // Cancels any pending request first so an older photo's faces cannot arrive for the new
        // one.
        if(mFaceTask!=null)
            mFaceTask.cancelTask();
        // Non-photos, or the face display being switched off, post UI event 12 instead of
        // fetching. Otherwise the result comes back as event 11 from AsyncGetFaceRectTask.
        if(mCurrentMedia==null || mCurrentMedia.type!=1
                || !SystemConfig.SHOW_FACE_RECT){
            postUIEvent(12, null);
            return;
        }
        mFaceTask = new AsyncGetFaceRectTask();
        mFaceTask.execute(mCurrentMedia.entry.getId());
    }

    private void sendDelayCheck(int msg, int arg, int index){
        // Default delay of DELAY_TIME (300 ms).
        sendDelayCheck(msg,arg,index,DELAY_TIME);
    }

    private void sendDelayCheck(int msg, int arg, int index, long delay){
        // Every pending MSG_DELAY_CHECK is removed first, so at most one delayed check is ever
        // queued and a new one replaces, for example, a pending VR request.
        mAsyncThread.useHandler().removeMessages(MSG_DELAY_CHECK);
        Message m = getMessage(msg, arg, index);
        mAsyncThread.useHandler().sendMessageDelayed(m, delay);
    }

    private Message getMessage(int what, int arg, int arg2){
        // Message.obtain takes a message from Android's pool. arg1 carries the action and arg2 the
        // playlist index at scheduling time.
        Message m = Message.obtain();
        m.what = what;
        m.arg1 = arg;
        m.arg2 = arg2;
        return m;
    }

    /**
     * Runs on the handler of mAsyncThread and switches on arg1, not on what.
     */
    private Handler.Callback mMessageCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.arg1){
                case ARG_PLAY:
                    // A play request is dropped if the user has moved on since it was queued,
                    // because its stored index no longer equals mIndex.
                    if(msg.arg2 ==mIndex){
                        doPlay();
                    }
                    break;
                case ARG_REQUEST_VR:
                    // The VR request has no index check. It asks for the photo view (1026) or the
                    // video view (1025) according to the item current at delivery.
                    switch(mCurrentMedia.type){
                        case 1:
                            postUIEvent(1026, null);
                            break;
                        case 2:
                            postUIEvent(1025, null);
                            break;
                    }
                    break;
            }
            return true;
        }
    };

    private void doPlay() {
        // Pending delayed checks and any running URL task are cancelled first, so an earlier
        // request cannot start another item after this one.
        mAsyncThread.useHandler().removeMessages(MSG_DELAY_CHECK);
        if(mTask!=null) {
            mTask.cancelTask();
            mTask  = null;
        }
        SharedPreferences prefs = SystemConfig.getQphotoPreference(mContext);
        mListOrder = prefs.getString("SlideShowOrder", "seq");
        // The random-order sequence is prepared when the stored order is "ren". Any other value
        // resets it.
        if(mListOrder.equals("ren")) {
            mPlayList.prepareRandomNext();
        } else {
            mPlayList.resetRandom();
        }
        switch (mCurrentMedia.type){
            case 1:
                mSlideshowTimer.start();
                break;
            case 2:
                // Starting a video stops the photo timer and pauses the current VLC output before
                // the new location is set.
                mSlideshowTimer.cancel();
                mVLCPlay.pause();
                if(mCurrentMedia.isLocalFile()){
                    long playTime = 0;
                    // Only a positive saved time is used as the start position; 0 or -1 start from
                    // the beginning.
                    if(mCurrentMedia.vInfo.playTime>0)
                        playTime = mCurrentMedia.vInfo.playTime;
                    String url = mCurrentMedia.entry.getPlayUrl();
                    switch (mSubPlayMode){
                        case SLIDE_SHOW:
                            if(url.startsWith("content://")){
                                doVideoAsyncPlay();
                            }else{
                                mVLCPlay.setPlayLocation(url ,playTime);
                                mVLCPlay.play();
                            }
                            break;
                        case VR_360:
                            mVideoVR.showVRVideo(url , playTime);
                            break;
                    }
                }else{
                    // Server items always resolve their play URL off the main thread.
                    doVideoAsyncPlay();
                }
                break;
        }
    }

    private void doVideoAsyncPlay() {
        // The task records at creation whether the 360 path is active, which decides whether HLS
        // is requested. onPostExecute, however, switches on mSubPlayMode as it is when the task
        // finishes.
        mTask = new AsyncVideoPlayTask(mSubPlayMode == VR_360);
        mTask.execute(mCurrentMedia);
    }
    /**
     * Turns a PlayInfo into a playable location in the background and then hands it to the VLC or
     * VR helper. An empty or null result starts nothing.
     */
    private class AsyncVideoPlayTask extends AsyncTask<PlayInfo, Void, String> {
        PlayInfo mInfo = null;
        /**
         * Lets cancelTask abort the HTTP requests made through the session acquired in
         * doInBackground.
         */
        QtsHttpCancelController mCancelController = null;
        /**
         * HLS transaction id; it stays empty unless an HLS URL was requested, and onPostExecute
         * uses it to choose the keep-alive path.
         */
        String mHlsTId = "";
        boolean is360 = false;
        /**
         * Descriptor this task still owns. It is handed to the VLC helper on success; otherwise
         * closeUnusedDescriptor closes it.
         */
        ParcelFileDescriptor mPfd = null;

        public AsyncVideoPlayTask(boolean is360){
            this.is360 = is360;
        }

        @Override
        protected void onPreExecute(){
            // UI event 2 is posted before work begins. Event 3 follows on cancellation and from
            // the player callbacks.
            postUIEvent(2, null);
        }

        @Override
        protected String doInBackground(PlayInfo... params) {
            mInfo = params[0];
            PlayInfo.VideoInfo vInfo = mInfo.vInfo;
            boolean transferred = false;
            String url = "";
            if(mInfo.isFromOtherApp){
                url = mInfo.entry.getPlayUrl();
                if(url.startsWith("content://")){
                    Uri uri =Uri.parse(url);
                    ParcelFileDescriptor parcelFileDescriptor=null;
                    try {
                        parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    FileDescriptor fd = null;
                    if(parcelFileDescriptor!=null){
                        fd = parcelFileDescriptor.getFileDescriptor();
                        // The descriptor goes into both vInfo.fd and mPfd: the first decides the
                        // play path in onPostExecute, the second keeps the ParcelFileDescriptor
                        // alive until ownership passes to the player.
                        vInfo.fd=fd;
                        mPfd = parcelFileDescriptor;
                    }
                }
            }else {
                QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                // Without a current server the task returns null, and onPostExecute then starts
                // nothing.
                if (server == null || mInfo == null) {
                    return null;
                }
                mCancelController = new QtsHttpCancelController();
                QBW_CommandResultController resultController = mCancelController.getCommandResultController();
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, resultController);
                long playTime = vInfo.playTime;
                url = VideoPlayBackUtilV2.getVideoPlayUrl(session, mInfo.entry, vInfo.quality);
                // Real-time streams either get an HLS URL, when the server supports feature 4 and
                // 360 is wanted, or get the resume position added to the URL. In that case
                // subtitles are downloaded from the same position so they line up with a stream
                // that starts there.
                if (vInfo.isRealTime()) {
                    if (server.isSupport(4L) && is360) {
                        mHlsTId = VideoPlayBackUtilV2.getHLSTid();
                        url = VideoPlayBackUtilV2.getVideoHLSUrl(session, mInfo.entry, mHlsTId, vInfo.quality);
                        Log.i("AsyncVideoPlayTask", "HLS url:" + url);
                    } else {
                        url = VideoPlayBackUtilV2.appendRealTimeSeekPosition(url, playTime);
                        List<SubtitleInfoItem> list = VideoPlayBackUtilV2.downloadSubtitle(mContext, session, mInfo.entry, playTime);
                        // The subtitle list is stored before the location is set, because
                        // setPlayLocation with a URL imports every stored subtitle.
                        mVLCPlay.updateSubtitleList(list);
                    }
                } else {
                    List<SubtitleInfoItem> list = VideoPlayBackUtilV2.downloadSubtitle(mContext, session, mInfo.entry, 0);
                    mVLCPlay.updateSubtitleList(list);
                }
                // An https 360 URL is rerouted through the transfer server. Any other URL goes to
                // TLS_1_3_URL_Transfer, so one URL is rerouted at most once.
                if (is360 && url.startsWith("https://")) {
                    url = CommonResource.getUrlFromTransferHttpServer(mContext, url, server.getUniqueID());
                    transferred = true;
                }
                if (!transferred) {
                    url = TLS_1_3_URL_Transfer(url, server, session);
                }
            }
            return url;
        }

        @Override
        protected void onCancelled() {
            postUIEvent(3, null);
            closeUnusedDescriptor();
        }

        private void closeUnusedDescriptor(){
            // mPfd is null once ownership has passed to the VLC helper, so this only closes a
            // descriptor nobody took.
            if(mPfd!=null){
                try {
                    mPfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mPfd = null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // A null or empty path, for example when no server was available, starts nothing, but
            // an unused descriptor is still closed below.
            if(path!=null&&!path.isEmpty()&&mInfo!=null){
                PlayInfo.VideoInfo vi = mInfo.vInfo;
                long playTime = vi.playTime;
                switch (mSubPlayMode){
                    case SLIDE_SHOW:
                        if(vi.isRealTime()){
                            // For real-time streams the entry's duration string is parsed as whole
                            // seconds and scaled by 1000; "125" gives a total of 125000. A nonzero
                            // total makes the helper add the start offset to every reported
                            // position.
                            int totalSecond = Integer.parseInt(mInfo.entry.getDuration());
                            mVLCPlay.setPlayLocation(path,playTime, totalSecond*1000);
                        }else{
                            if(vi.fd!=null) {
                                // Descriptor playback hands the ParcelFileDescriptor to the
                                // helper, which closes it when replaced. Clearing mPfd keeps
                                // closeUnusedDescriptor from closing it.
                                mVLCPlay.setPlayLocation(vi.fd, playTime);
                                mVLCPlay.holdDescriptor(mPfd);
                                mPfd = null;
                            } else
                                mVLCPlay.setPlayLocation(path ,playTime);
                        }
                        mVLCPlay.play();
                        break;
                    case VR_360:
                        // An HLS transaction id sends the file id and tid along, so the 360 helper
                        // keeps the server stream alive while it plays.
                        if(!mHlsTId.isEmpty()) {
                            mVideoVR.showVRVideo(path, playTime, mInfo.fileId, mHlsTId);
                        }else {
                            mVideoVR.showVRVideo(path, playTime);
                        }
                        break;
                }
            }
            closeUnusedDescriptor();
        }

        public void cancelTask(){
            // The cancel controller exists only after doInBackground reached the server branch.
            // cancel(true) also interrupts the worker thread.
            if(mCancelController!=null)
                mCancelController.setCancel();
            cancel(true);
        }
    }

    /**
     * Wraps VlcVideoPlayer. It holds the resume offset, delays playback until a surface is
     * attached, and owns the ParcelFileDescriptor being played.
     */
    private class VLCPlayHelper{
        int internalState=0;
        VlcVideoPlayer mVideoPlayer = null;
        String playLocation="";
        FileDescriptor mPlayFd = null;
        ParcelFileDescriptor mPlayPfd = null;
        /**
         * Last position reported by the player; -1 after a new location until the first progress
         * callback.
         */
        long position = -1;
        /**
         * Resume offset. For ordinary media it is applied once by a seek in onPlaying. For
         * real-time streams (totalLength nonzero) the stream already starts there, so it is added
         * to reported positions instead.
         */
        long startPlayAtPosition = 0;
        /**
         * Nonzero only for real-time streams, set from the entry duration. It replaces the
         * player's own total, which covers just the part after the offset.
         */
        long totalLength = 0;
        VideoPlayFragment.VideoSurfaces mVideoSurface = null;
        boolean waitSurfaceAndPlay = false;
        protected ArrayList<SubtitleInfoItem> mSubtitleList = new ArrayList<SubtitleInfoItem>();
        private VlcVideoPlayer.VlcPlayListener mListener = new VlcVideoPlayer.VlcPlayListener() {
            @Override
            public void onSeekChange(long positionChanged, long total) {
                // Repeated positions are dropped to avoid redundant seek events. For a real-time
                // stream started at 60000 with a total of 125000, a player position of 5000 is
                // posted as 65000 of 125000.
                if(position == positionChanged){
                    return;
                }
                position = positionChanged;
                if(totalLength!=0) {
                    postSeekStateEvent((int) (position + startPlayAtPosition), (int) (totalLength), true);
                }
                else{
                    postSeekStateEvent((int)positionChanged, (int)total, true);
                }
            }

            @Override
            public void onEndReach() {
                Log.i("VLCPlayHelper", "onEndReach()");
                // The end of a video advances the playlist the same way a finished photo timer
                // does.
                handleEndReach();
            }

            @Override
            public void onMediaChange() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onPlaying() {
                postUIEvent(3, null);
                // If the controller was paused while the media was still starting, playback is
                // paused again as soon as it begins.
                if(mState==5){
                    mVideoPlayer.pause();
                }
                // The deferred resume seek runs once, on the first onPlaying, and only for
                // ordinary media; the offset is then cleared so later onPlaying calls do not seek
                // again.
                if(startPlayAtPosition>0 && totalLength ==0){
                    mVideoPlayer.seek(startPlayAtPosition);
                    startPlayAtPosition = 0;
                }
            }

            @Override
            public void onError() {
                postUIEvent(3, null);
                // Errors clear the event-2 indicator like a normal start does, and also report
                // PlayerUIEvent 8 through MediaPlayerManagerV2.
                MediaPlayerManagerV2.getInstance().postEvent(new PlayerUIEvent(8));
            }
        };

        VLCPlayHelper(){
            mVideoPlayer = new VlcVideoPlayer(mContext);
            mVideoPlayer.setListener(mListener);
        }

        public void setPlayLocation(String url, long startAtPosition){
            setPlayLocation(url, startAtPosition, 0);
        }

        /**
         * Each URL location resets the reported position to -1 and releases any held descriptor.
         * It then imports the subtitle list stored by updateSubtitleList into the new media.
         */
        public void setPlayLocation(String url, long startAtPosition, long totalLength){
            startPlayAtPosition = startAtPosition;
            position = -1;
            playLocation = new String(url);
            if(totalLength == 0) {
                mVideoPlayer.setMedia(playLocation);
            }else{
                mVideoPlayer.setMedia(playLocation, false);
            }
            this.totalLength = totalLength;
            holdDescriptor(null);
            for(SubtitleInfoItem item : mSubtitleList){
                mVideoPlayer.addImportSubTittle(item.getSubtitleDisplayName(), item.getSubtitleFilePath());
            }
        }
        /**
         * Descriptor playback does not change totalLength or import subtitles. The caller then
         * passes the matching ParcelFileDescriptor to holdDescriptor.
         */
        public void setPlayLocation(FileDescriptor descriptor, long startAtPosition){
            startPlayAtPosition = startAtPosition;
            position = -1;
            mPlayFd = descriptor;
            mVideoPlayer.setMedia(descriptor, true);
        }

        private void holdDescriptor(ParcelFileDescriptor pfd){
            // The previously held descriptor is closed unless it is the same object being held
            // again. Passing null just releases it, and close failures are only logged.
            if(mPlayPfd!=null && mPlayPfd!=pfd){
                try {
                    mPlayPfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mPlayPfd = pfd;
        }

        public void updateSubtitleList(List<SubtitleInfoItem> list){
            // Replaces the stored list; null leaves it empty.
            mSubtitleList.clear();
            if(list==null)
                return;
            mSubtitleList.addAll(list);
        }

        public void refreshSubtitleAndTrack(){
            mVideoPlayer.updateSupTitleAndAudioTrack();
        }


        void prepare(){
            mVideoPlayer.stop();
        }
        void play(){
            // Returns at once; attachSurfaceView starts playback when the surface arrives.
            if(mVideoSurface==null){
                // no surface yet: request one and play once it is attached
                postUIEventOnHanler(1024, null);
                waitSurfaceAndPlay = true;
            }else
                mVideoPlayer.play();
        }
        void seek(long cmd){
            mVideoPlayer.seek(cmd);
        }
        void pause(){
            mVideoPlayer.pause();
        }
        long getPosition(){
            // Reports the absolute position: 5000 with a start of 60000 gives 65000 for a
            // real-time stream. Ordinary media returns the raw value, which is -1 before the first
            // callback.
            if(totalLength == 0)
                return position;
            else
                return startPlayAtPosition + position;
        }

        public void importSubTittle(String filename, String fullPath){
            mVideoPlayer.addImportSubTittle(filename, fullPath);
        }
        public void setAudioTarck(int id){
            mVideoPlayer.setAudioTrack(id);
        }
        public String[] getAudioTracks(){
            return mVideoPlayer.getAudioTrackNameList();
        }
        public int getAudioTrackIndex(){
            return mVideoPlayer.getAudioTrackIndex();
        }
        public void setSubTrack(int id){
            mVideoPlayer.setSubTittleTrack(id);
        }
        public String[] getSubTracks(){
            return mVideoPlayer.getSubTittleNameList();
        }
        public int getSubTrackIndex(){
            return mVideoPlayer.getSubTrackIndex();
        }

        void stop(){
            mVideoPlayer.stop();
        }

        void attachSurfaceView(VideoPlayFragment.VideoSurfaces vs){
            Log.i("VLCPlayHelper", "attachSurfaceView :"+vs.playSurface);
            mVideoSurface = vs;
            mVideoPlayer.attachSurfaceView(mVideoSurface.playSurface, mVideoSurface.subtitleSurface);
            // A play call made before the surface existed is carried out now, and only once.
            if(waitSurfaceAndPlay){
                waitSurfaceAndPlay = false;
                mVideoPlayer.play();
            }
        }

        void detachSurfaceView(SurfaceView sv){
            Log.i("VLCPlayHelper", "detachSurfaceView :"+sv);
            detachSurfaceView();
        }
        void detachSurfaceView(){
            Log.i("VLCPlayHelper", "detachSurfaceView()");
            // The player is stopped before the surface is removed, and the surface reference is
            // cleared so the next play waits for a new one.
            mVideoPlayer.stop();
            mVideoSurface = null;
            postRestSeek();
            mVideoPlayer.detachSurfaceView();
        }

        public void reset() {
            // Besides detaching, it clears the media, closes any held descriptor and zeroes the
            // offsets so the next location starts clean.
            detachSurfaceView();
            mVideoPlayer.clearMediaInfo();
            holdDescriptor(null);
            position = 0;
            totalLength = 0;
            startPlayAtPosition = 0;
        }

        void release(){}
    }

    /**
     * Drives a VideoVRView. mInternalState is -1 with nothing loaded or after an error, 3 while
     * playing and 5 while paused. The controller's play only resumes from 5.
     */
    private class VideoVRDisplayHelper {
        VideoVRView mVrView=null;
        long position = -1;
        long startAtPosition = 0;
        /**
         * Set by each load so that only the first load success applies the resume position and the
         * controller state.
         */
        boolean waitFirstTimeLoadSuccess=false;
        HLSKeepAliveHelper mHlsHelper = new HLSKeepAliveHelper();
        int mInternalState = -1;

        public void attachVRView(VideoVRView vrView) {
            mVrView = vrView;
            mVrView.setOnVideoVRListener(mListener);
        }

        public void detachVRView() {
            if(mVrView!=null)
                mVrView.setOnVideoVRListener(null);
            // Stopping keep-alive also sends one stop request if an HLS stream is active, so
            // detaching ends the server stream.
            mHlsHelper.stopHldKeepAlive();
            position = -1;
            startAtPosition = 0;
            mVrView = null;
            mInternalState = -1;
        }

        public void showVRVideo(String url, long start){
            showVRVideo(url, start, null, null);
        }

        public void showVRVideo(String url, long start, String fid, String tid){
            startAtPosition = start;
            // The HLS keep-alive starts before the view is checked, then the view loads the HLS
            // URL with its extra arguments. Without a view nothing is loaded.
            if(fid!=null && tid!=null){
                mHlsHelper.startHlsKeepAlive(fid, tid);
                if(mVrView!=null){
                    mVrView.loadVideo(url, 2, 1);
                    waitFirstTimeLoadSuccess=true;
                }
            }else {
                if (mVrView != null) {
                    mVrView.loadVideo(url);
                    waitFirstTimeLoadSuccess = true;
                }
            }
        }

        VideoVRView.OnVideoVRListener mListener = new VideoVRView.OnVideoVRListener() {
            @Override
            public void onVideoVRLoadSuccess() {
                Log.i("VideoVRDisplayHelper", "onVideoVRLoadSuccess()");
                postUIEvent(3, null);
                // After the first success the video seeks to the saved start and then matches the
                // controller: it plays if mState is 3 and pauses otherwise, so a pause made during
                // loading holds.
                if(waitFirstTimeLoadSuccess) {
                    waitFirstTimeLoadSuccess = false;
                    if (startAtPosition > 0) {
                        seek(startAtPosition);
                        startAtPosition = 0;
                    }
                    if(mState == 3) {
                        play();
                    }else
                        pause();
                }
            }

            @Override
            public void onVideoVRLoadError(String s) {
                Toast.makeText(mContext, R.string.encountered_error_title, Toast.LENGTH_SHORT).show();
                postUIEvent(3, null);
                // The error resets the helper to -1, so the controller's play will not try to
                // resume this video.
                mInternalState = -1;
            }

            @Override
            public void onVideoVRClick() {
                if(mVrView==null)
                    return;
                // In cardboard mode a tap toggles play and pause through the controller so mState
                // follows. Outside cardboard mode it posts UI event 9.
                if(mVrView.isCardboardMode()){
                    if(mVrView.isVideoPaused()) {
                        DevicePlayController.this.play();
                    }else
                        DevicePlayController.this.pause();
                }else{
                    postUIEvent(9, null);
                }
            }

            @Override
            public void onVideoVRDisplayModeChanged(int mode) {
                // Mode 1 posts UI event 7 and mode 3 posts 8. switchCardboardMode treats 3 as
                // cardboard mode, and other modes post nothing.
                switch(mode){
                    case 1:
                        postUIEvent(7, null);
                                break;
                    case 3:
                        postUIEvent(8, null);
                        break;
                }
            }

            @Override
            public void onVideoVRNewFrame() {
                if(mVrView==null)
                    return;
                // Positions go through getCurrentPosition, so the first 500 show as 0. Unchanged
                // positions are not reposted.
                long pos = mVideoVR.getCurrentPosition();
                if(position == pos){
                    return;
                }
                position = pos;
                postSeekStateEvent((int)position, (int)mVrView.getDuration(), true);
            }

            @Override
            public void onVideoVRCompletion() {
                // Completion rewinds to 0 and leaves the video paused in both the helper and the
                // controller, instead of moving to the next item the way the VLC path does.
                position = 0;
                seek(position);
                mVrView.pauseVideo();
                mInternalState = 5;
                mState = 5;
                postSeekStateEvent((int)position, (int)mVrView.getDuration(), true);
                postStateEvent();
            }
        };

        public void switchCardboardMode() {
            if(mVrView!=null){
                // Toggles cardboard mode by checking whether display mode 3 is active.
                if(mVrView.getDisplayMode() != 3)
                    mVrView.enableCardboardMode(true);
                else
                    mVrView.enableCardboardMode(false);
            }
        }

        public int getState() {
            return mInternalState;
        }

        public void play() {
            if(mVrView!=null) {
                mVrView.playVideo();
                mInternalState = 3;
            }
        }

        public void pause() {
            if (mVrView != null) {
                mVrView.pauseVideo();
                mInternalState = 5;
            }
        }

        public void seek(long cmd) {
            if(mVrView!=null) {
                mVrView.seekTo(cmd);
            }
        }

        public void reset(){
            detachVRView();
        }

        public long getCurrentPosition(){
            long result = 0;
            if(mVrView!=null) {
                result = mVrView.getCurrentPosition();
                // Positions up to VR_PAUSE_START_INTERVAL count as 0: 400 gives 0 and 1200 gives
                // 1200. Callers that skip zero positions therefore keep the earlier saved time.
                // Without a view the result is 0.
                if(result<=VR_PAUSE_START_INTERVAL)
                    result = 0;
            }
            return result;
        }

        /**
         * Keeps a server HLS transaction alive on its own handler thread. It sends keepHLSAlive
         * every KEEP_ALIVE_DELAY (7000 ms) until stopped, then sends one stopHLSStream for the
         * same file and tid.
         */
        private class HLSKeepAliveHelper{
            final int MSG_KEEP_ALIVE=0;
            final int MSG_STOP=1;
            final long KEEP_ALIVE_DELAY = 7000;
            HLSData mData = null;
            QCL_EasyHandlerThread mKeepAliveThread=null;
            private QtsHttpCancelController mCancelController = new QtsHttpCancelController();

            public HLSKeepAliveHelper() {
                mKeepAliveThread = new QCL_EasyHandlerThread(handleKeepAliveThread);
            }

            private class HLSData{
                private String mFileId = null;
                private String mTid = null;
                public HLSData(String fid, String tid){
                    // Copies both ids. They must be non-null, which showVRVideo checks before
                    // starting keep-alive.
                    mFileId = new String(fid);
                    mTid = new String(tid);
                }
            }

            Handler.Callback handleKeepAliveThread = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The current server is looked up for every message, and the shared cancel
                    // controller is reset before each request.
                    QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
                    PhotoStationAPI ps = new PhotoStationAPI(mContext, server);
                    mCancelController.reset();
                    HLSData data = (HLSData)msg.obj;
                    switch(msg.what){
                        case MSG_KEEP_ALIVE:
                            ps.keepHLSAlive(data.mFileId, data.mTid, mCancelController);
                            // Each keep-alive schedules the next one with the same data, so the
                            // cycle runs until stopHldKeepAlive removes the pending message.
                            mKeepAliveThread.useHandler().sendMessageDelayed(getHSLMessage(MSG_KEEP_ALIVE, data), KEEP_ALIVE_DELAY);
                            break;
                        case MSG_STOP:
                            ps.stopHLSStream(data.mFileId, data.mTid, mCancelController);
                            break;
                    }
                    return true;
                }
            };

            private Message getHSLMessage(int type, HLSData hlsData){
                Message m = Message.obtain();
                m.what = type;
                m.obj = hlsData;
                return m;
            }

            public void startHlsKeepAlive(String fid, String tid){
                // Starting a new stream first stops the old one, so its server transaction gets a
                // stop request. The first keep-alive is sent only after the full 7000 ms delay.
                if(mData!=null){
                    stopHldKeepAlive();
                    mData = null;
                }
                mData = new HLSData(fid, tid);
                mKeepAliveThread.useHandler().sendMessageDelayed(getHSLMessage(MSG_KEEP_ALIVE, mData), KEEP_ALIVE_DELAY);
            }
            public void stopHldKeepAlive(){
                // Only queued keep-alives are removed by what. The stop message is sent after that
                // removal, and is not subject to it.
                mKeepAliveThread.useHandler().removeMessages(MSG_KEEP_ALIVE);
                if(mData!=null)
                    mKeepAliveThread.useHandler().sendMessage(getHSLMessage(MSG_STOP, mData));
                mData = null;
            }
        }
    }
    /**
     * Attaches the photo 360 view and relays its taps and display-mode changes as UI events. Load
     * results are only logged.
     */
    private class PhotoVRDisplayHelper{
        PhotoVRView mVrView=null;

        public void attachVRView(PhotoVRView vrView) {
            mVrView = vrView;
            mVrView.setOnPhotoVRListener(mListener);
        }

        public void detachVRView() {
            if(mVrView!=null) {
                mVrView.setOnPhotoVRListener(null);
                mVrView = null;
            }
        }

        PhotoVRView.OnPhotoVRListener mListener = new PhotoVRView.OnPhotoVRListener() {
            @Override
            public void onPhotoVRLoadSuccess() {
                Log.i("PhotoVRDisplayHelper", "onPhotoVRLoadSuccess()");
            }

            @Override
            public void onPhotoVRLoadError(String s) {
                Log.i("PhotoVRDisplayHelper", "onPhotoVRLoadError()");
            }

            @Override
            public void onPhotoVRClick() {
                if(mVrView==null)
                    return;
                // Outside cardboard mode a tap posts UI event 9; in cardboard mode taps do
                // nothing.
                if(!mVrView.isCardboardMode()){
                    postUIEvent(9, null);
                }
            }

            @Override
            public void onPhotoVRDisplayModeChanged(int mode) {
                // Same mapping as for video: mode 1 posts 7 and mode 3 posts 8.
                switch(mode){
                    case 1:
                        postUIEvent(7, null);
                        break;
                    case 3:
                        postUIEvent(8, null);
                        break;
                }
            }
        };

        public void switchCardboardMode() {
            if(mVrView!=null){
                if(mVrView.getDisplayMode() != 3)
                    mVrView.enableCardboardMode(true);
                else
                    mVrView.enableCardboardMode(false);
            }
        }

        public void reset(){ detachVRView(); }
    }

    /**
     * A null session leaves the URL unchanged. When compareNASFWversion of "5.0.0" against the
     * session's firmware version returns 0 or more, a non-empty https URL is rerouted through the
     * transfer HTTP server keyed by the server's unique id. Otherwise it is returned as it is.
     */
    private String TLS_1_3_URL_Transfer(String url, QCL_Server server, QCL_Session session){
        if(session!=null&&QCL_FirmwareParserUtil.compareNASFWversion("5.0.0", session.getFirmwareVersion())>=0){
            if(url!=null && !url.isEmpty()){
                if(url.startsWith("https")){
                    url = CommonResource.getUrlFromTransferHttpServer(mContext, url, server.getUniqueID());
                    DebugLog.log("TLS 1.3 transfer URL to :" + url);
                }
            }
        }
        return url;
    }

    @Override
    public boolean handleVolumeDialog(Activity activity) {
        // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for the music stream without
        // changing the level.
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME,
                AudioManager.FLAG_SHOW_UI);
        return true;
    }

    @Override
    public PlayStateEvent getCurrentPlayState(){
        // Fresh snapshot of the current state and index.
        return new PlayStateEvent(mState, mIndex);
    }

    @Override
    public boolean adjustMenuByState(Menu menu, MenuInflater inflater){
        if(mCurrentMedia==null) return true;
        // The 360 item appears for 360 content, or when the setting asks for it always. It is
        // hidden without device support and shown for local files or servers with feature 4;
        // otherwise its visibility is left as it was. The menu must contain the 360, multizone,
        // media route and cardboard items, because those lookups are not null-checked.
        if(mCurrentMedia.isVRContent() || SystemConfig.alwaysShow360Icon(mContext)) {
            MenuItem item360 = menu.findItem(R.id.action_360_mode);
            if(!QCL_AndroidDevice.isDeviceSupport360Viewer()){
                item360.setVisible(false);
            }else if(mCurrentMedia.isLocalFile()){
                item360.setVisible(true);
            }else if(QPhotoManager.getInstance().getCurrentServer().isSupport(4L)){
                item360.setVisible(true);
            }

            switch (mSubPlayMode){
                case SLIDE_SHOW:
                    item360.setIcon(R.drawable.qbu_ic_actionbar_360);
                    break;
                // In 360 mode the multizone, media route and delete items are hidden, and the
                // cardboard item follows the tracking-sensor check.
                case VR_360:
                    item360.setIcon(R.drawable.qbu_ic_actionbar_360_active);
                    MenuItem s = menu.findItem(R.id.action_select_multizone_device);
                    s.setVisible(false);
                    MenuItem m = menu.findItem(R.id.media_route_menu_item);
                    m.setVisible(false);
                    MenuItem cardboard = menu.findItem(R.id.action_360_cardboard);
                    cardboard.setVisible(isSupportCardboard);
                    MenuItem deleteItem = menu.findItem(R.id.delete);
                    if (deleteItem != null){
                        deleteItem.setVisible(false);
                    }
                    break;
            }
        }
        MenuItem mapItem = menu.findItem(R.id.map);
        if(mapItem!=null){
            // Map is hidden on boxes for which QCL_BoxServerUtil.isTASDevice() is true. Otherwise
            // it is shown for photos and hidden for videos.
            if(QCL_BoxServerUtil.isTASDevice())
                mapItem.setVisible(false);
            else {
                if (mCurrentMedia != null) {
                    switch (mCurrentMedia.type) {
                        case 1:
                            mapItem.setVisible(true);
                            break;
                        case 2:
                            mapItem.setVisible(false);
                            break;
                    }
                }
            }
        }
        MenuItem faceItem = menu.findItem(R.id.faceRecognition);
        if(faceItem!=null){
            // Face recognition is offered only in slideshow mode, for a remote photo on a NAS that
            // supports it. Its check mark mirrors the global flag.
            boolean visible = (mSubPlayMode == SLIDE_SHOW &&
                               QPhotoManager.getInstance().getNasInfoHelper().isSupportFaceRecognition() &&
                               mCurrentMedia.type == 1
                               && !mCurrentMedia.isLocalFile())?true:false;
            faceItem.setVisible(visible);
            faceItem.setChecked(SystemConfig.SHOW_FACE_RECT);
        }

        // Tells the caller whether playback is currently running.
        return mState==3;
    }
    @Override
    public boolean handleOptionItemSelect(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_360_mode:
                // Entering 360 stops a photo's timer, or pauses the video and saves its position.
                // The view is then requested after DELAY_TIME and arrives through OnUIResponse
                // codes 3 or 5.
                if(mSubPlayMode == SLIDE_SHOW) {
                    switch (mCurrentMedia.type){
                        case 1:
                            mSlideshowTimer.cancel();
                            mState = 0;
                            postStateEvent();
                            break;
                        case 2:
                            mVLCPlay.pause();
                            break;
                    }
                    if(mCurrentMedia.type == 2&&mVLCPlay.getPosition()!=0){
                        mCurrentMedia.vInfo.playTime = mVLCPlay.getPosition();
                    }
                    sendDelayCheck(MSG_DELAY_CHECK, ARG_REQUEST_VR, mIndex);
                }else{
                    // Leaving 360 pauses a playing 360 video, saves its position if past the first
                    // 500, and asks the UI to close the view with event 1027. The close returns
                    // through codes 4 or 6, which restore slideshow mode.
                    if(mCurrentMedia.type == 2) {
                        if(mVideoVR.getState() == 3) {
                            mVideoVR.pause();
                        }
                        if(mVideoVR.getCurrentPosition()!=0){
                            mCurrentMedia.vInfo.playTime = mVideoVR.getCurrentPosition();
                        }
                    }
                    postUIEvent(1027, null);
                }
                break;
            case R.id.action_360_cardboard:
                switch(mCurrentMedia.type){
                    case 1:
                        mPhotoVR.switchCardboardMode();
                        break;
                    case 2:
                        mVideoVR.switchCardboardMode();
                        break;
                }
                break;
            case R.id.faceRecognition:
                // Flips the global flag, then fetches or clears the rectangles for the current
                // photo at once.
                SystemConfig.SHOW_FACE_RECT = !SystemConfig.SHOW_FACE_RECT;
                item.setChecked(SystemConfig.SHOW_FACE_RECT);
                checkFaceAlbumState();
                break;
        }
        return true;
    }
    @Override
    public boolean handleOptionDialog(int optionItemId, Activity activity) {
        final Activity activityFinal = activity;
        if(mCurrentMedia==null) return false;
        switch(mCurrentMedia.type){
            case 1:
                // A photo's pause is a stop, so the playing state is remembered beforehand and the
                // slideshow restarts after a time is picked.
                boolean switchOfStart = mState==3;
                if(mState==3){
                    pause();
                }
                final boolean startAfterPick = switchOfStart;
                mActivatedDialog = PhotoDisplayUtil.showSlideshowTimePicker(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener's second argument becomes the new slide period, and play
                        // restarts the slideshow if it was running.
                        mSlideshowTimer.updateTimePeriod(0, which, UpdateInterval);
                        if(startAfterPick){
                            play();
                        }
                    }
                });
                break;
            case 2:
                PlayInfo.VideoInfo info = mCurrentMedia.vInfo;
                int quality = info.quality;
                // Quality 128 is shown as 64 when choosing the preselected entry. An index at or
                // beyond the array length is clamped to the last entry.
                if(quality==128)
                    quality = 64;
                int selectIndex = 0;
                // Tracks are refreshed before their names and indices are read for the dialog.
                mVLCPlay.refreshSubtitleAndTrack();
                selectIndex = Utils.findArrayIndex(info.availableQualities, quality);
                if(selectIndex>=info.availableQualities.length)
                    selectIndex = info.availableQualities.length-1;
                String[] qualities = VideoPlayBackUtilV2.getStringArrayFromAvailableQuality(activity, info.availableQualities);
                int audioIndex = mVLCPlay.getAudioTrackIndex();
                String[] audioTracks = mVLCPlay.getAudioTracks();
                // Two or fewer audio tracks are not offered as a choice.
                if(audioTracks!=null&&audioTracks.length<=2){
                    audioTracks = null;
                }
                int subIndex = mVLCPlay.getSubTrackIndex();
                String[] subtitles = mVLCPlay.getSubTracks();
                mActivatedDialog = VideoPlayBackUtilV2.showPlayContentOption(activity, qualities, selectIndex,
                        audioTracks, audioIndex,
                        subtitles, subIndex,
                        new VideoPlayBackUtilV2.VideoSettingListener() {
                            @Override
                            public void OnSettingSelect(int type, int subtype) {
                                // 0: quality, 1: audio track, 2: subtitle track
                                switch(type){
                                    case 0:
                                        // Quality 64 replays at once at the new quality. Other
                                        // qualities first run CayinVideoTransCodeThread and replay
                                        // when it reports TRANSCODE_READY or FW_NOT_SUPPORT; other
                                        // results change nothing.
                                        info.quality = info.availableQualities[subtype];
                                        if(info.quality==64){
                                            showOnTheFlyTranscodingDialog();
                                            return;
                                        }
                                        CayinVideoTransCodeThread th = new CayinVideoTransCodeThread(activityFinal, new IThreadCallback() {
                                            @Override
                                            public void onThreadStart() {

                                            }

                                            @Override
                                            public void onThreadCompleted(Object result, int currentID, int total) {
                                                if(currentID == CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_READY.ordinal()
                                                        || currentID == CayinVideoTransCodeThread.ResponseStatus.FW_NOT_SUPPORT.ordinal()){
                                                    showOnTheFlyTranscodingDialog();
                                                }
                                            }

                                            @Override
                                            public void onThreadCompletedUI() {

                                            }

                                            @Override
                                            public void onCancelled() {

                                            }
                                        });
                                        th.start();

                                        break;
                                    case 1:
                                        mVLCPlay.setAudioTarck(subtype);
                                        break;
                                    case 2:
                                        mVLCPlay.setSubTrack(subtype);
                                        break;
                                }
                            }

                            // Saves the VLC position into playTime and restarts through doPlay,
                            // which rebuilds the location with the stored quality and resumes at
                            // that position. The state is marked playing.
                            private void showOnTheFlyTranscodingDialog() {
                                mVLCPlay.pause();
                                info.playTime = mVLCPlay.getPosition();
                                doPlay();
                                mState = 3;
                                postStateEvent();
                            }
                        });
                break;
        }
        return true;
    }
    @Override
    public void onPlayerUIDetached() {
        // Losing the player UI pauses a video and stops a photo slideshow, since photo pause goes
        // through stop.
        pause();
    }

    @Override
    public boolean isEnableVolumeControl() {
        return true;
    }

    @Override
    public void release(){

    }

    /**
     * Fetches face rectangles for one photo id off the main thread and posts them as UI event 11.
     */
    private class AsyncGetFaceRectTask extends AsyncTask<String, Void, ArrayList<FaceItem>> {
        QtsHttpCancelController mCancelController = null;
        String fileId=null;
        boolean cancelFlag = false;

        protected ArrayList<FaceItem> doInBackground(String... fileIds) {
            fileId=fileIds[0];
            QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
            // A missing server or an empty id gives null, which onPostExecute still posts as event
            // 11 if the photo is current.
            if(server==null||fileId==null||fileId.isEmpty()) return null;
            if(cancelFlag) return null;
            PhotoStationAPI ps = new PhotoStationAPI(mContext, server);
            mCancelController = new QtsHttpCancelController();
            ArrayList<FaceItem> mFaces = new ArrayList<FaceItem>();
            ps.getFaceInPhoto(mFaces, fileId, mCancelController);
            return mFaces;
        }

        protected void onPostExecute(ArrayList<FaceItem> faceList) {
            // cancelFlag is checked both before the request and before posting, because
            // cancel(true) alone does not stop a request already running.
            if(cancelFlag) return;
            // A result for a photo that is no longer current is dropped; the ids are compared, not
            // the objects.
            if(mCurrentMedia!=null &&
                    mCurrentMedia.entry.getId().equals(fileId))
                postUIEvent(11, faceList);
        }

        public void cancelTask() {
            // The flag is set first so onPostExecute discards any result, then the HTTP request is
            // aborted and the task cancelled.
            cancelFlag = true;
            if(mCancelController!=null)
                mCancelController.setCancel();
            super.cancel(true);
        }
    }

}
