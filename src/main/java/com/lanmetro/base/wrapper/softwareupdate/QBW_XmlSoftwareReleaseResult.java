package com.lanmetro.base.wrapper.softwareupdate;

import java.util.ArrayList;

/**
 * What the release XML says about this app: its newest version, whether that is newer than the
 * installed one, and where to download it.
 */
public class QBW_XmlSoftwareReleaseResult {
    private boolean hasNewVersion = false;
    private String newVersion = "";
    private final ArrayList<String> downloadUrlList = new ArrayList<>();

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        this.hasNewVersion = hasNewVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public ArrayList<String> getDownloadUrlList() {
        return downloadUrlList;
    }
}
