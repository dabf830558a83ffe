/*
 * Two hooks, called when a dialog fragment is created and when it is dismissed.
 */
package com.zendavel.qphoto.widget.dialog;

public interface DialogFragmentCallback {
    void onDialogFragmentCreated();
    void OnDialogFragmentDismiss();
}
