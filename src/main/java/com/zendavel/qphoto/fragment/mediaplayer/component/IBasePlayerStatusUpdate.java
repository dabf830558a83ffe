/*
 * Declares the updates a player pushes to a UI: play state changes, a new media list, mini-mode
 * switches, and the current index with the list size, plus an isUIAlive query.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;

/**
 * Interface Name:IBasePlayerStatusUpdate
 * <p>
 * Remark:
 * <p>
 * Use Player Update CallBack
 */
public interface IBasePlayerStatusUpdate {
    boolean isUIAlive();
    void notifyPlayStateChange(int playState, Object... params);
    void notifyListUpdate(MediaPlayListV2 sourceList);
    void notifyMiniMode(boolean isMiniMode);
    void notifyIndexChange(int index, int listSize);
}
