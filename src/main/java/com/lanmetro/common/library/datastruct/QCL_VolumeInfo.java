package com.lanmetro.common.library.datastruct;

/** One volume, or one storage pool, of a NAS that a share folder can be created on. */
public class QCL_VolumeInfo {
    private final boolean mIsPool;
    private String mVolumeLabel = "";
    private String mVolumeNumber = "";

    public QCL_VolumeInfo() {
        this(false);
    }

    public QCL_VolumeInfo(boolean isPool) {
        mIsPool = isPool;
    }

    public void setVolumeLabel(String volumeLabel) {
        mVolumeLabel = (volumeLabel != null) ? volumeLabel : "";
    }

    public void setVolumeNumber(String volumeNumber) {
        mVolumeNumber = (volumeNumber != null) ? volumeNumber : "";
    }
}
