/*
 * Adds output mode changes and a per-output-mode display readiness check to the player status
 * updates.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

public interface MiniPlayerUICtrl extends IBasePlayerStatusUpdate {
    void notifyOutputModeChange(int outputMode, Object param);
    public boolean isReadyForDisplay(int outputMode);
}
