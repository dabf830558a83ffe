/*
 * Provides a deprecated base MediaPlayerInterface controller whose playback and lifecycle hooks
 * are no-ops for subclasses to override. It holds the activity, server, session, player fragment,
 * UI controller, playlist and play info that subclasses use. A readiness handshake runs in order.
 * checkPlayerFragmentStatus clears the ready flag and hands mCheckPlayerStatusHandler to the
 * fragment. Any message on that handler marks it ready, fetches the video and photo sub-fragments,
 * and then calls onCheckPlayerFragmentStatusEnd. Playlist changes reach onPlayListContentChanged
 * through a second handler, with msg.what as the change type.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.PhotoDisplayFragment;
import com.zendavel.qphoto.fragment.mediaplayer.QphotoPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.QphotoPlayerFragmentUIControl;
import com.zendavel.qphoto.fragment.mediaplayer.component.MediaPlayerInterface;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayInfo;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

@Deprecated
public class BaseMediaPlayerController implements MediaPlayerInterface {
	protected Activity mActivity = null;
	protected QCL_Server mServer = null;
	protected QCL_Session mSession = null;
	protected QphotoPlayerFragment mMediaPlayerFragment = null;
	/**
	 * This flag is true only between a readiness message and the next check or detach, and it
	 * gates updatePlayFragment.
	 */
	protected boolean mPlayerFragmentReady = false;
	/**
	 * These references are volatile so a thread reading them sees the latest assignment or
	 * clearing.
	 */
	protected volatile PhotoDisplayFragment mPhotoFragment = null;
	protected volatile QnapPlayListPlayerFragment mVideoFragment = null;
	protected QphotoPlayerFragmentUIControl mPlayerUI = null;
	protected MediaPlayList mPlayListRef =null;
	protected MediaPlayInfo mPlayInfo = null;
	protected boolean onPauseResetContent = false;
	protected boolean switchToOtherActicity = false;
	protected volatile MediaPlayerDefineValue.PlaybackStatus mPlayBackStatus = MediaPlayerDefineValue.PlaybackStatus.NONE;
	
	/**
	 * The fragment must be non-null; its UI controller is captured once, at attach time.
	 */
	public void attachMediaPlayerFragment(QphotoPlayerFragment fragment) {
		mMediaPlayerFragment = fragment;
		mPlayerUI = fragment.getUIController();
	}
	/**
	 * Only the playlist and play info are dropped; the fragment, server and session stay attached.
	 */
	public void deactivateController() {
		mPlayListRef = null;
		mPlayInfo = null;
	}
	
	public void upadteActivityContext(Activity activity){
		mActivity = activity;
	}
	
	public void notifySwitchToOtherActivity() {
		switchToOtherActicity = true;
	}
	
	/**
	 * Registering the handler routes the list's change messages to onPlayListContentChanged; a
	 * null list is stored without registering anything.
	 */
	public void setPlaylist(MediaPlayList playList) {
		mPlayListRef = playList;
		if(mPlayListRef!=null){
			mPlayListRef.setListContentChangeHandler(mListContentChangeHandler);
		}
	}
	
	public void clearPlayList() {
		mPlayListRef = null;
	}
	
	public MediaPlayList getPlayList() {
		return mPlayListRef;
	}

	/**
	 * This also clears the ready flag and both sub-fragment references, so no stale player is used
	 * afterwards.
	 */
	public void detachedMediaPlayerFragment(){
		mMediaPlayerFragment = null;
		detachPlayFragment();
	}
	
	public void updateServer(QCL_Server server){
		mServer=server;
	}

	public void updateSession(QCL_Session session){
		mSession = session;
	}
	protected void savePlayInfo() {
	}
    public void reset() {
		
	}
    @Override
	public void play() {
		
	}
	@Override
	public void pause() {
		
	}
	@Override
	public void stop() {
		
	}
	@Override
	public void next() {
		
	}
	@Override
	public void previous() {
		
	}
	@Override
	public void seek(long time) {
		
	}
	@Override
	public void changeVolume(int volume) {
		
	}
	@Override
	public void jump(int index) {
		
	}
	@Override
	public void onSelectQualityItem(int itemId, long playtime) {
		
	}
	@Override
	public void onPlayerPlay() {
		
	}
	@Override
	public void onPlayerPause() {
		
	}
	@Override
	public void onPlayerStop() {
		
	}
	@Override
	public void onPlayerEnd() {
		
	}
	@Override
	public void encounterError() {
		
	}
	@Override
	public void handlePlayError() {
		
	}
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the controller
	 * must be created on a thread that has a Looper.
	 */
	protected Handler mCheckPlayerStatusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The flag is set first because updatePlayFragment ignores the sub-fragments while it
			// is false.
			mPlayerFragmentReady = true;
			updatePlayFragment();
			onCheckPlayerFragmentStatusEnd();
		}
	};
	protected Handler mListContentChangeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			onPlayListContentChanged(msg.what);
		}
	};

	
	protected void preparePlayerUISwitching(){

	}
	protected void checkPlayerFragmentStatus() {
		// With no fragment attached nothing happens. Otherwise the flag is cleared before asking,
		// so stale sub-fragments are not read until the fragment answers.
		if(mMediaPlayerFragment!=null){
			mPlayerFragmentReady = false;
			mMediaPlayerFragment.checkPlayerStatus(mCheckPlayerStatusHandler);
		}
	}
	protected void updatePlayFragment() {
		if(mMediaPlayerFragment!=null && mPlayerFragmentReady){
			// The casts require getVideoFragment and getPhotoFragment to return these types.
			mVideoFragment = (QnapPlayListPlayerFragment)mMediaPlayerFragment.getVideoFragment();
			mPhotoFragment = (PhotoDisplayFragment)mMediaPlayerFragment.getPhotoFragment();
		}
	}
	protected void detachPlayFragment() {
		mPlayerFragmentReady = false;
		mVideoFragment = null;
		mPhotoFragment = null;
	}
	protected void onCheckPlayerFragmentStatusEnd() {
	}
	
	protected void onPlayListContentChanged(int changeType) {
	}
	
	@Override
	public void onFragmentViewCreated() {
	}
	
	@Override
	public void onFragmentResume() {
	}
	
	@Override
	public void onFragmentPause() {
	}
	
	@Override
	public void onFragmentAttach() {
	}
	
	@Override
	public void onFragmentDetach() {
	}
	
	@Override
	public void onFragmentDestroy() {
	}
	
	@Override
	public void onPlayerDisplayModeChanged(MediaPlayerDefineValue.PlayerDisplayMode mode) {
		// Only NO_PLAYER acts here, dropping the ready flag and the sub-fragment references; every
		// other mode is ignored.
		switch(mode) {
		case NO_PLAYER:
			detachPlayFragment();
			break;
		default:
			break;
		}
	}
	@Override
	public MediaPlayerDefineValue.PlaybackStatus getPlaybackStatus() {
		return null;
	}
	
	@Override
	public void hideActionBar(boolean hide) {
    }
	
	@Override
	public void onFragmentActionModeStart(){}
	
	@Override
	public void onFragmentActionModeEnd(){}

	/**
	 * Unlike deactivateController, this drops every held reference; the ready flags and playback
	 * status are left as they are.
	 */
	public void releaseResource(){
	    	mActivity=null;
	    	mServer=null;
	    	mSession = null;
	    	mMediaPlayerFragment=null;
	    	mPhotoFragment = null;
	    	mVideoFragment = null;
	    	mPlayerUI=null;
	    	mPlayListRef =null;
	    	mPlayInfo = null;
	}
}
