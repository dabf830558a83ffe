package com.zendavel.qphoto.fragment.mediaplayer;

import android.content.Context;

import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

import java.util.List;

/**
 * Controls the MiniPlayerView state
 */
public interface MiniPlayerViewStateCtrl {
     /** Also the fragment can register callback upon the View state change **/
    interface ViewStateChangeListener{
        /**
         * Receives the new state and the state it replaced.
         */
        void OnPlayerViewStateChanged(int viewState, int preState);
    }

    void addListener(ViewStateChangeListener listener);

    void removeListener(ViewStateChangeListener listener);

    /** Get latest view state **/
    int getViewState();

    /** Check if latest view state is specified state **/
    boolean isState(int state);

    /** Change player state **/
    void changeViewState(int state, ViewStateChangeListener listener);

    Context getActivityContext();

    boolean isFullScreenOnly();

    /**
     * Implemented by the host so the player can report state changes and hand off work when
     * leaving.
     */
    interface MiniPlayerStateChangeCallback{
        void OnMiniPlayerViewStateChange(int playerState);
        boolean isFullScreenOnly();
        void OnLeavePlayerAndNeedToRefreshPageData();
        void OnLeaveDeletePlayListItem(PSPageWrapperEntry pageWrapperEntry, int currentPlayIndex, List<PlayInfo> currentDeletedFiles, Runnable successFuc);
    }
}
