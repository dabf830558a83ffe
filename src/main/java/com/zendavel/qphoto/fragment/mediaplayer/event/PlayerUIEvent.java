/*
 * Immutable UI event made of an int action and an optional payload, which is null when built with
 * one argument.
 */
package com.zendavel.qphoto.fragment.mediaplayer.event;

public class PlayerUIEvent {

    public final int action;
    public final Object object;

    public PlayerUIEvent(int action)
    {
        this(action, null);
    }

    public PlayerUIEvent(int action, Object object)
    {
        this.action = action;
        this.object = object;
    }
}
