/*
 * Callback from pager children that, besides action reports, lets a child turn off pager swiping,
 * read the play state and fetch the item at a position.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

public interface PagerChildCallback<T> extends ControlNotifyCallback {
    void disablePagerWipe(boolean isDisWipe);
    int getPlayState();
    T childGetItemAtPosition(int position);
}
