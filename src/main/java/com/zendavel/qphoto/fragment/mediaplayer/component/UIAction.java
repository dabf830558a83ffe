/*
 * Source-only int codes for actions a panel reports. Core playback commands use 0 to 8, and extra
 * actions are offset from 0x40 (64), so IMG_ROTATE_RIGHT is 64 and IMG_ROTATE_RESET is 73.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UIAction {
    int STOP=0;
    int PLAY=1;
    int PAUSE=2;
    int PREV=3;
    int NEXT=4;
    int JUMP=5;
    int SEEK=6;
    int LEAVE=7;
    int ERROR_TRY_NEXT=8;

    /**
     * Extra actions continue from this offset, which keeps them apart from the core codes.
     */
    int __extra_action_shift=0x40;
    int IMG_ROTATE_RIGHT=__extra_action_shift;
    int IMG_ROTATE_LEFT=__extra_action_shift+1;
    int ADV_SETTING=__extra_action_shift+2;
    int SOUND_SETTING=__extra_action_shift+3;
    int CONTROL_OVERLAY_SHOW=__extra_action_shift+4;
    int ACQUIRE_PLAY_LIST_DATA=__extra_action_shift+5;

    int LOAD_MORE_LIST=__extra_action_shift+6;
    int DELETE_LIST_ITEM=__extra_action_shift+7;
    int SEEK_DRAGGING =__extra_action_shift+8;  //for seekbar drag action
    int IMG_ROTATE_RESET = __extra_action_shift+9;  // for image rotate reset action
}
