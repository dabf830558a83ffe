package com.lanmetro.common.library.datastruct.multizone;

/**
 * What a renderer is playing, as the NAS reports it: status "0" when the report is good, the app
 * that started the play list, the player state (PLAY, PAUSE, STOP), position and length as
 * "h:mm:ss", the current track (from 1) of how many, the play list's title and the volume.
 */
public class QCL_DmcPlayerStatus {
    private String mStatus = "";
    private String mAppType = "";
    private String mPlayerState = "STOP";
    private String mCurrTime = "0:00:00";
    private String mTotalTime = "0:00:00";
    private String mCurrTrack = "0";
    private String mTotalTracks = "0";
    private String mDeviceName = "";
    private String mPlaylistTitle = "";
    private String mVolume = "0";

    /** Takes over a newer report of the same renderer. */
    public void setDmcPlayerStatus(QCL_DmcPlayerStatus status) {
        if (status == null) {
            return;
        }
        mStatus = status.mStatus;
        mAppType = status.mAppType;
        mPlayerState = status.mPlayerState;
        mCurrTime = status.mCurrTime;
        mTotalTime = status.mTotalTime;
        mCurrTrack = status.mCurrTrack;
        mTotalTracks = status.mTotalTracks;
        mDeviceName = status.mDeviceName;
        mPlaylistTitle = status.mPlaylistTitle;
        mVolume = status.mVolume;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getAppType() {
        return mAppType;
    }

    public void setAppType(String appType) {
        mAppType = appType;
    }

    public String getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(String playerState) {
        mPlayerState = playerState;
    }

    public String getCurrTime() {
        return mCurrTime;
    }

    public void setCurrTime(String currTime) {
        mCurrTime = currTime;
    }

    public String getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(String totalTime) {
        mTotalTime = totalTime;
    }

    public String getCurrTrack() {
        return mCurrTrack;
    }

    public void setCurrTrack(String currTrack) {
        mCurrTrack = currTrack;
    }

    public String getTotalTracks() {
        return mTotalTracks;
    }

    public void setTotalTracks(String totalTracks) {
        mTotalTracks = totalTracks;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getPlaylistTitle() {
        return mPlaylistTitle;
    }

    public void setPlaylistTitle(String playlistTitle) {
        mPlaylistTitle = playlistTitle;
    }

    public String getVolume() {
        return mVolume;
    }

    public void setVolume(String volume) {
        mVolume = volume;
    }
}
