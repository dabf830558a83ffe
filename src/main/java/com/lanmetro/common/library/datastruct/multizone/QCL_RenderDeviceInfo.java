package com.lanmetro.common.library.datastruct.multizone;

/**
 * A renderer that the NAS manages (DLNA, AirPlay, Chromecast) or this phone itself: whether it is
 * on ("true"), its highest volume and what it is playing now.
 */
public class QCL_RenderDeviceInfo extends QCL_BaseMultizoneInfo {
    private String mActive = "false";
    private String mMaxVolume = "100";
    private QCL_DmcPlayerStatus mDmcPlayerStatus = new QCL_DmcPlayerStatus();

    public String getDeviceID() {
        return getBaseDeviceID();
    }

    public String getDeviceName() {
        return getBaseDeviceName();
    }

    public String getActive() {
        return mActive;
    }

    public void setActive(String active) {
        mActive = active;
    }

    public String getMaxVolume() {
        return mMaxVolume;
    }

    public QCL_DmcPlayerStatus getDmcPlayerStatus() {
        return mDmcPlayerStatus;
    }
}
