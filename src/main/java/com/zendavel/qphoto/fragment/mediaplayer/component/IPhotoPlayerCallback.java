/*
 * Marked deprecated, this declares callbacks for volume, play/pause/stop control, action-bar
 * hiding, error reporting and player state changes.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

@Deprecated
public interface IPhotoPlayerCallback {
    void changeVolumn(int value);
    void play();
    void pause();
    void stop();
    void hideActionBar(boolean b);
    void encounterError();
    void handlePlayError();
    void onPlayerPlay();
    void onPlayerPause();
    void onPlayerStop();
    void onPlayerEnd();
}
