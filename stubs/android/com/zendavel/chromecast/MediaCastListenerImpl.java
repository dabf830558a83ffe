/*
 * Part of the stand-in for the cast library (see ChromeCastManager): the callbacks a cast
 * listener may override, each empty here.
 */
package com.zendavel.chromecast;

import com.google.android.gms.cast.CastDevice;

public class MediaCastListenerImpl {

    public void onDeviceConnected(CastDevice castDevice) {
    }

    public void onRemoteMediaInvoke() {
    }

    public void onDeviceDisconnected() {
    }
}
