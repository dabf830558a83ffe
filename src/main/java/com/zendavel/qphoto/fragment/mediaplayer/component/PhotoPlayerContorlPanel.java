/*
 * A deprecated abstract control panel whose subclasses supply play, stop, previous, next and
 * BgmClick actions.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

@Deprecated
public abstract class PhotoPlayerContorlPanel {
	public abstract void play();
	public abstract void stop();
	public abstract void previous();
	public abstract void next();
	public abstract void BgmClick();
}
