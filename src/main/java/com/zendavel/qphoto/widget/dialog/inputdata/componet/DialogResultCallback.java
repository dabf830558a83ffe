/*
 * Receives a confirmed dialog value, or notice of dismissal.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public interface DialogResultCallback {
    void OnDialogConfirm(BaseDialogItem dataObject);
    void OnDialogDismiss();
}
