/*
 * Marked deprecated, this declares notifications for a player going full screen, minimized or
 * closed, and for its layout being initialized.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

@Deprecated
public interface MiniPlayerFragmentCallback {
	public void onPlayerFullScreen();
	public void onPlayerMinimized();
	public void onPlayerClosed();
	public void onFragmentLayoutInitialized();
}
