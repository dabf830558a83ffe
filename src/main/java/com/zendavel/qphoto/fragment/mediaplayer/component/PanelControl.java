/*
 * Contract between a player and its control panels. The player pushes the title, seek position,
 * previous/next availability and play state into a panel. The panel reports user actions back
 * through a PanelEventListener as action codes with optional arguments.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PanelControl {
    interface PanelEventListener
    {
        public boolean OnPanelAction(int action,Object... args);
    }
    @Retention(RetentionPolicy.SOURCE)
    @interface PanelPrevNext
    {
        /**
         * In both panel holders, NO_ITEM and SINGLEITEM disable both buttons, while AT_BEGIN and
         * AT_END disable only previous or only next.
         */
        public static final int NO_ITEM=0;
        public static final int NORMAL=1;
        public static final int AT_BEGIN=2;
        public static final int AT_END=3;
        public static final int SINGLEITEM=4;
    }
    //post -> onDrag do seek and not seek again
    void setPostSeekMode(boolean isPostSeek);

    void setPanelEventListener(PanelEventListener listener);

    /**
     * In PlayerPanelHolder a max of -1 marks an unknown length, which shows placeholder times.
     */
    void updateSeekState(int curr,int max,boolean isEnable);

    void updatePanelTitle(String title);

    //PrevNext state , curr , next , seekbar
    void updatePrevNextState(int state);

    void setPanelPlayState(int playState,Object... args);

    void show(boolean show);

    void reset();

    int getPanelState();
}
