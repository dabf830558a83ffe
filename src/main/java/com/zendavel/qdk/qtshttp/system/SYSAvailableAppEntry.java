package com.zendavel.qdk.qtshttp.system;

/**
 * An app the NAS can install: its package name and where it may go (1 or 3: the user picks the
 * volume).
 */
public class SYSAvailableAppEntry {
    private final String mQpkgName;
    private final int mInstallToVolumeSelectable;

    public SYSAvailableAppEntry(String qpkgName, int installToVolumeSelectable) {
        mQpkgName = qpkgName;
        mInstallToVolumeSelectable = installToVolumeSelectable;
    }

    public String getQpkgName() {
        return mQpkgName;
    }

    public int getInstallToVolumeSelectable() {
        return mInstallToVolumeSelectable;
    }
}
