/*
 * Deprecated contract through which an activity drives a player fragment's UI. It covers the media
 * list and current index, playback state and display mode, media type, remote-device title and
 * volume, and whether controls, menus, the progress bar and the UI are enabled or shown. It
 * declares methods only, so every behaviour lives in the implementing class.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;

/**
 * The interface is used to define that an activity wants to control a PlayerFragment
 */
@Deprecated
public interface QphotoPlayerFragmentUIControl {

    void updateListContent(ArrayList<QCL_MediaEntry> dataSource, int mShowType,int currentIndex);
    void updateIndex(int index);
    /**
     * The boolean lets an implementer tell where a playback state change came from, for example to
     * avoid echoing a change back to its source.
     */
    void changePlayerPlaybackState(MediaPlayerDefineValue.PlaybackStatus status,boolean isFromQphotoMediaPlayerFragment);
    void changePlayerDisplayMode(MediaPlayerDefineValue.PlayerDisplayMode displayMode);
    void enableVolumeControl(boolean isEnable);
    void enableOptionMenuClickability(boolean isEnable);
    void setMultizoneDeviceTitle(String deviceName);
    void setRemoteVolumeProgress(int progress);
    void changeDisplayMediaType(MediaPlayerDefineValue.QphotoMediaType qphotoMediaType);
    void showProgressBar(boolean isEnable);
    void showUI(boolean isEnable);

}
