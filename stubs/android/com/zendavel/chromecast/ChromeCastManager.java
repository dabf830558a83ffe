/*
 * Stand-in for the cast library and the cast receiver behind it. The real library drives Google
 * Cast (play-services-cast-framework, which the registry does not serve); here nothing discovers
 * receivers on the network. connect() stands for the user picking a receiver in the route
 * dialog: the listeners hear that it connected, and the receiver keeps what it was given to show
 * and its play state, position and volume until it is disconnected.
 */
package com.zendavel.chromecast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastDevice;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class ChromeCastManager {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    private static ChromeCastManager sInstance = null;

    private final String mApplicationId;
    private Context mContext;
    private final ArrayList<MediaCastListenerImpl> mListeners = new ArrayList<>();
    private CastDevice mDevice = null;
    private CastMediaItem mContent = null;
    private long mDuration = 0;
    private CastMediaItem mLoaded = null;
    private int mPlayerState = PLAYER_STATE_IDLE;
    private long mPosition = 0;
    private double mVolume = 1.0;

    private ChromeCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
    }

    public static synchronized ChromeCastManager initialize(Context context, String applicationId) {
        if (sInstance == null) {
            sInstance = new ChromeCastManager(context, applicationId);
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** The real library then reports failed commands to the listeners; the stand-in has none. */
    public void updateFailControl(boolean enable) {
    }

    public synchronized void setCastListener(MediaCastListenerImpl listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeCastListener(MediaCastListenerImpl listener) {
        mListeners.remove(listener);
    }

    /** The route button's place in the menu; the stand-in finds no receiver to list in it. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    /** A receiver is picked: it connects and the application on it starts. */
    public void connect(CastDevice device) {
        DebugLog.log("ChromeCastManager connect " + device.getFriendlyName() + " for " + mApplicationId);
        mDevice = device;
        for (MediaCastListenerImpl listener : listeners()) {
            listener.onDeviceConnected(device);
        }
        for (MediaCastListenerImpl listener : listeners()) {
            listener.onRemoteMediaInvoke();
        }
    }

    public void disconnect() {
        if (mDevice == null) {
            return;
        }
        mDevice = null;
        mLoaded = null;
        mPlayerState = PLAYER_STATE_IDLE;
        for (MediaCastListenerImpl listener : listeners()) {
            listener.onDeviceDisconnected();
        }
    }

    private synchronized ArrayList<MediaCastListenerImpl> listeners() {
        return new ArrayList<>(mListeners);
    }

    public boolean isConnected() {
        return mDevice != null;
    }

    public String getConnectDeviceName() {
        return mDevice != null ? mDevice.getFriendlyName() : null;
    }

    // ----- the receiver's media

    public void setPlayMediaContent(CastMediaItem item, int contentType) {
        mContent = item;
    }

    public void setMediaDuration(long duration) {
        mDuration = duration;
    }

    public void loadMedia(boolean autoPlay, long position) {
        if (mDevice == null || mContent == null) {
            return;
        }
        mLoaded = mContent;
        mPosition = position;
        mPlayerState = autoPlay ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED;
    }

    /** What the receiver shows, or null. */
    public CastMediaItem getLoadedMedia() {
        return mLoaded;
    }

    public void play() {
        if (mLoaded != null) {
            mPlayerState = PLAYER_STATE_PLAYING;
        }
    }

    public void pause() {
        if (mLoaded != null) {
            mPlayerState = PLAYER_STATE_PAUSED;
        }
    }

    public void stop() {
        mLoaded = null;
        mPosition = 0;
        mPlayerState = PLAYER_STATE_IDLE;
    }

    public void seek(long position) {
        if (mLoaded != null) {
            mPosition = Math.max(0, mDuration > 0 ? Math.min(position, mDuration) : position);
        }
    }

    public long getCurrentPosition() {
        return mPosition;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public void setVolume(double volume) {
        mVolume = Math.max(0.0, Math.min(1.0, volume));
    }

    public double getDeviceVolume() {
        return mVolume;
    }
}
