package com.zendavel.media.component;

/**
 * A subtitle file of a video: the name shown for it, the name it has on the NAS and where it was
 * saved on the phone.
 */
public class SubtitleInfoItem {
    private String mDisplayName = "";
    private String mPathName = "";
    private String mFilePath = "";

    public String getSubtitleDisplayName() {
        return mDisplayName;
    }

    public void setSubtitleDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setSubtitlePathName(String pathName) {
        mPathName = pathName;
    }

    public String getSubtitleFilePath() {
        return mFilePath;
    }

    public void setSubtitleFilePath(String filePath) {
        mFilePath = filePath;
    }
}
