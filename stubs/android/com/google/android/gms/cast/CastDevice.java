/*
 * Stand-in for the Cast SDK's CastDevice (play-services-cast, which the registry does not serve):
 * a cast receiver known by its name. Only the member the app calls, and a constructor for the
 * stand-in ChromeCastManager to name the device that connects.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String mFriendlyName;

    public CastDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
