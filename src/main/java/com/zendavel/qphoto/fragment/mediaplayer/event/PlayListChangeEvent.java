/*
 * Immutable event carrying a playlist, an index in it and an int state; the constructor takes
 * state first, then list, then index.
 */
package com.zendavel.qphoto.fragment.mediaplayer.event;

import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;

public class PlayListChangeEvent {

    public final MediaPlayListV2 playList;
    public final int index;
    public final int state;

    public PlayListChangeEvent(int state, MediaPlayListV2 l, int i)
    {
        this.state = state;
        this.playList = l;
        this.index = i;
    }
}
