/*
 * Resolves the title and message resource ids through the activity and passes the strings to
 * QBU_DialogManagerV2.showMessageDialog. That call builds and shows a non-cancelable dialog with
 * one button on the main thread.
 */
package com.lanmetro.base.ui.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

/**
 * A message from string resources with one button.
 */
public class QBU_MessageDialog {

    public interface onClickPositiveButtonListener {
        void onClick(DialogInterface dialog, int which);
    }

    public static void show(Activity activity, int titleResId, int messageResId) {
        show(activity, titleResId, messageResId, R.string.ok, null);
    }

    public static void show(Activity activity, int titleResId, int messageResId, int positiveBtnResId, final onClickPositiveButtonListener listener) {
        // The method reference adapts the listener to DialogInterface.OnClickListener. A null
        // listener stays null, so pressing the button only closes the dialog.
        QBU_DialogManagerV2.showMessageDialog(activity, activity.getString(titleResId), activity.getString(messageResId), positiveBtnResId,
                listener == null ? null : listener::onClick);
    }
}
