/*
 * Contract for a player controller. It covers transport commands (play, stop, pause, next,
 * previous, jump, seek, volume), fragment lifecycle hooks, player event callbacks and error
 * handling. It also covers display mode changes, quality selection at a playback position, and a
 * query for the current PlaybackStatus.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;

public interface MediaPlayerInterface {
	void play();
	void stop();
	void pause();
	void next();
	void previous();
	void jump(int index);
	void seek(long offset);
	void changeVolume(int index);
	void hideActionBar(boolean isAutoHide);
	void onFragmentActionModeStart();
	void onFragmentActionModeEnd();
	void onFragmentResume();
	void handlePlayError();
	void encounterError();
	void onFragmentPause();
	void onFragmentViewCreated();
	void onFragmentAttach();
	void onFragmentDetach();
	void onFragmentDestroy();
	void onPlayerPause();
	void onPlayerPlay();
	void onPlayerStop();
	void onPlayerEnd();
	MediaPlayerDefineValue.PlaybackStatus getPlaybackStatus();
	void onPlayerDisplayModeChanged(MediaPlayerDefineValue.PlayerDisplayMode mode);
	void onSelectQualityItem(int qualityIndex, long position);
}
