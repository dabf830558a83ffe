/*
 * Source-only int constants for the mini player's three states: closed, minimized and fullscreen.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MiniPlayerState {
    int CLOSE=0;
    int MINIMIZE=1;
    int FULLSCREEN=2;

}
