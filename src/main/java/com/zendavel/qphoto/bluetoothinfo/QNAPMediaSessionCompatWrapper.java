/*
 * Owns one MediaSessionCompat for the app. init creates it with the media-button receiver
 * component and a session activity that opens the given activity class. The two update methods
 * push metadata or playback state and switch the session active on the first push. deInit
 * deactivates and releases the session. Every update and deInit is skipped while no session
 * exists, so calls before init or after deInit do nothing.
 */
package com.zendavel.qphoto.bluetoothinfo;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

/**
 * Wrapper of MediaSessionCompat
 */
public class QNAPMediaSessionCompatWrapper {
    private static final String TAG = QNAPMediaSessionCompatWrapper.class.getSimpleName();

    List<MediaSessionCompat.QueueItem> mPlayList;
    private MediaSessionCompat mSession = null;
    private PendingIntent mMediaButtonPendingIntent = null;

    public MediaSessionCompat getMediaSession()
    {
        // Returns null before init and after deInit.
        return mSession;
    }

    public void init(Context context, String appPackageName, Class activityClass)
    {
        // Create a new MediaSession.
        ComponentName mediaReceiver = new ComponentName(appPackageName, QNAPMediaButtonBroadCastReciever.class.getName());
        // The component ties the media-button intent to QNAPMediaButtonBroadCastReciever inside
        // the package name passed in.
        Intent mediaButtonIntent = new Intent(android.content.Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaReceiver);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
        mSession = new MediaSessionCompat(context, TAG, mediaReceiver, mMediaButtonPendingIntent );

        // These flags ask the framework to route hardware media buttons and transport controls to
        // this session.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent intent = new Intent(context, activityClass);
        // Controllers use this PendingIntent to open activityClass. FLAG_UPDATE_CURRENT keeps an
        // existing PendingIntent with the same request code and target but replaces its extras.
        // FLAG_IMMUTABLE stops receivers from altering the intent.
        PendingIntent sessionIntent = PendingIntent.getActivity(context, 99 /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mSession.setSessionActivity(sessionIntent);
    }

    public void updateMetaData(MediaMetadataCompat metaData)
    {
        if(mSession != null)
        {
            // A session only receives media buttons and appears to controllers while it is active,
            // so the first metadata push activates it.
            if(!mSession.isActive())
            {
                mSession.setActive(true);
            }
            mSession.setMetadata(metaData);
        }
    }
    public void updatePlayerState(PlaybackStateCompat state)
    {
        if(mSession != null)
        {
            if(!mSession.isActive())
            {
                mSession.setActive(true);
            }
            mSession.setPlaybackState(state);
        }
    }


    public void deInit()
    {
        if(mSession != null)
        {
            // The session is deactivated before release. The field is then nulled so later updates
            // and getMediaSession see no session.
            mSession.setActive(false);
            mSession.release();
            mSession = null;
        }
    }



}
