/*
 * Drives photo and video playback for a playlist by sending play, pause, seek, quality and
 * navigation requests to a photo fragment or a video fragment, chosen by the current item's media
 * type. Most paths end in setPlayContent, which reloads mPlayInfo from the playlist's current
 * index and sets up both fragments. For a video it goes on to checkVideoSubtitleExist, which
 * either starts a background subtitle download or calls setVideoStreamingContent at once, and that
 * step builds the stream URL and starts the video fragment. Player callbacks update
 * mPlayBackStatus and the UI, while mPlayerFragmentReady gates savePlayInfo, deactivateController
 * and setPlayContent.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.os.AsyncTask;

import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.mediaplayback.VideoPlaybackUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

@Deprecated
public class NativePlayerController extends BaseMediaPlayerController {
    public static String TAG = "--NativePlayerController--";
    /**
     * Set to true by preparePlayerUISwitching and cleared by the first photo shown or by the first
     * video load that has to leave multizone mode; that first video load returns early instead of
     * streaming.
     */
    private boolean firstPlay = true;
    /**
     * Replaced as a whole by downloadRealtimeSubtitle and read by setSubtitleToVLC, both on the
     * download task's background thread.
     */
    protected ArrayList<SubtitleInfoItem> mSubtitleInfoList = new ArrayList<SubtitleInfoItem>();
    /**
     * Kept so checkVideoSubtitleExist can cancel a download still running for an earlier item;
     * onPostExecute clears it.
     */
    protected AsyncTask<Long, Void, Boolean> mDownloadSubTitleAsyncTask = null;

    /**
     * Stores only the activity; the playlist, session, server and fragments are reached through
     * the base controller's fields.
     */
    public NativePlayerController(Activity act) {
        mActivity = act;
    }

    @Override
    public void setPlaylist(MediaPlayList playlListref) {
        super.setPlaylist(playlListref);
        // A null or empty playlist clears the UI list with index and count 0 and leaves mPlayInfo
        // as it was.
        if (mPlayListRef == null || mPlayListRef.getAllItemCount() == 0) {
            mPlayerUI.updateListContent(null, 0, 0);
        } else {
            mPlayInfo = mPlayListRef.getCurrentMediaInfo(mActivity, mSession, mServer);
            mPlayerUI.updateListContent(mPlayListRef.getPlayList(), mPlayListRef.getCurrentIndex(), mPlayListRef.getAllItemCount());
        }
        checkPlayerFragmentStatus();
        // Any non-null playlist forces fullscreen, so setting a list always enlarges a smaller
        // player.
        if (mMediaPlayerFragment.currentDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN && mPlayListRef != null)
            mPlayerUI.changePlayerDisplayMode(MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN);
    }

    @Override
    protected void onPlayListContentChanged(int updateType)
    {
        super.onPlayListContentChanged(updateType);
        if (mPlayListRef != null) {
            mPlayerUI.updateListContent(mPlayListRef.getPlayList(), mPlayListRef.getCurrentIndex(), mPlayListRef.getAllItemCount());
            // Types 1 and 2 reload the current item; any other type only moves the highlighted
            // index, and that is skipped for an empty list.
            switch (updateType) {
                case 1:
                case 2:
                    setPlayContent();
                    break;
                default:
                    if (mPlayListRef.getAllItemCount() != 0){
                        mPlayerUI.updateIndex(mPlayListRef.getCurrentIndex());
                    }
                    break;
            }
        }
    }

    /**
     * Pauses whichever fragment is active; for a video it also leaves mini mode and stores the
     * current position in mPlayInfo so setVideoStreamingContent can resume from it.
     */
    @Override
    public void savePlayInfo()  {
        super.savePlayInfo();
        if (mPlayInfo != null && mPlayerFragmentReady) {
            switch (mPlayInfo.getMediaType()) {
                case PHOTO:
                    mPhotoFragment.pause();
                    break;
                case VIDEO:
                    mVideoFragment.pause();
                    mVideoFragment.setMiniMode(false);
                    mPlayInfo.setPlayTime(mVideoFragment.getPlayTime());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void deactivateController() {
        if (mPlayerFragmentReady) {
            // The position is saved before stop() runs, and nothing happens at all while the
            // fragments are not ready.
            savePlayInfo();
            stop();
            super.deactivateController();
        }
    }

    @Override
    public void clearPlayList() {
        super.clearPlayList();
        // With both references dropped, getPlaybackStatus returns NONE and play, pause, seek and
        // quality changes do nothing.
        mPlayListRef = null;
        mPlayInfo = null;
    }

    @Override
    protected void onCheckPlayerFragmentStatusEnd()
    {
        // Both fragments must exist, because preparePlayerUISwitching and setPlayContent call into
        // each of them.
        if (mVideoFragment != null && mPhotoFragment != null) {
            preparePlayerUISwitching();
            setPlayContent();
        }
    }

    @Override
    protected void preparePlayerUISwitching() {
        super.preparePlayerUISwitching();
        // Status goes back to IDLE so a photo loaded next starts paused, since setPlayContent
        // resumes a photo only from PLAY.
        mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.IDLE;
        mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
        mPlayerUI.setMultizoneDeviceTitle("");

        mVideoFragment.keepControlPanelDisplay(false);
        mVideoFragment.enableVolumeControl(true);
        if (mPlayListRef != null && mPlayListRef.getPlayListSourceType() == MediaPlayList.ListSource.otherApps)
            mVideoFragment.updateAdvOptionStyle(false);

        mPhotoFragment.enalbeMultiZone(false, false);
        mPhotoFragment.setImageRotateBtnStatus(true);
        // Re-armed so the next video load takes the early return if it has to leave multizone mode
        // first.
        firstPlay = true;
    }

    @Override
    public void hideActionBar(boolean isHide) {
        mPlayerUI.showUI(!isHide);
    }

    /**
     * An empty list pauses the photo and stops and clears the video. Otherwise it reloads
     * mPlayInfo, highlights the index and configures the fragment for the item's type; nothing is
     * shown until the fragments are ready.
     */
    private void setPlayContent() {
        if (mPlayListRef != null) {
            if (mPlayListRef.getAllItemCount() == 0) {
                mPhotoFragment.pause();
                mVideoFragment.stop();
                mVideoFragment.clearPlaylistData();
            } else {
                mPlayInfo = mPlayListRef.getCurrentMediaInfo(mActivity, mSession, mServer);
                if (mPlayInfo != null && mPlayerFragmentReady) {
                    // Captured before any fragment is touched so a photo can keep the state that
                    // was in effect; for example, from PLAY the next photo keeps playing, and from
                    // IDLE or PAUSE it is paused.
                    MediaPlayerDefineValue.PlaybackStatus cacheStatus = mPlayBackStatus;
                    mPlayerUI.updateIndex(mPlayListRef.getCurrentIndex());
                    switch (mPlayInfo.getMediaType()) {
                        case PHOTO:
                            if (mVideoFragment.isPlaying()) {
                                mVideoFragment.stop();
                            }
                            // The video fragment is emptied and kept in mini mode with its panel
                            // shown while a photo is on screen.
                            mVideoFragment.clearPlaylistData();
                            mVideoFragment.keepControlPanelDisplay(true);
                            mVideoFragment.setMiniMode(true);
                            mPhotoFragment.setDisplayContent(mPlayInfo.getPlayItem(), mPlayListRef.getCurrentIndex());
                            // Neighbours are queued for preloading before the current image is
                            // displayed.
                            preLoadPrevNextImage();
                            mPhotoFragment.displayContentImage();
                            if (cacheStatus == MediaPlayerDefineValue.PlaybackStatus.PLAY)
                                mPhotoFragment.play();
                            else
                                mPhotoFragment.pause();
                            firstPlay = false;
                            break;
                        case VIDEO:
                            mPhotoFragment.pause();
                            mVideoFragment.keepControlPanelDisplay(false);
                            mVideoFragment.setMiniMode(false);
                            // A multizone video fragment holding content is switched back first;
                            // on the first play the method returns here, so no subtitle check,
                            // streaming or media-type change takes place on that pass.
                            if (mVideoFragment.isMultizoneMode() && mVideoFragment.hasContent()) {
                                mPlayerUI.showProgressBar(true);
                                mVideoFragment.disableMultiZoneMode();
                                if (firstPlay) {
                                    firstPlay = false;
                                    return;
                                }
                            }
                            // Streaming starts from inside this call, either at once or after the
                            // subtitle task's onPostExecute; the seek-control setup below runs
                            // without waiting for it.
                            checkVideoSubtitleExist();
                            // Check player has seek function or not
                            if(mServer != null && QCL_FirmwareParserUtil.validNASFWversion("4.2.0",mServer.getFWversion()))
                                mVideoFragment.updateSeekControl(false, mPlayInfo.isVideoRealtimeTranscode()); // Just base on realtime transcode to decide show or hide player control.
                            else if(mPlayInfo.isVideoRealtimeTranscode())
                                mVideoFragment.updateSeekControl(true, false);
                            else
                                mVideoFragment.updateSeekControl(false, false);

                            break;
                        default:
                            break;
                    }
                    // The UI media type is switched only after both fragments have been configured
                    // for the new item.
                    mPlayerUI.changeDisplayMediaType(mPlayInfo.getMediaType());
                }
            }
        }
    }
    
    public void resetVideoPlayerFragment() {
        if (mPlayerFragmentReady) {
            mVideoFragment.clearPlaylistData();
        }
    }

    /**
     * Chooses one of three start paths from the saved play time. For example, with time 90000 and
     * realtime transcoding the seek path is built from 90000/1000 = 90 and the offset is 90000.
     * Without transcoding it calls changeLocation(url, 90000, true). With time 0 the offset is 0
     * and the item plays from its start.
     */
    private void setVideoStreamingContent() {
        if(mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
            String VideoQualityPath = mPlayInfo.getPlayUrl();
            QCL_MediaEntry tItem = mPlayInfo.getPlayItem();
            mPlayerUI.showProgressBar(true);

            if (mPlayInfo.getPlayTime() > 0) {
                if (mPlayInfo.isVideoRealtimeTranscode()) {
                    DebugLog.log(TAG+"loadPlayContent() - realtimeTranscoding - rt:" + mPlayInfo.isVideoRealtimeTranscode());
                    // The transcoded stream is asked to start at the saved point, so the seek
                    // position is built into the URL instead of being sent to the player.
                    VideoQualityPath = VideoPlaybackUtil.generateRealtimeSeekQualityPath(mPlayInfo.getPlayTime()/1000, VideoQualityPath);
                    if (mPlayInfo.isVideoNeedLocalServerForward()) {
                        // Forwarding wraps the seek-adjusted path, so the forwarded URL keeps the
                        // seek parameters.
                        VideoQualityPath = CommonResource.getUrlFromTransferHttpServer(mActivity, VideoQualityPath, mServer.getUniqueID());
                    }
                    // The offset records where the transcoded stream begins, for use by the video
                    // fragment.
                    mVideoFragment.updateSeekOffset(mPlayInfo.getPlayTime());
                    mVideoFragment.playLocation(VideoQualityPath, tItem.getPictureTitle(), tItem.getQualityList(), mPlayInfo.getVideoQuality(), null);
                } else {
                    // Not realtime transcoding: change the location and start from the saved play time
                    if (mPlayInfo.isVideoNeedLocalServerForward()) {
                        VideoQualityPath = CommonResource.getUrlFromTransferHttpServer(mActivity, VideoQualityPath, mServer.getUniqueID());
                    }
                    DebugLog.log(TAG+"loadPlayContent() - normalPlay(Qulaity Change) - rt:" + mPlayInfo.isVideoRealtimeTranscode());
                    // A stream that is not transcoded keeps its URL shape, and the saved position
                    // is handed to changeLocation instead.
                    mVideoFragment.changeLocation(VideoQualityPath, mPlayInfo.getPlayTime(), true);
                }
            } else {
                if (mPlayInfo.isVideoNeedLocalServerForward()) {
                    VideoQualityPath = CommonResource.getUrlFromTransferHttpServer(mActivity, VideoQualityPath, mServer.getUniqueID());
                }
                // The offset is reset to 0 so a value left from an earlier transcoded seek is not
                // carried into this item.
                mVideoFragment.updateSeekOffset(0L);
                mVideoFragment.playLocation(VideoQualityPath, tItem.getPictureTitle(), tItem.getQualityList(), mPlayInfo.getVideoQuality(), null);
            }
        }
    }

    /**
     * Stores the chosen quality and the current position, then reloads, so the new quality resumes
     * where the old one was.
     */
    @Override public void onSelectQualityItem(int itemIndex, long playtime) {
        if (mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
            mPlayInfo.setVideoQuality(itemIndex);
            mPlayInfo.setPlayTime(playtime);
            setPlayContent();
        }
    }

    /**
     * Only realtime-transcoded videos seek by reloading with a new start time; any other case is
     * ignored here.
     */
    @Override public void seek(long playtime) {
        if (mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO && mPlayInfo.isVideoRealtimeTranscode()) {
            mPlayInfo.setPlayTime(playtime);
            setPlayContent();
        }
    }

    /**
     * Dispatches on the current item's type and skips a fragment that is null; with no item loaded
     * it does nothing.
     */
    @Override public void play() {
        if(mPlayInfo != null) {
            switch(mPlayInfo.getMediaType()) {
                case PHOTO:
                    if (mPhotoFragment != null) mPhotoFragment.play();
                    break;
                case VIDEO:
                    if (mVideoFragment != null) mVideoFragment.play();
                    break;
                default:
                    break;
            }
        }
    }

    @Override public void pause() {
        if(mPlayInfo != null) {
            switch(mPlayInfo.getMediaType()) {
                case PHOTO:
                    if (mPhotoFragment != null) mPhotoFragment.pause();
                    break;
                case VIDEO:
                    if (mVideoFragment != null) mVideoFragment.pause();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // The photo is always paused, but the video fragment is stopped only when it reports that
        // it is playing.
        mPhotoFragment.pause();
        if (mVideoFragment.isPlaying()) mVideoFragment.stop();
    }

    @Override
    public void previous() {
        if (mPlayListRef != null) {
            int tIndex = mPlayListRef.getCurrentIndex();
            // The index is not range-checked here; from index 0 this passes -1 to jump.
            jump(tIndex - 1);
        }
    }

    @Override
    public void next() {
        if (mPlayListRef != null) {
            int tIndex = mPlayListRef.getCurrentIndex();
            jump(tIndex + 1);
        }
    }

    @Override
    public void jump(int index) {
        super.jump(index);
        if (mPlayListRef != null) {
            // The playlist index is updated before setPlayContent, which reads the item from it.
            mPlayListRef.setCurrentPlayIndex(index);
            setPlayContent();
        }
    }

    @Override
    public void onPlayerPlay() {
        DebugLog.log(TAG+"onPlayerPlay "+this.toString());
        // Each player callback hides the progress bar that the streaming and subtitle steps
        // showed, then pushes the new status to the UI.
        mPlayerUI.showProgressBar(false);
        mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.PLAY;
        mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
    }

    @Override
    public void onPlayerPause() {
        DebugLog.log(TAG+"onPlayerPause");
        mPlayerUI.showProgressBar(false);
        mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.PAUSE;
        mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
    }

    @Override
    public void onPlayerStop() {
        DebugLog.log(TAG + "onPlayerStop");
        mPlayerUI.showProgressBar(false);
        // For photos the UI is refreshed only when the controller status matches the photo
        // fragment's status; for other types it always is. mPlayBackStatus itself is not changed.
        if (mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
            if (mPlayBackStatus == mPhotoFragment.getPlayerStatus()) {
                mPlayerUI.showProgressBar(false);
                mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
            }
        } else {
            mPlayerUI.showProgressBar(false);
            mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
        }
    }

    @Override
    public void onPlayerEnd() {
        DebugLog.log(TAG+"onPlayerEnd");
        // Lists with more than one item move on to the next one; a single item does nothing when
        // it ends.
        if (mPlayListRef != null && mPlayListRef.getAllItemCount() > 1)
            next();
        else if (mPlayListRef != null && mPlayListRef.getAllItemCount() == 1) {
        }
    }
    
    @Override
    public void encounterError() {
        super.encounterError();
        mPlayerUI.showProgressBar(false);
    }

    @Override
    public void handlePlayError() {
        // Skips to the next item only when the current one is not the last and the network is
        // available; for example, index 4 of 5 items stays put.
        if (mPlayListRef != null && mPlayListRef.getCurrentIndex() != mPlayListRef.getAllItemCount() -1) {
            if(Utils.isNetworkAvailable(mActivity))
                next();
        }
    }

    @Override
    public MediaPlayerDefineValue.PlaybackStatus getPlaybackStatus() {
        // Reports NONE until the fragments are ready and an item is loaded.
        return (mPlayerFragmentReady && mPlayInfo != null)?mPlayBackStatus:MediaPlayerDefineValue.PlaybackStatus.NONE;
    }

    @Override
    public void onFragmentActionModeStart() {
        super.onFragmentActionModeStart();
        pause();
    }

    /**
     * Shows progress, fetches subtitles for the current video off the main thread, hands them to
     * the video fragment, and then starts streaming on the main thread.
     */
    private class DownloadSubTitleAsyncTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPlayerUI.showProgressBar(true);
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            boolean isSuccess = false;
            // The offset is playTime/1000 only for realtime transcoding, because that stream
            // begins at the saved point; otherwise it is 0. For example, 90000 gives 90.
            downloadRealtimeSubtitle(mActivity,(mPlayInfo.isVideoRealtimeTranscode())?(mPlayInfo.getPlayTime()/1000):0);
            setSubtitleToVLC();
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            DebugLog.log("[Qphoto]---onPostExecute");
            if (mVideoFragment != null) {
                // Cleared before streaming starts so that a later checkVideoSubtitleExist does not
                // cancel a task that has already finished.
                mDownloadSubTitleAsyncTask = null;
                setVideoStreamingContent();
            }
        }
    }

    /**
     * Only the first subtitle is passed with the flag set to true; an empty or null list sends an
     * empty path and name with true, which replaces whatever subtitle was shown before.
     */
    private void setSubtitleToVLC() {
        DebugLog.log("[Qphoto]---setSubtitleToVLC mSubtitleInfoList size:"+mSubtitleInfoList.size());
        if(mVideoFragment != null) {
            if(mSubtitleInfoList != null && mSubtitleInfoList.size() > 0) {
                for(int i = 0; i < mSubtitleInfoList.size(); i++)
                    mVideoFragment.setImportSubtitle(mSubtitleInfoList.get(i).getSubtitleFilePath(),mSubtitleInfoList.get(i).getSubtitleDisplayName(), (i == 0));
            } else// If subtitle not found and clear previous subtitle
                mVideoFragment.setImportSubtitle("", "", true);
        } // If mVideoFragment is null, just skip it.
    }
    /**
     * When mPlayInfo is null the previous list is kept unchanged.
     */
    public void downloadRealtimeSubtitle(Activity activity, long startOffsetTimeMs) {
        DebugLog.log("[Qphoto]---downloadRealtimeSubtitle offset:"+startOffsetTimeMs);
        if(mPlayInfo != null)
            mSubtitleInfoList = VideoPlaybackUtil.downloadSubtitle(activity, mSession, mPlayInfo.getPlayItem(), startOffsetTimeMs);
    }

    /**
     * Cancels any download still running for an earlier item, then downloads subtitles only for
     * remote items on firmware 4.2.0 or later whose list does not come from other apps; every
     * other item goes straight to streaming.
     */
    private void checkVideoSubtitleExist() {
        DebugLog.log("[Qphoto]---checkVideoSubtitleExist");
        if (mDownloadSubTitleAsyncTask != null) {
            mDownloadSubTitleAsyncTask.cancel(true);
            mDownloadSubTitleAsyncTask = null;
        }

        // Download subtitles only for remote files on NAS firmware 4.2.0 or later, not for lists from other apps
        if (mServer != null && QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mServer.getFWversion())
                && !mPlayInfo.getPlayItem().isLocalFile()
                && mPlayListRef.getPlayListSourceType() != MediaPlayList.ListSource.otherApps) {
            // DownloadSubtite
            if (mDownloadSubTitleAsyncTask == null) {
                mDownloadSubTitleAsyncTask = new DownloadSubTitleAsyncTask();
                if (mDownloadSubTitleAsyncTask != null) {
                    mDownloadSubTitleAsyncTask.execute();
                }
            }
        } else
            setVideoStreamingContent();
    }

    /**
     * Preloads the images next to the current index, with bounds checks; for example, index 0 of 3
     * skips -1 and preloads index 1.
     */
    private void preLoadPrevNextImage() {
        if (mPlayListRef != null && mPlayerFragmentReady) {
            int prevIndex = mPlayListRef.getCurrentIndex()-1;
            int nextIndex = mPlayListRef.getCurrentIndex()+1;
            if (prevIndex >= 0 && prevIndex < mPlayListRef.getPlayList().size()
                    && mPhotoFragment != null)
                mPhotoFragment.preloadImage(mPlayListRef.getPlayList().get(prevIndex));
            if (nextIndex < mPlayListRef.getPlayList().size()
                    && mPhotoFragment != null)
                mPhotoFragment.preloadImage(mPlayListRef.getPlayList().get(nextIndex));

        }
    }


    @Override
    public void onFragmentPause() {
        // Pauses first, then saves the video position so onFragmentResume can restart from it.
        pause();
        if (mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
            mPlayInfo.setPlayTime(mVideoFragment.getPlayTime());
        }
        // Marks the content for reloading; onFragmentResume acts on it only when
        // switchToOtherActicity is also set.
        onPauseResetContent = true;
    }

    @Override
    public void onFragmentResume() {
        // The stream is rebuilt only after a pause during a switch to another activity, and only
        // for a video; photos are left as they were.
        if(onPauseResetContent && switchToOtherActicity) {
            onPauseResetContent = false;
            if (mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
                setVideoStreamingContent();
            }
        }
        // Reset on every resume, so a later pause has to set it again before the stream is
        // rebuilt.
        switchToOtherActicity = false;
    }
}
