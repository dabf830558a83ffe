/*
 * Builds AlertDialogs, ProgressDialogs and bare transparent dialogs, and shows them through a
 * private showDialog that handles activity and non-activity contexts. The public methods post
 * their work through runOnMainThread, except showTransparentDialog, which runs itself on the main
 * thread and waits for the result. Dialogs passed through show are first recorded in the
 * QBU_DialogMgr singleton with a kind, replacing the previous record without dismissing it, so
 * closeDialog only reaches the newest one. The waiting handler keeps its own dialog, and the
 * transparent background lives in one static field that only main-thread runnables touch.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.FutureTask;

/**
 * The app's common dialogs. Each can be asked for from any thread: it is built and shown on the
 * main thread. Message, alert, choice and progress dialogs become the dialog that QBU_DialogMgr
 * manages; waiting and transparent dialogs are closed by their own owners.
 */
public class QBU_DialogManagerV2 {
    /**
     * Holds the dialog opened by showTransparentDialogBackground so
     * closeTransparentDialogBackground can find it. It is read and written only inside runnables
     * run on the main thread, so at most one background dialog is held at a time.
     */
    private static Dialog sTransparentDialogBackground = null;

    // ----- waiting and transparent dialogs -----

    /**
     * Message 1 shows the waiting dialog, message 2 closes it.
     */
    public static Handler getWaitingDialogHandler(final Context context, final String message, final boolean cancelable, final DialogInterface.OnKeyListener keyListener) {
        // The handler is bound to the main looper, so handleMessage runs there whichever thread
        // sends the message. Each call returns a new handler with its own dialog, so message 2
        // must go to the same handler object that received message 1.
        return new Handler(Looper.getMainLooper()) {
            // Created lazily on the first message 1 and reused afterwards, so repeated show
            // messages never stack a second dialog.
            private ProgressDialog mDialog = null;

            @Override
            public void handleMessage(Message msg) {
                // Message 1 while the dialog is already showing does nothing. After a message 2 it
                // shows the same dialog again, with the message, cancelable flag and key listener
                // from the first build.
                if (msg.what == 1) {
                    if (mDialog == null) {
                        mDialog = new ProgressDialog(context);
                        mDialog.setMessage(message);
                        mDialog.setCancelable(cancelable);
                        mDialog.setOnKeyListener(keyListener);
                    }
                    if (!mDialog.isShowing()) {
                        showDialog(context, mDialog);
                    }
                } else if (msg.what == 2 && mDialog != null && mDialog.isShowing()) {
                    // Message 2 before any message 1, or while the dialog is hidden, is ignored,
                    // as is any other what value.
                    mDialog.dismiss();
                }
            }
        };
    }

    /**
     * The dialog is recorded in QBU_DialogMgr under ProgressDialog.class, so isDialogShowing
     * reports that kind for this context. Because it is not cancelable, closeDialog (or the user's
     * own dismissal code) is how it goes away.
     */
    public static void showColorfulProgressDialog(final Context context, final String message) {
        runOnMainThread(() -> {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            show(context, dialog, ProgressDialog.class);
        });
    }

