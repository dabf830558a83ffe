package com.zendavel.qphoto.fragment.mediaplayer.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface Name:PlayState
 * <p>
 * Remark:
 * <p>
 * int value show player current state
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PlayState {

    /**
     * NONE matches the initial mState of BasePanelImp. ERROR_OCCUR sits at 1024, away from the
     * regular states.
     */
    int NONE=-1;
    int PREPARED = 0;
    int PREPARING=1;
    int LOADING=2;
    int PLAYING = 3;
    int BUFFERING = 4;
    int PAUSED = 5;
    int ERROR_OCCUR = 1024;
}
