/*
 * Drives playback of a media playlist on a Chromecast receiver and mirrors its state into the
 * local photo fragment, the video fragment and the player UI. Playlist changes, jumps and quality
 * picks all go through setChromeCastContent. It updates the local fragment, builds a cast item
 * through setChromecastContent (refreshUrlInfo, then refreshChromecastContent) and loads it with
 * sendMediaToChromecast. An oversized local photo is first downscaled on a background task, and
 * any load requested meanwhile waits until that task finishes. Receiver events come in through the
 * inner listener, which updates shared flags (LoadingLock, mEndReached, canPlayVideo,
 * recentCastFlag) and posts CHROMECAST_* codes to the handler given to setHandlerCallback.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.media.MultiZoneParam;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerTypeHelper;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.parser.QCL_MimeTypeParser;
import com.lanmetro.common.library.util.QCL_PhotoUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class ChromecastController extends BaseMediaPlayerController {
	
	/**
	 * Codes are posted in Message.what to the handler from setHandlerCallback. In this class the
	 * listener sends 1, 2, 3, 6 and 7, and play() sends 8.
	 */
	public final static int CHROMECAST_REMOTE_MEDIA_INVOKE = 1;
	public final static int CHROMECAST_DEVICE_CONNECTED = 2;
	public final static int CHROMECAST_DEVICE_DISCONNECTED = 3;
	public final static int CHROMECAST_VOLUME_CHANGED = 4;
	public final static int CHROMECAST_CONTENT_CHANGE_BY_OTHER_DEVICE_OR_APP = 5;
	public final static int CHROMECAST_MEDIA_PLAY_END = 6;
	public final static int CHROMECAST_MEDIA_PLAY_FAIL = 7;
	public final static int CHROMECAST_MEDIA_LOAD_START = 8;
	public final static int CHROMECAST_MEDIA_LOAD_END = 9;
	/**
	 * The prefix and suffix are wrapped around the file name to form the downscaled PNG's path in
	 * the external cache. The name depends only on the file name, so a later downscale of a
	 * same-named file overwrites the earlier PNG.
	 */
	private final static String QPHOTO_CHROMECAST_LOCAL_IMAGE_CACHE_NAME = "QPHOTO_CHROMECAST_DISK_CACHE_IMAGE__";
	private final static String QPHOTO_CHROMECAST_LOCAL_IMAGE_CACHE_NAME_POSTFIX = "__NOT_A_FILE";

	/**
	 * These are the bounds passed to the photo decoder and tested in refreshChromecastContent. For
	 * example, a 1200x800 local photo is downscaled because 1200 > 1080, while a 1080x1920 photo
	 * is sent unchanged.
	 */
	private final static int CHROME_CAST_SUPPORTED_MAX_WIDTH = 1080;
	private final static int CHROME_CAST_SUPPORTED_MAX_HEIGHT = 1920;
	
	/**
	 * The manager must be obtainable for this activity before init() runs, because init() reads
	 * its volume at once.
	 */
	public ChromecastController(Activity mactivity) {
		mActivity = mactivity;
		mCastManager = QphotoApplication.getCastManager(mActivity);
		init();
	}

	private Handler mProgressHandler;
	
	/**
	 * Seeds mVolumeValue from the device and creates the waiting-dialog handler. seek() later
	 * sends 1 to that handler, and the disconnect and play-end callbacks send 2. The isFinishing
	 * check only writes a log line.
	 */
	private void init(){
		if (mActivity != null && mActivity.isFinishing()) {
			DebugLog.log(TAG + "ChromecastController() mActivity.isFinishing()");
		}else{
			DebugLog.log(TAG + "ChromecastController() mActivity is not Finishing()");
		}
		mVolumeValue = (int) mCastManager.getDeviceVolume();
		String message = "";
		mProgressHandler = QBU_DialogManager.getWaitingDialogHandler(mActivity, message, false, null);
		mCastManager.updateFailControl(true);
	}
	
	/**
	 * play() sends to this handler without a null check when it restarts an ended video, so the
	 * handler must be set before that happens. Every other send checks for null.
	 */
	private Handler mHandlerCallback = null;

	public void setHandlerCallback(Handler handler) {
		mHandlerCallback = handler;
	}
	
	/**
	 * The same instance goes to setCastListener and to removeCastListener. releaseResource sets it
	 * to null after removing it.
	 */
	private MediaCastListenerImpl mMediaCastListenerImpl = new MediaPlayChromecastListener();
	private ChromeCastManager mCastManager = null;
	private int mVolumeValue = 0;
	
	/**
	 * The flag is set here and cleared in removeCastListener. onDeviceConnected returns early
	 * while it is false, so connections reported after removal do not start the progress bar.
	 */
	public void initCastListener() {
		DebugLog.log(TAG + "ChromecastController initCastListener()");
		mRegisterListener = true;
		mCastManager.setCastListener(mMediaCastListenerImpl);
	}

	public void removeCastListener() {
		DebugLog.log(TAG + "ChromecastController() removeCastListener");
		mRegisterListener = false;
		mCastManager.removeCastListener(mMediaCastListenerImpl);
	}
	
	@Override
	public void onFragmentPause() {
		removeCastListener();
	}

	/**
	 * Registers only when the flag is clear, so a resume without a prior pause does not register
	 * the listener a second time.
	 */
	@Override
	public void onFragmentResume() {
		if (!mRegisterListener) {
			initCastListener();
		}
	}

	/**
	 * Set by setChromecastContent from the entry's media type; any type other than "photo" counts
	 * as VIDEO. It stays null until the first content arrives, which is why pause() and
	 * setPlaybackStatus check it for null.
	 */
	MediaPlayerDefineValue.QphotoMediaType currentDisplayType;
	private String mMediaUrl = "";
	private String mMediaTitle = "";
	private String mMediaImageUrl = "";
	private String mMediaMime = "";
	private long mLocalMediaDuration = 0;
	private boolean mEndReached = false;
	private QCL_MediaEntry mCurrentMediaEntry;
	private String mServerId;
	private boolean canPlayVideo = false;
	private boolean mIsFromQphotoDownloadFolder = false;
	private int mContentType = 0;
	/**
	 * mContentType is 1 for a local file and 0 otherwise, and the local flag copies that value.
	 * refreshUrlInfo must run before refreshChromecastContent, because the latter reads the title,
	 * MIME, URL and duration fields that refreshUrlInfo fills.
	 */
	public void setChromecastContent(QCL_MediaEntry entry, String ServerID) {
		mCurrentMediaEntry = entry;
		mContentType = 0;
		if (entry.isLocalFile()) {
			mContentType = 1;
		}
		mServerId = ServerID;
		if (mContentType == 1) {
			mIsFromQphotoDownloadFolder = true;
		} else {
			mIsFromQphotoDownloadFolder = false;
		}

		if (mCurrentMediaEntry.getMediaType().equals("photo")) {
			currentDisplayType = MediaPlayerDefineValue.QphotoMediaType.PHOTO;
		} else {
			currentDisplayType = MediaPlayerDefineValue.QphotoMediaType.VIDEO;
		}

		refreshUrlInfo();
		refreshChromecastContent();
	}

	private void refreshUrlInfo() {
		DebugLog.log(TAG + "refreshUrlInfo");

		if (mCurrentMediaEntry != null) {
			mMediaTitle = mCurrentMediaEntry.getFileName();
			mMediaImageUrl = mCurrentMediaEntry.getImageUrl();
			// An empty MIME is looked up from the file name and written back into the entry, so
			// later refreshes reuse it instead of parsing the XML again.
			if (mCurrentMediaEntry.getMime().equals("")) {
				mCurrentMediaEntry.setMime(getMediaEntryMimeaType(mActivity, mMediaTitle));
			}
			mMediaMime = mCurrentMediaEntry.getMime();
			mLocalMediaDuration = MediaPlaybackUtils.getPlayableDuration(mCurrentMediaEntry);
		}

		// The entry is used here without the null check above, so a current entry must already be
		// set.
		if (mIsFromQphotoDownloadFolder) {
			mMediaUrl = mCurrentMediaEntry.getPath();
		} else {
			mMediaUrl = mCurrentMediaEntry.getPlayUrl();
		}
		DebugLog.log(TAG + " refreshUrlInfo mMediaUrl:" + mMediaUrl);
	}

	private transcodeBitmapAsyncTask mAsyncTask = null;
	private void refreshChromecastContent() {
		DebugLog.log(TAG + "refreshChromecastContent");
		CastMediaItem mediaItem = new CastMediaItem();
		mediaItem.setTitle(mMediaTitle);
		mediaItem.setMimeaType(mMediaMime);
		mediaItem.setImageUrl(mMediaImageUrl);
		DebugLog.log(TAG + "refreshChromecastContent mMediaTitle:" + mMediaTitle);
		DebugLog.log(TAG + "refreshChromecastContent mMediaMime:" + mMediaMime);
		DebugLog.log(TAG + "refreshChromecastContent mMediaImageUrl:" + mMediaImageUrl);
		String chromecastUrl = "";
		if (mIsFromQphotoDownloadFolder) {
			DebugLog.log(TAG + "refreshChromecastContent local chromecastUrl:" + chromecastUrl);
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
				// A missing width or height becomes "0" so that parseInt succeeds. A 0x0 photo
				// never triggers downscaling and is sent directly.
				if (mCurrentMediaEntry.getWidth() == null || mCurrentMediaEntry.getWidth().equals("")
						|| mCurrentMediaEntry.getHeight() == null || mCurrentMediaEntry.getHeight().equals("")) {
					mCurrentMediaEntry.setWidth("0");
					mCurrentMediaEntry.setHeight("0");
				}
				int currentImageWith = Integer.parseInt(mCurrentMediaEntry.getWidth());
				int currentImageHeight = Integer.parseInt(mCurrentMediaEntry.getHeight());
				// Images larger than the Chromecast limit are downscaled to a cached PNG first
				if (currentImageWith > CHROME_CAST_SUPPORTED_MAX_WIDTH
						|| currentImageHeight > CHROME_CAST_SUPPORTED_MAX_HEIGHT) {
					// Returns early because the task itself sets the URL and calls
					// setPlayMediaContent when it finishes, so the manager calls at the end of
					// this method are skipped.
					mAsyncTask = new transcodeBitmapAsyncTask();
					mAsyncTask.setContent(mCurrentMediaEntry, mediaItem);
					mAsyncTask.execute();
					return;
				} else {
					chromecastUrl = CommonResource.getUrlFromTransferHttpServer(mActivity, mMediaUrl, mServerId);
					mediaItem.setFileUrl(chromecastUrl);
				}
			} else {
				chromecastUrl = CommonResource.getUrlFromTransferHttpServer(mActivity, mMediaUrl, mServerId);
			}

			mediaItem.setFileUrl(chromecastUrl);
		} else {
			DebugLog.log(TAG + "refreshChromecastContent streaming");
			chromecastUrl = mCurrentMediaEntry.getPlayUrl();
			DebugLog.log(TAG + "refreshChromecastContent() streaming chromecastUrl:" + chromecastUrl);
			if (chromecastUrl.contains("https") || chromecastUrl.contains("127.0.0.1")) {// Handle SSL 
				chromecastUrl = CommonResource.getUrlFromTransferHttpServer(mActivity, chromecastUrl, mServerId);
				DebugLog.log(TAG + "refreshChromecastContent() ssl case:" + chromecastUrl);
			}
			mediaItem.setFileUrl(chromecastUrl);
		}

		mCastManager.setPlayMediaContent(mediaItem, mContentType);
		mCastManager.setMediaDuration(mLocalMediaDuration);
	}
	
	/**
	 * Decodes the photo within 1080x1920 and writes it as a PNG into the external cache. On
	 * completion it points the cast item at the cached PNG, or at the original file if decoding or
	 * opening the output stream failed. If sendMediaToChromecast was called while it ran, the
	 * deferred load is issued on completion. mAsyncTask is cleared last, so later sends go
	 * straight through.
	 */
	private class transcodeBitmapAsyncTask extends AsyncTask<String, Void, Boolean> {
		String targetPath = "";
		String diskCachePath = "";
		Uri mUri = null;
		QCL_MediaEntry mCurrentResizeEntry = null;
		CastMediaItem mCastItem = null;
		String CachePath = "";
		/**
		 * Must be called before execute(). The cache directory is resolved here, on the calling
		 * thread, rather than in the background.
		 */
		public void setContent(QCL_MediaEntry target, CastMediaItem mCastItem) {
			mCurrentResizeEntry = target;
			targetPath = mCurrentResizeEntry.getPath();
			this.mCastItem = mCastItem;
			File externalCache_folder = mActivity.getExternalCacheDir();
			CachePath = externalCache_folder.getPath();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On success the MIME is forced to image/png to match the cached file. On failure the
			// MIME set earlier in refreshChromecastContent is kept.
			if (result) {
				String url = CommonResource.getUrlFromTransferHttpServer(mActivity, diskCachePath, mServerId);
				mCastItem.setMimeaType("image/png");
				mCastItem.setFileUrl(url);
			} else {
				String url = CommonResource.getUrlFromTransferHttpServer(mActivity, mMediaUrl, mServerId);
				mCastItem.setFileUrl(url);
			}

			mCastManager.setPlayMediaContent(mCastItem, mContentType);
			mCastManager.setMediaDuration(mLocalMediaDuration);
			// The flag is consumed once, so one deferred request gives exactly one load, always
			// starting at position 0.
			if(isSendMediaToChromeCastTriggerd){
				mCastManager.loadMedia(true,0);
				DebugLog.log(TAG+"loadMedia Called");
				isSendMediaToChromeCastTriggerd = false;
			}
			mAsyncTask = null;
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// For example, IMG.jpg maps to
			// <cache>/QPHOTO_CHROMECAST_DISK_CACHE_IMAGE__IMG.jpg__NOT_A_FILE, and any earlier
			// file with that name is replaced.
			diskCachePath = CachePath + "/" + QPHOTO_CHROMECAST_LOCAL_IMAGE_CACHE_NAME + mCurrentResizeEntry.getFileName() + QPHOTO_CHROMECAST_LOCAL_IMAGE_CACHE_NAME_POSTFIX;
			Bitmap tempBitmap = QCL_PhotoUtil.decodeImageBitmap(targetPath, CHROME_CAST_SUPPORTED_MAX_WIDTH,
					CHROME_CAST_SUPPORTED_MAX_HEIGHT);
			if (tempBitmap == null) {
				return false;
			}
			FileOutputStream ostream;
			try {
				ostream = new FileOutputStream(diskCachePath);
			} catch (FileNotFoundException e) {
				return false;
			}
			// PNG is lossless, so the quality value of 100 is ignored by compress.
			tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			try {
				ostream.close();
			} catch (IOException e) {
				return true;
			}
			return true;
		}
	}
	
	@Override
	public void play() {
		if (mPlayListRef != null) {
			DebugLog.log(TAG + "play");
			if (mPlayInfo != null) {
				if (mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
					if (mEndReached) {
						mHandlerCallback.sendEmptyMessage(CHROMECAST_MEDIA_LOAD_START);
						multiZoneStatus = MultiZonePlay;
						mEndReached = false;
						mCastManager.loadMedia(true, 0);
						DebugLog.log(TAG+"loadMedia Called");
						mCastManager.startRefreshTimer();
					} else {
						DebugLog.log(TAG + "getPlayerState():" + mCastManager.getPlayerState());
						if (canPlayVideo) {
							mCastManager.play();
						}
					}
				} else {
					if(!recentCastFlag){
						mCastManager.loadMedia(true, 0);
						recentlyLoadedContentOnChromeCast();
						if (mPhotoFragment != null) {
							mPhotoFragment.play();
						}
					}
				}
			}
		}
	}
	
	@Override
	public void pause() {
		if (mPlayListRef != null) {
			DebugLog.log(TAG + "pause");
			if (currentDisplayType != null) {
				if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
					multiZoneStatus = MultiZonePause;
					mCastManager.pause();
				} else {
					if (mPhotoFragment != null) {
						mPhotoFragment.pause();
					}
				}
			}
		}
	}

	@Override
	public void reset() {

	}

	@Override
	public void seek(long time) {
		DebugLog.log(TAG + "seek");
		mProgressHandler.sendEmptyMessage(1);
		mCastManager.cancelRefreshTimer();
		mCastManager.seek(time);
	}

	@Override
	public void previous() {
		if (!LoadingLock) {
			if (mPlayListRef != null) {
				int tIndex = mPlayListRef.getCurrentIndex();
				jump(tIndex - 1);
			}
		}
	}

	@Override
	public void next() { 
		if (!LoadingLock) {
			if (mPlayListRef != null) {
				int tIndex = mPlayListRef.getCurrentIndex();
				jump(tIndex + 1);
			}
		}
	}

	@Override
	public void jump(int index) {
		super.jump(index);
		if (!LoadingLock) {
			if (mPlayListRef != null) {
				mPlayListRef.setCurrentPlayIndex(index);
				setChromeCastContent();
			}
		}
	}

	@Override
	public void changeVolume(int volume) {
		mCastManager.setVolume(volume);
	}

	/**
	 * Written only by play() (MultiZonePlay) and pause() (MultiZonePause). The metadata callback
	 * compares it with MultiZoneStop and MultiZonePause when deciding whether to unlock the
	 * controls.
	 */
	private int multiZoneStatus = MultiZoneIdle;
	public final static int MultiZoneIdle = 0;
	public final static int MultiZonePlay = 1;
	public final static int MultiZonePause = 2;
	public final static int MultiZonePlayEnd = 3;
	public final static int MultiZoneStop = 4;

	@Override
	public void stop() {
		if (mPlayListRef != null) {
			mCastManager.stop();
		}
	}

	@Override
	public void onSelectQualityItem(int index, long playtime) {
		if (mPlayInfo != null && mPlayInfo.getMediaType() == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
			mPlayInfo.setVideoQuality(index);
			mPlayInfo.setPlayTime(playtime);
			setChromeCastContent();
		}
	}

	@Override
	public void encounterError() {
		super.encounterError();
		mPlayerUI.showProgressBar(false);
	}

	@Override
	public void handlePlayError() { 
		DebugLog.log(TAG + "handlePlayError");
		if (mPlayListRef != null && mPlayListRef.getCurrentIndex() != mPlayListRef.getAllItemCount() - 1) {
			next();
		}
	}

	@Override
	public void onPlayerEnd() {
		DebugLog.log(TAG + "onPlayerEnd");
		if (mPlayListRef != null && mPlayListRef.getCurrentIndex() != mPlayListRef.getAllItemCount() - 1
				&& currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
			next();
		}
	}
	
	@Override
	public void onPlayerPlay() {
		DebugLog.log(TAG + "onPlayerEnd");
		if (mPlayListRef != null && mPlayListRef.getCurrentIndex() != mPlayListRef.getAllItemCount() - 1
				&& currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
			setChromecastContent(mCurrentMediaEntry, mServerId);
			mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.PLAY;
			mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
		}
	}
	
	@Override
	public void onPlayerPause() {
		DebugLog.log(TAG + "onPlayerEnd");
		if (mPlayListRef != null && mPlayListRef.getCurrentIndex() != mPlayListRef.getAllItemCount() - 1
				&& currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
			setChromecastContent(mCurrentMediaEntry, mServerId);
			mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.PAUSE;
			mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
		}
	}
	
	@Override
	public void hideActionBar(boolean isHide) {
		mPlayerUI.showUI(true);
	}
	

	@Override
	public void setPlaylist(MediaPlayList playList) {
		super.setPlaylist(playList);

		if (mPlayListRef != null && mPlayListRef.getAllItemCount() != 0) {
			mPlayInfo = mPlayListRef.getCurrentMediaInfo(mActivity, mSession, mServer);
			mPlayerUI.updateListContent(mPlayListRef.getPlayList(), mPlayListRef.getCurrentIndex(),
					mPlayListRef.getAllItemCount());
		} else {
			mPlayerUI.updateListContent(null, 0, 0);
		}

		checkPlayerFragmentStatus();

		if(mCastManager.getConnectDeviceName().length() > 0){
			mPlayerUI.setMultizoneDeviceTitle(mCastManager.getConnectDeviceName());
		}else{
			mPlayerUI.setMultizoneDeviceTitle("Chromecast");
		}
		
		if (mMediaPlayerFragment.currentDisplayMode() != MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN
				&& mPlayListRef != null) {
			mPlayerUI.changePlayerDisplayMode(MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN);
		}
		
	}

	@Override
	public void deactivateController() {
		stop();
		if(mPlayerUI != null){
			mPlayerUI.setMultizoneDeviceTitle("");
		}
		super.deactivateController();
	}

	@Override
	public void clearPlayList() { 
		super.clearPlayList();
		mPlayListRef = null;
		mPlayInfo = null;
	}

	@Override
	protected void onPlayListContentChanged(int updateType) {
		super.onPlayListContentChanged(updateType);
		mPlayerUI.updateListContent(mPlayListRef.getPlayList(), mPlayListRef.getCurrentIndex(),
				mPlayListRef.getAllItemCount());

		switch (updateType) {
		case 1:
		case 2:
			setChromeCastContent();
			break;
		default:
			if (mPlayListRef.getAllItemCount() != 0) {
				mPlayerUI.updateIndex(mPlayListRef.getCurrentIndex());
			}
			break;
		}
	}

	/**
	 * Needs a non-empty playlist, media info and ready fragments. The controls are locked until a
	 * receiver callback calls lockControl(false) or updateSeekbar releases the lock. The previous
	 * status is captured before locking, so a photo sequence that was playing keeps playing on the
	 * new photo.
	 */
	private void setChromeCastContent() {
		if (mPlayListRef != null) {
			if (mPlayListRef.getAllItemCount() == 0) {
				mVideoFragment.clearPlaylistData();
			} else {
				mPlayerUI.updateIndex(mPlayListRef.getCurrentIndex());
				mPlayInfo = mPlayListRef.getCurrentMediaInfo(mActivity, mSession, mServer);
				if (mPlayInfo != null && mPlayerFragmentReady) {
					MediaPlayerDefineValue.PlaybackStatus cacheStatus = mPlayBackStatus;
					lockControl(true);
					switch (mPlayInfo.getMediaType()) {
					case PHOTO:
						mVideoFragment.clearPlaylistData();
						if (cacheStatus == MediaPlayerDefineValue.PlaybackStatus.PLAY) {
							mPhotoFragment.play();
						}
						mPhotoFragment.notifyMultizoneContentStartLoading();
						mPhotoFragment.setDisplayContent(mPlayInfo.getPlayItem(), mPlayListRef.getCurrentIndex());
						mPhotoFragment.displayContentImage();
						setChromecastContent(mPlayInfo.getPlayItem(), mServer != null ? mServer
								.getUniqueID() : "");
						sendMediaToChromecast(true);
						break;
					case VIDEO:
						// The entry's duration string is multiplied by 1000; for example, "95"
						// gives 95000.
						MultiZoneParam param = new MultiZoneParam(Long.parseLong(mPlayInfo.getPlayItem().getDuration()) * 1000,
								mPlayInfo.getPlayTime(), mVolumeValue);
						String VideoQualityPath = mPlayInfo.getPlayUrl();
						// mServer is used here without the null check applied below, so a video
						// that needs forwarding also needs a server.
						if (mPlayInfo.isVideoNeedLocalServerForward()) {
							VideoQualityPath = CommonResource.getUrlFromTransferHttpServer(mActivity, VideoQualityPath, mServer.getUniqueID());
						}
						mVideoFragment.playLocation(VideoQualityPath,
								mPlayInfo.getPlayItem().getPictureTitle(), mPlayInfo.getPlayItem().getQualityList(),
								mPlayInfo.getVideoQuality(), param);
						setChromecastContent(mPlayInfo.getPlayItem(), mServer != null ? mServer
								.getUniqueID() : "");
						// Loads from 0 when no resume position is stored. Otherwise
						// sendMediaToChromecast reads the video fragment's play time.
						sendMediaToChromecast(mPlayInfo.getPlayTime()<=0);
						break;
					default:
						break;
					}
					mPlayerUI.changeDisplayMediaType(mPlayInfo.getMediaType());
				}
			}
		}
	}

	@Override
	protected void onCheckPlayerFragmentStatusEnd() {
		DebugLog.log(TAG + "onCheckPlayerFragmentStatusEnd()");
		if (mVideoFragment != null && mPhotoFragment != null) {
			preparePlayerUISwitching();
			setChromeCastContent();
		}
	}

	@Override
	protected void preparePlayerUISwitching() {
		super.preparePlayerUISwitching();
		mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.IDLE;
		mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
		mVideoFragment.setMiniMode(false);
		mVideoFragment.keepControlPanelDisplay(true);
		mVideoFragment.enableVolumeControl(true);
		mPhotoFragment.enalbeMultiZone(true, false);
		mPhotoFragment.setImageRotateBtnStatus(false);
		mVolumeValue = (int) mCastManager.getDeviceVolume();
		mPlayerUI.setRemoteVolumeProgress(mVolumeValue);
	}
	

	/**
	 * Set when a send arrives while the downscale task is running; the task's completion reads it
	 * and clears it.
	 */
	private volatile boolean isSendMediaToChromeCastTriggerd = false;
	/**
	 * A photo always loads at 0. For a video that reached its end, the position is the fragment's
	 * time minus 1000, floored at 0, whatever fromStart says. For example, 61000 gives 60000 and
	 * 400 gives 0.
	 */
	public void sendMediaToChromecast(boolean fromStart) {
		// While a downscale task is running, loading is deferred until it finishes
		if(mAsyncTask!=null){
			isSendMediaToChromeCastTriggerd = true;
			return;
		}
		DebugLog.log(TAG + "sendMediaToChromecast() fromStart:" + fromStart);
		long videoPlayTime = 0;
		if (currentDisplayType != MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
			if (!fromStart) {
				videoPlayTime = mVideoFragment.getPlayTime();
			} else {
				mVideoFragment.updateMultiZonePlayTime(0);
			}
			if (mEndReached) {
				videoPlayTime = mVideoFragment.getPlayTime() - 1000;
				videoPlayTime = videoPlayTime < 0 ? 0 : videoPlayTime;
			}
			DebugLog.log(TAG + "sendMediaToChromecast() videoPlayTime:" + videoPlayTime);
		}
		mCastManager.loadMedia(true, videoPlayTime);
		DebugLog.log(TAG+"loadMedia Called");
	}

	/**
	 * For video it marks STOP, clears the local video output and position, stops polling, and sets
	 * mEndReached so the next play() reloads from the start. For a photo only the fragment pauses.
	 */
	private void resetPlayerStatus() {
		DebugLog.log(TAG + "resetPlayerStatus()");
		if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
			DebugLog.log(TAG + "sendMediaToChromecast() VIDEO");
			mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.STOP;
			if (mVideoFragment != null) {
				mVideoFragment.videoOut();
				mVideoFragment.updateMultiZonePlayTime(0);
			}
			mCastManager.cancelRefreshTimer();
			mEndReached = true;
		} else {
			if (mPhotoFragment != null) {
				mPhotoFragment.pause();
			}
		}

	}

	/**
	 * Only video content reaches the fragment and the UI. For a photo, or before any content
	 * exists, the call changes nothing, not even mPlayBackStatus.
	 */
	public void setPlaybackStatus(MediaPlayerDefineValue.PlaybackStatus playbackStatus) {
		DebugLog.log(TAG + "setPlaybackStatus() state:" + playbackStatus);
		switch (playbackStatus) {
		case PLAY:
		case PAUSE:
		case STOP:
		case IDLE:
			if (currentDisplayType != null) {
				if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
					mVideoFragment.setPlayerState(MediaPlayerTypeHelper.getPlayBackState(playbackStatus));
					mPlayBackStatus = playbackStatus;
					mPlayerUI.changePlayerPlaybackState(mPlayBackStatus, true);
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public MediaPlayerDefineValue.PlaybackStatus getPlaybackStatus() {
		return mPlayBackStatus;
	}
 

	private String getMediaEntryMimeaType(Context mContext, String fileName) {

		String mimeaTypeInfo;
		QCL_MimeTypeParser mtp = new QCL_MimeTypeParser();

		// The XML parser is created for a lookup and released once it has been read.
		if (mimeXMLResource == null) {
			mimeXMLResource = mContext.getResources().getXml(R.xml.mimetypes);
		}
		QCL_MimeTypeParser.MimeTypes mimeTypes = null;
		try {
			mimeTypes = mtp.fromXmlResource(mimeXMLResource);

		} catch (XmlPullParserException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
		mimeXMLResource.close();
		mimeXMLResource = null;
		if (mimeTypes != null) {

			mimeaTypeInfo = mimeTypes.getMimeType(fileName);

		} else {
			mimeaTypeInfo = "image/*";
		}
		return mimeaTypeInfo;
	}

	/**
	 * Receives callbacks from the cast manager. Each one turns a receiver event into state changes
	 * here and, when a handler is set, a CHROMECAST_* message.
	 */
	public class MediaPlayChromecastListener extends MediaCastListenerImpl {

		@Override
		public void onRemoteMediaInvoke() {
			DebugLog.log(TAG + "onChromecastInvoke()");

			if (mHandlerCallback != null) {
				Message msg = Message.obtain();
				msg.what = CHROMECAST_REMOTE_MEDIA_INVOKE;
				mHandlerCallback.sendMessage(msg);

			}
		}

		@Override
		public void onDeviceConnected(CastDevice device) {
			DebugLog.log(TAG + "onDeviceConnected()");

			if(!mRegisterListener){
				DebugLog.log(TAG + "onChromecastInvoke() listener has been remove.");
				return;
			}
			
			if (mPlayerUI != null) {
				mPlayerUI.showProgressBar(true);
			}

			if (mHandlerCallback != null) {
				Message msg = Message.obtain();
				msg.what = CHROMECAST_DEVICE_CONNECTED;
				mHandlerCallback.sendMessage(msg);

			}

		}

		@Override
		public void onDeviceDisconnected() {
			DebugLog.log(TAG + "onDeviceDisconnected()");
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO && mVideoFragment != null) {
				mVideoFragment.showControlBarLayout(false);
				mProgressHandler.sendEmptyMessage(2);
			}
			if (mHandlerCallback != null) {
				Message msg = Message.obtain();
				msg.what = CHROMECAST_DEVICE_DISCONNECTED;
				mHandlerCallback.sendMessage(msg);

			}
		}

		@Override
		public void updateSeekbar(int position, int duration) {
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
				DebugLog.log(TAG + "updateSeekbar( ) position:" + position);
				DebugLog.log(TAG + "updateSeekbar( ) duration:" + duration);
				if (!canPlayVideo) {
					canPlayVideo = true;
				}
				if (position == 0) {
					if (mCastManager.getPlayerState() != 4
							&& mCastManager.getPlayerState() != 1) {
						mEndReached = true;
						setPlaybackStatus(MediaPlayerDefineValue.PlaybackStatus.IDLE);
						setPlaybackStatus(MediaPlayerDefineValue.PlaybackStatus.PLAY);
					}
				} else {
					mEndReached = false;
				}
				mVideoFragment.updateMultiZonePlayTime((long)position);
				if(LoadingLock){
					LoadingLock = false;
					mPlayerUI.showProgressBar(false);
				}
			}
		}

		@Override
		public void updateMediaStatus(int mediaStatus) {

			DebugLog.log(TAG+"updateMediaStatus() mediaStatus:"+mediaStatus);
			mPlayBackStatus =  MediaPlayerTypeHelper.getPlayBackStatus(mediaStatus);
			setPlaybackStatus(mPlayBackStatus);
		}

		@Override
		public void onFailed(String msg, int statusCode, int operation) {
			DebugLog.log(TAG + "onFailed() operation:" + operation + "Statusc Code: " + statusCode);
			if(mProgressHandler!=null){
				lockControl(false);
				
				Toast.makeText(mActivity, R.string.failed_to_load, Toast.LENGTH_SHORT).show();
				
			}
			
			if (mHandlerCallback != null) {
				Message message = Message.obtain();
				message.what = CHROMECAST_MEDIA_PLAY_FAIL;
				mHandlerCallback.removeMessages(CHROMECAST_MEDIA_PLAY_FAIL);// Avoid use tab alternately cause show the dialog many times.
				mHandlerCallback.sendMessageDelayed(message, 2000);
			}
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
				resetPlayerStatus();
				mVideoFragment.updateChromecastUIStatus(true);
			}
		}

		@Override
		public void onMediaPlayEnd() {
			DebugLog.log(TAG + "onMediaPlayEnd()");
			if(mProgressHandler != null){
				mProgressHandler.sendEmptyMessage(2);
			}
			
			if (mHandlerCallback != null) {
				Message msg = Message.obtain();
				msg.what = CHROMECAST_MEDIA_PLAY_END;
				mHandlerCallback.sendMessage(msg);
			}
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
					next();
			}
		}

		@Override
		public void onVolumeChanged(double volume) {
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
				mVolumeValue = (int) volume;
				if (mPlayerFragmentReady) {
					DebugLog.log(TAG + "onVolumeChanged() volume:" + mVolumeValue);
					mPlayerUI.setRemoteVolumeProgress(mVolumeValue);
				}
			}
		}
	
		@Override
		public void onRemoteMediaPlayerMetadataUpdated(int contentChange) {
			if (currentDisplayType == MediaPlayerDefineValue.QphotoMediaType.VIDEO) {
				DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() Type-Video");
				DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() contentChange:" + contentChange);
				if (contentChange == 1 || contentChange == 3) {
					if (mCastManager.getPlayerState() != 1) {

						resetPlayerStatus();
						if (mVideoFragment != null) {
							mVideoFragment.updateChromecastUIStatus(true);
						}
						lockControl(false);
					}
				} else if (contentChange == 2) {

					if (multiZoneStatus != MultiZoneStop && mCastManager.getPlayerState() == 2) {
						setPlaybackStatus(MediaPlayerDefineValue.PlaybackStatus.PLAY);
						mCastManager.startRefreshTimer();
						lockControl(false);
					}
				} else {
					if (mCastManager.getRemoteMediaPlayer().getMediaStatus().getIdleReason() == 3) {
						resetPlayerStatus();
						if (mVideoFragment != null) {
							mVideoFragment.updateChromecastUIStatus(true);
						}
						lockControl(false);
					} else {
						if (mCastManager.getPlayerState() == 2) {
							DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() dismiss dialog");
							mCastManager.startRefreshTimer();
							setPlaybackStatus(MediaPlayerDefineValue.PlaybackStatus.PLAY);
							lockControl(false);
						}
						if (multiZoneStatus == MultiZoneStop || multiZoneStatus == MultiZonePause) {
							lockControl(false);
						}
					}

				}
			} else {
				// For a photo, types 1 and 3 are dropped while either flag is set, so within one
				// second of a load from play() they neither reset nor notify. Every other path
				// unlocks the controls and tells the photo fragment that the content has loaded.
				DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() Type-PHoto");
				DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated() contentChange:" + contentChange);
				if (contentChange == 1 || contentChange == 3) {
						if(neverCastPhoto || recentCastFlag){
							return;
						}else{
							neverCastPhoto = false;
							resetPlayerStatus();
							lockControl(false);
						}

				} else if (contentChange == 2) {
					lockControl(false);
				} else {
					neverCastPhoto = false;
					lockControl(false);
				}

				if (mPhotoFragment != null) {
					mPhotoFragment.notifyMultizoneContentLoaded();
				}
			}

		}

		@Override
		public void onRemoteMediaPlayerStatusUpdated(int mediaStatus) {
			DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated() mediaStatus:" + mediaStatus);
			
		}
	}

	/**
	 * Holds a parser only during a lookup in getMediaEntryMimeaType; it is null between calls.
	 */
	XmlResourceParser mimeXMLResource = null;
	/**
	 * LoadingLock and the progress bar always change together. While locked, previous, next and
	 * jump ignore requests.
	 */
	private void lockControl(boolean isLock) {
		LoadingLock = isLock;
		mPlayerUI.showProgressBar(isLock);

	}

	private boolean mRegisterListener = false;
	private volatile boolean LoadingLock = false;
	/**
	 * Only ever assigned false in this class.
	 */
	private boolean neverCastPhoto = false;
	// Blocks repeated photo loads for one second after a load was sent
	private void recentlyLoadedContentOnChromeCast(){
		recentCastFlag = true;
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				recentCastFlag = false;
			}
		},1000);
	}
	private volatile boolean recentCastFlag = false;
	private String TAG = "QphotoChromeCastControler -";

	@Override
	public void releaseResource() {
		super.releaseResource();
		removeCastListener();
		mMediaCastListenerImpl = null;
		if (mCastManager != null) {
			mCastManager.clearContext();
		}
	}
}
