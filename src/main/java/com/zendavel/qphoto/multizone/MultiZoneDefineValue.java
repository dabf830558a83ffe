/*
 * Message codes passed to MultiZoneManager.sendEmptyMessage to report multizone results; the click
 * listener sends 5, 6 and 7 (refresh UI, icon change, reset player info).
 */
package com.zendavel.qphoto.multizone;

@Deprecated
public class MultiZoneDefineValue {
	public final static int ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_EXIST = 1;
	public final static int ACTION_RESULT_CHECK_MUSIC_REMOTE_AUDIO_DEVICE_NOT_EXIST = 2;
	public final static int ACTION_RESULT_CHECK_DMC_DEVICE_EXIST = 3;
	public final static int ACTION_RESULT_CHECK_DMC_DEVICE_NOT_EXIST = 4;
	public final static int ACTION_RESULT_REFRESH_UI = 5;
	public final static int ACTION_RESULT_ICON_CHANGE = 6;
	public final static int ACTION_RESULT_RESET_PLAYER_INFO = 7;
	public final static int ACTION_RESULT_CHANGE_PLAYLIST = 8;
}
