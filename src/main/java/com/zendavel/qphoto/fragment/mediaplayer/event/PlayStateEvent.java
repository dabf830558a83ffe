/*
 * Mutable play-state record holding a state code, the player's item index and an optional extra
 * payload, which the two-argument constructor leaves null.
 */
package com.zendavel.qphoto.fragment.mediaplayer.event;

public class PlayStateEvent {

    public int state;
    public int playIdx;     // index of the item in the player
    public Object extra;

    public PlayStateEvent(int state, int idx) { this(state, idx, null);}

    public PlayStateEvent(int state, int idx, Object val){
        this.state = state;
        this.playIdx = idx;
        extra = val;
    }
}
