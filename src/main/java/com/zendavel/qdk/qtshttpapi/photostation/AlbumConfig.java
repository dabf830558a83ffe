package com.zendavel.qdk.qtshttpapi.photostation;

/**
 * Settings of an album to create. H "1" lets only the creator and admins edit it; shared "1"
 * shares it with NAS users, opened "1" with the public; expire is "yyyy-MM-dd HH:mm:ss" or empty
 * for no expiry.
 */
public class AlbumConfig {
    private String mAlbumName = "";
    private String mH = "1";
    private String mShared = "0";
    private String mOpened = "0";
    private String mQtsWall = "0";
    private String mExpire = "";

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public String getH() {
        return mH;
    }

    public void setH(String h) {
        mH = h;
    }

    public String getShared() {
        return mShared;
    }

    public void setShared(String shared) {
        mShared = shared;
    }

    public String getOpened() {
        return mOpened;
    }

    public void setOpened(String opened) {
        mOpened = opened;
    }

    public String getQtsWall() {
        return mQtsWall;
    }

    public void setQtsWall(String qtsWall) {
        mQtsWall = qtsWall;
    }

    public String getExpire() {
        return mExpire;
    }

    public void setExpire(String expire) {
        mExpire = expire;
    }
}
