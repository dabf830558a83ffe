package com.zendavel.qdk.qtshttp.system.storagesnapshots;

/**
 * A volume of the NAS; a status below 0 means it is not usable.
 */
public class SYSVolumeInfo {
    private final String mVolumeNumber;
    private final String mVolumeLabel;
    private final int mVolumeStatus;

    public SYSVolumeInfo(String volumeNumber, String volumeLabel, int volumeStatus) {
        mVolumeNumber = volumeNumber;
        mVolumeLabel = volumeLabel;
        mVolumeStatus = volumeStatus;
    }

    public String getVolumeNumber() {
        return mVolumeNumber;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    public int getVolumeStatus() {
        return mVolumeStatus;
    }
}
