package com.zendavel.qdk.qtshttp.system.appcenter;

/**
 * State of one app package on the NAS. Type 1 is the photo service, 10 the multimedia console.
 * Status: 0 queued, 1 downloading, 2 downloaded, 3 installing, 5 done, -1 unknown.
 */
public class SYSAppCenterQPKGEntry {
    private int mQpkgType = 0;
    private boolean mEnabled = false;
    private boolean mInstalled = false;
    private int mQpkgStatus = -1;
    private int mDownloadPercent = -1;
    private int mInstallPercent = -1;

    public void setQpkgType(int qpkgType) {
        mQpkgType = qpkgType;
    }

    /**
     * The package name the NAS knows this type by.
     */
    public String getQpkgName() {
        return mQpkgType == 10 ? "MultimediaConsole" : "PhotoStation";
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    public int getQpkgStatus() {
        return mQpkgStatus;
    }

    public int getQpkgDownloadPercent() {
        return mDownloadPercent;
    }

    public int getQpkgInstallPercent() {
        return mInstallPercent;
    }

    public void setState(boolean enabled, boolean installed, int status, int downloadPercent, int installPercent) {
        mEnabled = enabled;
        mInstalled = installed;
        mQpkgStatus = status;
        mDownloadPercent = downloadPercent;
        mInstallPercent = installPercent;
    }
}
