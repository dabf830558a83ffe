/*
 * Drives playback on a cast receiver through the shared ChromeCastManager. jump, next and prev
 * pick the current item and start an AsyncCastContentTask. In the background that task works out a
 * URL the receiver can fetch: NAS items go through a session, while local files and https or
 * loopback URLs go through the transfer server. Back on the main thread, the task hands the URL to
 * the manager. play, pause, stop, seek and volume go straight to the manager, while mState records
 * 0, 3 or 5 and each change is posted as a state event. Only one fetch task is kept at a time, and
 * starting one cancels the last.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Plays the list on the connected cast receiver through ChromeCastManager: the current item is
 * sent to the receiver as a URL it can fetch (NAS items by their photo or video URL, local files
 * and secure or loopback URLs through the transfer server), and play, pause, seek and volume go
 * to the receiver.
 */
public class ChromeCastControllerV2 extends BaseController {
    /**
     * The process-wide manager from QphotoApplication, which this constructor also hands its
     * context.
     */
    private final ChromeCastManager mCastManager;
    private AsyncCastContentTask mTask = null;
    /**
     * True from setPlayList until the next jump has sent an item.
     */
    private boolean mNewPlayListIncoming = false;

    public ChromeCastControllerV2(Context context, IContentChangeCallback callback, IActivityContextCallback activityCallback) {
        super(context, callback, activityCallback);
        mCastManager = QphotoApplication.getCastManager(context);
    }

    @Override
    public boolean prepare() {
        // Nothing is sent to the receiver here; the first send happens on jump.
        mState = 0;
        postStateEvent();
        return true;
    }

    @Override
    public void setPlayList(MediaPlayListV2 playList, int startIndex) {
        super.setPlayList(playList, startIndex);
        mNewPlayListIncoming = true;
    }

    @Override
    public void jump(int index) {
        // Indexes outside the list are dropped, not clamped, so jump(-1) or jump(size) does
        // nothing.
        if (checkNoContent() || index < 0 || index >= mPlayList.size()) return;
        // As on the device, a new list is loaded even at the index it already had.
        if (index != mIndex || mNewPlayListIncoming) {
            mNewPlayListIncoming = false;
            mIndex = index;
            mCurrentMedia = mPlayList.get(index);
            sendCurrentMedia();
            postStateEvent();
        }
    }

    @Override
    public void next() {
        if (checkNoContent()) return;
        // Wraps at the end: with 5 items, next from index 4 goes to 0.
        jump(mIndex + 1 >= mPlayList.size() ? 0 : mIndex + 1);
    }

    @Override
    public void prev() {
        if (checkNoContent()) return;
        // Wraps at the start: with 5 items, prev from index 0 goes to 4.
        jump(mIndex - 1 < 0 ? mPlayList.size() - 1 : mIndex - 1);
    }

    @Override
    public void play() {
        if (checkNoContent() || mCurrentMedia == null) return;
        // State 5 is what pause sets, so play resumes the loaded item from there. From any other
        // state the item is loaded again, set to start.
        if (mState == 5) {
            mCastManager.play();
        } else {
            // A type 2 item starts at its stored play time; other items start at 0.
            mCastManager.loadMedia(true, mCurrentMedia.type == 2 ? mCurrentMedia.vInfo.playTime : 0);
        }
        mState = 3;
        postStateEvent();
    }

    @Override
    public void pause() {
        // Only state 3, which play sets, can be paused, so a second pause is ignored.
        if (checkNoContent() || mState != 3) return;
        mCastManager.pause();
        mState = 5;
        postStateEvent();
    }

    @Override
    public void stop() {
        if (checkNoContent()) return;
        mCastManager.stop();
        mState = 0;
        postStateEvent();
    }

    @Override
    public void seek(int pos) {
        // Only type 2 items, the ones sent by their video URL, can be seeked.
        if (checkNoContent() || mCurrentMedia == null || mCurrentMedia.type != 2) return;
        mCastManager.seek(pos);
    }

    @Override
    public void reset() {
        super.reset();
        // cancel(true) makes the task end in onCancelled, so a fetch still under way cannot load
        // its item after a reset.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        mState = 0;
    }

    @Override
    public void release() {
    }

    @Override
    public void savePlayInfo() {
    }

    @Override
    public void OnUIResponse(UIResponseEvent event) {
    }

    @Override
    public PlayStateEvent getCurrentPlayState() {
        return new PlayStateEvent(mState, mIndex);
    }

