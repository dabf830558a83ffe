/*
 * Callback through which a child control reports an action code with optional parameters to its
 * owner.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

public interface ControlNotifyCallback {
    void OnTriggerAction(int action,Object... param);
}