    /**
     * A borderless dialog over a see-through background, with a spinner and a message when given.
     */
    public static Dialog showTransparentDialog(Context context, boolean cancelable, boolean showProgress, String message) {
        // Off the main thread, the method reruns itself on the main thread and blocks the caller
        // until the dialog exists, so it can still return it. An ExecutionException or an
        // interruption while waiting is logged and gives null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<Dialog> task = new FutureTask<>(() -> showTransparentDialog(context, cancelable, showProgress, message));
            runOnMainThread(task);
            try {
                return task.get();
            } catch (Exception e) {
                DebugLog.log(e);
                return null;
            }
        }
        // On the main thread the dialog is built directly and not recorded in QBU_DialogMgr, so
        // the caller must keep the returned dialog to dismiss it.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        if (showProgress) {
            layout.addView(new ProgressBar(context));
        }
        // A null or empty message adds no text view. With showProgress false as well, the layout
        // is empty and nothing visible is drawn.
        if (!TextUtils.isEmpty(message)) {
            TextView textView = new TextView(context);
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            layout.addView(textView);
        }
        dialog.setContentView(layout);
        // Clearing the window background removes the dialog frame, so only the spinner and white
        // text appear over the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showDialog(context, dialog);
        return dialog;
    }

    public static void showTransparentDialogBackground(final Context context, final boolean cancelable, final boolean showProgress, final String message) {
        runOnMainThread(() -> {
            // The previous background dialog is closed before a new one is made. Two calls in a
            // row therefore leave only the second dialog on screen and in the field.
            closeTransparentDialog();
            sTransparentDialogBackground = showTransparentDialog(context, cancelable, showProgress, message);
        });
    }

    public static void closeTransparentDialogBackground() {
        // This dismisses only the dialog stored by showTransparentDialogBackground. Dialogs
        // returned directly by showTransparentDialog are untouched.
        runOnMainThread(QBU_DialogManagerV2::closeTransparentDialog);
    }

    private static void closeTransparentDialog() {
        if (sTransparentDialogBackground != null && sTransparentDialogBackground.isShowing()) {
            sTransparentDialogBackground.dismiss();
        }
        // The field is cleared even when the dialog had already been dismissed elsewhere, so a
        // second close does nothing.
        sTransparentDialogBackground = null;
    }

    // ----- message dialogs -----

    public static void showMessageDialog(Context context, String title, String message) {
        // Uses an OK button with no listener. Through the next overload it is also not cancelable.
        showMessageDialog(context, title, message, R.string.ok, null);
    }

    public static void showMessageDialog(Context context, String title, String message, int positiveBtnResId, DialogInterface.OnClickListener positiveListener) {
        // Not cancelable, so the back key and taps outside do not close it; the button or
        // closeDialog does.
        showMessageDialog(context, title, message, false, positiveBtnResId, positiveListener);
    }

    public static void showMessageDialog(final Context context, final String title, final String message, final boolean cancelable, final int positiveBtnResId, final DialogInterface.OnClickListener positiveListener) {
        // Recorded as QBU_DialogDef.MessageDialog, replacing whatever QBU_DialogMgr held before.
        runOnMainThread(() -> show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveBtnResId, positiveListener)
                .create(), QBU_DialogDef.MessageDialog));
    }

    public static void showMessageDialog(Context context, String title, String message, boolean showCheckBox, String checkBoxText, CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                         int positiveBtnResId, int negativeBtnResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // A resource id of 0 becomes null text, which showMessageDialog2 then leaves out as a
        // button. For example, negativeBtnResId 0 gives a dialog with the positive button only.
        showMessageDialog2(context, title, message, showCheckBox, checkBoxText, checkedChangeListener,
                positiveBtnResId != 0 ? context.getString(positiveBtnResId) : null, positiveListener,
                negativeBtnResId != 0 ? context.getString(negativeBtnResId) : null, negativeListener);
    }

    /**
     * A message with up to two buttons (a button with no text is left out) and, when showCheckBox
     * is set, a check box such as "do not show again" under it.
     */
    public static void showMessageDialog2(final Context context, final String title, final String message, final boolean showCheckBox, final String checkBoxText, final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                          final String positiveBtnText, final DialogInterface.OnClickListener positiveListener, final String negativeBtnText, final DialogInterface.OnClickListener negativeListener) {
        runOnMainThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false);
            if (showCheckBox) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(checkBoxText);
                checkBox.setOnCheckedChangeListener(checkedChangeListener);
                builder.setView(checkBox);
            }
            if (!TextUtils.isEmpty(positiveBtnText)) {
                builder.setPositiveButton(positiveBtnText, positiveListener);
            }
            if (!TextUtils.isEmpty(negativeBtnText)) {
                builder.setNegativeButton(negativeBtnText, negativeListener);
            }
            show(context, builder.create(), QBU_DialogDef.MessageDialog);
        });
    }

    /**
     * As showMessageDialog2, for an activity that may already be closing: then nothing is shown.
     */
    public static void showMessageDialog2WithVersionCheck(Activity activity, String title, String message, boolean showCheckBox, String checkBoxText, CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                                          String positiveBtnText, DialogInterface.OnClickListener positiveListener, String negativeBtnText, DialogInterface.OnClickListener negativeListener) {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check isFinishing
        // alone. The check runs on the caller's thread before the show is posted.
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }
        showMessageDialog2(activity, title, message, showCheckBox, checkBoxText, checkedChangeListener, positiveBtnText, positiveListener, negativeBtnText, negativeListener);
    }

    public static void showMessageImageDialog(final Activity activity, final String title, final String message, final String positiveBtnText, final DialogInterface.OnClickListener positiveListener,
                                              final String negativeBtnText, final DialogInterface.OnClickListener negativeListener) {
        // Shows the platform gallery icon beside the title and is not cancelable. The button texts
        // are passed to the builder as given, without the empty-text check of showMessageDialog2.
        runOnMainThread(() -> show(activity, new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_menu_gallery)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveBtnText, positiveListener)
                .setNegativeButton(negativeBtnText, negativeListener)
                .create(), QBU_DialogDef.MessageDialog));
    }

    // ----- alert dialogs: OK and Cancel -----

    public static void showAlertDialog(Context context, String message, int iconResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Has no title and no dismiss listener, is cancelable, and shows both the OK and Cancel
        // buttons.
        showAlertDialog3(context, null, message, iconResId, true, positiveListener, negativeListener, null, true, true);
    }

    /**
     * @param iconResId 0 or less for no icon
     */
    public static void showAlertDialog3(final Context context, final String title, final String message, final int iconResId, final boolean cancelable,
                                        final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener,
                                        final DialogInterface.OnDismissListener dismissListener, final boolean showPositiveBtn, final boolean showNegativeBtn) {
        runOnMainThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setOnDismissListener(dismissListener);
            if (iconResId > 0) {
                builder.setIcon(iconResId);
            }
            // The labels are fixed to the OK and Cancel strings. showPositiveBtn and
            // showNegativeBtn only decide whether each button appears, while the dismiss listener
            // hears every way the dialog closes.
            if (showPositiveBtn) {
                builder.setPositiveButton(R.string.ok, positiveListener);
            }
            if (showNegativeBtn) {
                builder.setNegativeButton(R.string.cancel, negativeListener);
            }
            show(context, builder.create(), QBU_DialogDef.MessageDialog);
        });
    }

    public static void showAlertDialog4(final Context context, final String title, final String message, final int positiveBtnResId, final int negativeBtnResId,
                                        final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        // setCancelable is not called, so the builder's default applies and back or an outside tap
        // can close the dialog, unlike the message variants that pass false.
        runOnMainThread(() -> show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnResId, positiveListener)
                .setNegativeButton(negativeBtnResId, negativeListener)
                .create(), QBU_DialogDef.MessageDialog));
    }

    // ----- choice dialogs -----

    /**
     * Picking a row closes the dialog and hands the row on.
     */
    public static void showSingleChoiceDialog2(final Context context, final String title, final String[] items, final int checkedItem, final DialogInterface.OnClickListener listener) {
        // dismiss runs before the listener, so the listener gets a dialog that is already closing,
        // with which as the picked row index. A null listener only closes the dialog.
        runOnMainThread(() -> show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                })
                .create(), QBU_DialogDef.MessageDialog));
    }

    /**
     * The sort items of arrayResId with the current one checked, and one button per direction;
     * the button of the current direction is the positive one.
     */
    public static void showSortingDialog(final Context context, final int arrayResId, final int sortIndex, final int orderIndex, final QBU_SortingDialogOnClickListener listener) {
        runOnMainThread(() -> {
            final String[] items = context.getResources().getStringArray(arrayResId);
            // A one-element array lets the lambdas share and update the current choice. It starts
            // at sortIndex, and tapping a row only moves it, without closing the dialog.
            final int[] checked = {sortIndex};
            // Each direction button reports the row checked at the moment of the press, with 0 for
            // ascending and 1 for descending. Example: items {Name, Date}, sortIndex 0, tap Date
            // then Descending gives (Date, 1, 1).
            DialogInterface.OnClickListener ascending = (dialog, which) -> listener.onDirectionButtonClick(items[checked[0]], checked[0], 0);
            DialogInterface.OnClickListener descending = (dialog, which) -> listener.onDirectionButtonClick(items[checked[0]], checked[0], 1);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.qbu_sort_by)
                    .setSingleChoiceItems(items, sortIndex, (dialog, which) -> checked[0] = which);
            // orderIndex 1 puts Descending in the positive slot. Any other value, including 0,
            // makes Ascending the positive button.
            if (orderIndex == 1) {
                builder.setPositiveButton(R.string.qbu_descending, descending).setNegativeButton(R.string.qbu_ascending, ascending);
            } else {
                builder.setPositiveButton(R.string.qbu_ascending, ascending).setNegativeButton(R.string.qbu_descending, descending);
            }
            show(context, builder.create(), QBU_DialogDef.MessageDialog);
        });
    }

    // ----- software update -----

    /**
     * @param downloadUrl where Update leads; a value without "http" (a status code) opens nothing
     */
    public static void showNewVersionReleaseDialog(final Context context, final String downloadUrl, final String newVersion, final boolean cancelable) {
        runOnMainThread(() -> show(context, new AlertDialog.Builder(context)
                .setTitle(R.string.qbu_new_version_title)
                .setMessage(context.getString(R.string.qbu_new_version_msg, newVersion))
                .setCancelable(cancelable)
                .setPositiveButton(R.string.qbu_update, (dialog, which) -> {
                    // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. A
                    // failure to start, such as no app for the link, is logged, and the dialog
                    // closes in every case.
                    if (downloadUrl != null && downloadUrl.contains("http")) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                })
                .setNegativeButton(R.string.qbu_later, null)
                .create(), QBU_DialogDef.MessageDialog));
    }

    /**
     * Tells what is new in this version, once: the version is stored as seen.
     */
    public static void showSoftwareFeatureDialog(final Context context, final String version) {
        // The version is stored on the calling thread before the dialog is posted. It counts as
        // seen even if the dialog never appears, since showDialog swallows show errors.
        QCL_SoftwareUpdateHelper.setSoftwareVersion(context, version);
        runOnMainThread(() -> show(context, new AlertDialog.Builder(context)
                .setTitle(R.string.qbu_software_feature_title)
                .setMessage(context.getString(R.string.qbu_software_feature_msg, version))
                .setPositiveButton(R.string.ok, null)
                .create(), QBU_DialogDef.MessageDialog));
    }

    // ----- helpers -----

    static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns. Otherwise it
        // is queued on the main looper and the caller goes on without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A new Handler per call is enough, because posting only needs the main looper.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Shows the dialog as the one that QBU_DialogMgr manages.
     */
    static Dialog show(Context context, Dialog dialog, Class<?> dialogKind) {
        // The dialog is recorded before show, so isDialogShowing can report it as soon as it is on
        // screen. A previously recorded dialog drops out of tracking but stays open.
        QBU_DialogMgr.getInstance().setDialog(context, dialog, dialogKind);
        showDialog(context, dialog);
        return dialog;
    }

    private static void showDialog(Context context, Dialog dialog) {
        try {
            // An activity context supplies its own window token. Any other context, such as a
            // service or the application, needs an overlay window type: TYPE_APPLICATION_OVERLAY
            // from API 26, TYPE_PHONE before.
            if (!(context instanceof Activity) && dialog.getWindow() != null) {
                // Outside an activity (a service) the dialog needs a window of its own.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            }
            // Any exception from show, such as a rejected window token, is logged and swallowed.
            // Callers get no signal that the dialog did not appear.
            dialog.show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
