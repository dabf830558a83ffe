/*
 * Gives panel holders a shared base: it keeps one optional listener and the last applied play
 * state, forwards user actions to that listener through fireEvent, and leaves the other
 * PanelControl updates as empty hooks for subclasses to override.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import com.lanmetro.common.library.util.QCL_HelperUtil;

public class BasePanelImp implements PanelControl {

    /**
     * Starts at -1, the same value as PlayState.NONE, so a subclass's first setPanelPlayState call
     * with any real state counts as a change and repaints.
     */
    protected int mState=-1;
    protected PanelEventListener listener = null;
    public static final String DefaultTimeString="--:--";
    /**
     * Events are dropped silently while no listener is set, and the listener's boolean result is
     * ignored.
     */
    protected void fireEvent(int action,Object... args)
    {
        if (listener != null) {
            listener.OnPanelAction(action,args);
        }
    }
    @Override
    public void setPanelEventListener(PanelEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateSeekState(int curr,int max,boolean isEnable) {

    }

    @Override
    public void updatePrevNextState(int state) {

    }

    @Override
    public void updatePanelTitle(String title) {

    }

    @Override
    public void setPanelPlayState(int playState, Object... args) {

    }

    @Override
    public int getPanelState(){
        return mState;
    }

    protected String convertMsToProgressFormat(long Ms)
    {
        return QCL_HelperUtil.convertMsToDisplayTime(Ms);
    }
    @Override
    public void setPostSeekMode(boolean isPostSeek)
    {

    }

    @Override
    public void reset() {

    }

    @Override
    public void show(boolean show) {

    }
}
