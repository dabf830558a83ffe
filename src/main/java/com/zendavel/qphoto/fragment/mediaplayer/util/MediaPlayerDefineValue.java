/*
 * Groups deprecated shared constants for the media player: station names, player status and media
 * type strings, integer player states and operation codes. It also holds enums for playback
 * status, panel position, display mode and media type.
 */
package com.zendavel.qphoto.fragment.mediaplayer.util;

/**
 * This class contains constant values.
 */
@Deprecated
public class MediaPlayerDefineValue {
	public final static String PHOTO_STATION = "PhotoStation";
	public final static String VIDEO_STATION = "VideoStation";
	public final static String PLAYER_STATUS_IS_PLAYING = "Yes";
	public final static String PLAYER_STATUS_NOT_PLAYING = "No";
	public final static String PLAYER_STATUS_PAUSE = "PAUSE";
	public final static String PLAYER_STATUS_PLAY = "PLAY";
	public final static String PLAYER_STATUS_STOP = "STOP";
	public final static String TYPE_FOLDER = "folder";
	public final static String TYPE_PHOTO = "photo";
	public final static String TYPE_VIDEO = "video";
	public final static String TYPE_DATA = "Data";

	/**
	 * These are the same numbers as the PLAYER_STATE constants in MediaPlaybackUtils, and
	 * MediaPlayerTypeHelper converts them to and from PlaybackStatus.
	 */
	public final static int PLAYER_STATE_NONE = 0;
	public final static int PLAYER_STATE_IDLE = 1;
	public final static int PLAYER_STATE_PLAYING = 2;
	public final static int PLAYER_STATE_PAUSED = 3;
	public final static int PLAYER_STATE_BUFFERING = 4;
	public final static int PLAYER_STATE_STOP = 5;

	public final static int OPERATION_PREPARE = 0;
	public final static int OPERATION_OPEN = 1;
	public final static int OPERATION_PLAY = 2;
	public final static int OPERATION_PAUSE = 3;
	public final static int OPERATION_STOP = 4;
	public final static int OPERATION_SET_REPEAT_MODE = 5;
	public final static int OPERATION_SEEK = 6;
	public final static int OPERATION_CHANGE_PLAYLIST = 7;
	public final static int OPERATION_SET_VOLUME = 8;
	public final static int OPERATION_NEXT = 9;
	public final static int OPERATION_PREVIOUS = 10;
	public final static int OPERATION_PLAY_SEEK = 11;
	public final static int OPERATION_JUMP = 12;
	public final static int OPERATION_SET_LIST_AND_PLAY = 13;

	/**
	 * Not final, so this fraction is a single mutable value shared by every reader in the process.
	 */
	public static float loadDataPercentage = 0.75f;

	public enum PlaybackStatus {
		NONE, IDLE, PLAY, PAUSE, BUFFERING, STOP
	}

	@Deprecated
	public enum MediaPlayerPannelPrevNexStatus {
		SINGLEITEM, AT_BEGIN, AT_END, NORMAL , NO_ITEM
	}

	/**
	 * PlayerDisplayMode determines which player is shown on the screen.
	 */
	public enum PlayerDisplayMode{
		NO_PLAYER, FULLSCREEN, MINIPLAYER
	}

	public enum QphotoMediaType {
		VIDEO, PHOTO , UNSUPPORTED
	}
}
