/*
 * Static front end over a single QNAPMediaSessionCompatWrapper shared across the process. prepare
 * builds the wrapper. showMetaData and updatePlayState either forward ready objects or first turn
 * plain values into MediaMetadataCompat and PlaybackStateCompat through makeMetaData and
 * makePlayState. Every forward is skipped until prepare has run. Each built playback state carries
 * the same fixed action set and a speed of 1.0, so callers supply only the state code and
 * position.
 */
package com.zendavel.qphoto.bluetoothinfo;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class QNAPMediaSessionHelper {
    private static QNAPMediaSessionCompatWrapper mSession = null;
    /**
     * Playback speed given to every built state; 1.0 tells controllers that the position advances
     * in real time.
     */
    private static float upadteSpeed = 1.0f;
    /**
     * Bitmask of the eight transport actions controllers may offer. The same set is sent with
     * every built state, whatever the state code.
     */
    private static Long availableAction = (long) (
            PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_STOP |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_FAST_FORWARD |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);

    public static void prepare(Context context ,  Class activityClass)
    {
        // An earlier session is released first, so repeated prepare calls leave only one live
        // wrapper.
        if(mSession != null)
        {
            mSession.deInit();
        }
        mSession = new QNAPMediaSessionCompatWrapper();
        // The receiver component is resolved inside the calling app's own package.
        mSession.init(context, context.getPackageName(), activityClass);

    }

    public static void showMetaData(MediaMetadataCompat meta)
    {
        if(mSession != null)
        {
            mSession.updateMetaData(meta);
        }
    }
    public static void showMetaData(String mediaID, String album, String artist, String title, Long duration, long trackID, long trackCount)
    {
        if(mSession != null)
        {
            mSession.updateMetaData(makeMetaData(mediaID, album, artist, title, duration, trackID,trackCount));
        }
    }

    public static void updatePlayState(PlaybackStateCompat meta)
    {
        if(mSession != null)
        {
            mSession.updatePlayerState(meta);
        }
    }

    public static void updatePlayState(int newState, Long position)
    {

        if(mSession != null)
        {
            mSession.updatePlayerState( makePlayState(newState,position ));
        }
    }


    /**
     * duration is unboxed into putLong, so a null duration throws NullPointerException. trackID
     * and trackCount fill the track-number and track-count keys.
     */
    public static MediaMetadataCompat makeMetaData(String mediaID, String album, String artist, String title, Long duration, long trackID, long trackCount)
    {
        return (new MediaMetadataCompat.Builder())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaID)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackID)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, trackCount)
                .build();
    }

    /**
     * playTime is unboxed and must not be null. Example: status STATE_PLAYING with playTime 30000
     * stamped at elapsedRealtime T lets a controller show 30000 + (now - T) * 1.0 ms later without
     * further updates.
     */
    public static PlaybackStateCompat makePlayState(int status, Long playTime )
    {
        PlaybackStateCompat.Builder playStateBuilder = new PlaybackStateCompat.Builder();
        playStateBuilder.setActions(availableAction);
        playStateBuilder.setState(status,playTime,upadteSpeed, SystemClock.elapsedRealtime());
        return playStateBuilder.build();
    }
}
