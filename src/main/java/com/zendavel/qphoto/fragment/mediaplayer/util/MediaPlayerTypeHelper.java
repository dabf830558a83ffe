/*
 * Converts in both directions between the integer PLAYER_STATE constants of MediaPlayerDefineValue
 * and the PlaybackStatus enum, one case per state.
 */
package com.zendavel.qphoto.fragment.mediaplayer.util;

import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.PlaybackStatus;

@Deprecated
public class MediaPlayerTypeHelper {

    public static PlaybackStatus getPlayBackStatus(int state) {
        switch (state) {
            case MediaPlayerDefineValue.PLAYER_STATE_NONE:
                return PlaybackStatus.NONE;
            case MediaPlayerDefineValue.PLAYER_STATE_IDLE:
                return PlaybackStatus.IDLE;
            case MediaPlayerDefineValue.PLAYER_STATE_PLAYING:
                return PlaybackStatus.PLAY;
            case MediaPlayerDefineValue.PLAYER_STATE_PAUSED:
                return PlaybackStatus.PAUSE;
            case MediaPlayerDefineValue.PLAYER_STATE_BUFFERING:
                return PlaybackStatus.BUFFERING;
            case MediaPlayerDefineValue.PLAYER_STATE_STOP:
                return PlaybackStatus.STOP;
            // Any number outside 0 to 5 maps to NONE, so an unknown state reads as no playback.
            default:
                return PlaybackStatus.NONE;
        }
    }

    public static int getPlayBackState(PlaybackStatus status) {
        // A null status throws NullPointerException at this switch, because switching on an enum
        // reads its ordinal.
        switch (status) {
            case NONE:
                return MediaPlayerDefineValue.PLAYER_STATE_NONE;
            case IDLE:
                return MediaPlayerDefineValue.PLAYER_STATE_IDLE;
            case PLAY:
                return MediaPlayerDefineValue.PLAYER_STATE_PLAYING;
            case PAUSE:
                return MediaPlayerDefineValue.PLAYER_STATE_PAUSED;
            case BUFFERING:
                return MediaPlayerDefineValue.PLAYER_STATE_BUFFERING;
            case STOP:
                return MediaPlayerDefineValue.PLAYER_STATE_STOP;
            default:
                return MediaPlayerDefineValue.PLAYER_STATE_NONE;

        }
    }
}