    @Override
    public boolean isEnableVolumeControl() {
        return mCastManager.isConnected();
    }

    @Override
    public boolean handleVolumeDialog(Activity callFrom) {
        int max = 100;
        // The receiver volume is a fraction scaled to 0..100 for the dialog. A volume of 0.35
        // shows as 35, and moving the slider to 60 sends 0.6.
        MediaPlaybackUtils.showVolumeCtrlDialog(callFrom, (int) Math.round(mCastManager.getDeviceVolume() * max), max, new MediaPlaybackUtils.OnVolumeChaneListener() {
            @Override
            public void onVolumeChange(int progress, int maxValue) {
                mCastManager.setVolume((double) progress / maxValue);
            }
        });
        return true;
    }

    @Override
    public boolean adjustMenuByState(Menu menu, MenuInflater inflater) {
        // As for the other controllers, the menu is disabled while playing.
        return mState == 3;
    }

    @Override
    public boolean handleOptionItemSelect(MenuItem item) {
        return false;
    }

    @Override
    public boolean handleOptionDialog(int itemID, Activity dialogBase) {
        return false;
    }

    /** The current item goes to the receiver; it starts at once while the list is playing. */
    private void sendCurrentMedia() {
        // The older fetch is cancelled so its onPostExecute does not run, and mTask then refers
        // only to the new task.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new AsyncCastContentTask(mCurrentMedia);
        mTask.execute();
    }

    private class AsyncCastContentTask extends AsyncTask<Void, Void, String> {
        private final PlayInfo mInfo;
        /**
         * Read when the task is made, on the calling thread, so the fetch uses the server that was
         * current when the item was picked.
         */
        private final QCL_Server mServer = QPhotoManager.getInstance().getCurrentServer();

        AsyncCastContentTask(PlayInfo info) {
            mInfo = info;
        }

        @Override
        protected void onPreExecute() {
            // UI event 2 here is matched by event 3 in onCancelled or onPostExecute, whichever
            // ends the task.
            postUIEvent(2, null);
        }

        @Override
        protected String doInBackground(Void... params) {
            QCL_MediaEntry entry = mInfo.entry;
            String serverId = mServer != null ? mServer.getUniqueID() : "";
            // Local files need no session: the transfer server serves them by path, tagged with
            // the server ID, or with an empty ID when there is no server.
            if (entry.isLocalFile()) {
                return CommonResource.getUrlFromTransferHttpServer(mContext, entry.getPath(), serverId);
            }
            if (mServer == null) {
                return null;
            }
            QBW_CommandResultController resultController = new QBW_CommandResultController();
            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);
            // Without a session no URL can be built; null makes onPostExecute skip the cast.
            if (session == null) {
                return null;
            }
            String url;
            if (mInfo.type == 2) {
                // A quality of 128 is asked for as 64; any other quality is passed unchanged.
                url = VideoPlayBackUtilV2.getVideoPlayUrl(session, entry, mInfo.vInfo.quality == 128 ? 64 : mInfo.vInfo.quality);
            } else {
                url = PhotoDisplayUtil.getInstance().getImageUrl(session, entry, "default", false);
            }
            // The receiver cannot fetch from a secure NAS address or from this phone's loopback.
            if (url.startsWith("https") || url.contains("127.0.0.1")) {
                url = CommonResource.getUrlFromTransferHttpServer(mContext, url, serverId);
            }
            return url;
        }

        @Override
        protected void onCancelled(String url) {
            postUIEvent(3, null);
        }

        @Override
        protected void onPostExecute(String url) {
            postUIEvent(3, null);
            mTask = null;
            // The result is dropped when the fetch gave no URL or the item it was made for is no
            // longer the current one.
            if (url == null || mInfo != mCurrentMedia) {
                return;
            }
            DebugLog.log("ChromeCastControllerV2 cast " + url);
            CastMediaItem item = new CastMediaItem();
            item.setTitle(mInfo.entry.getPictureTitle());
            item.setMimeaType(mInfo.entry.getMime());
            // Only type 1 items also carry the URL as their image.
            item.setImageUrl(mInfo.type == 1 ? url : "");
            item.setFileUrl(url);
            mCastManager.setPlayMediaContent(item, mInfo.isLocalFile() ? 1 : 0);
            mCastManager.setMediaDuration(MediaPlaybackUtils.getPlayableDuration(mInfo.entry));
            // A photo is shown as soon as it is picked; a video waits for play unless the list plays.
            mCastManager.loadMedia(mState == 3 || mInfo.type == 1, 0);
        }
    }
}
