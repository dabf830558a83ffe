/*
 * Holds one dialog reference together with its kind and the context it was shown for, in a
 * singleton created on first use. Both QBU_DialogManagerV2.show and Builder.showAndGetDialog write
 * the record through setDialog. isDialogShowing reads it for a context, and closeDialog dismisses
 * the dialog and clears all three fields. A new record overwrites the old one without dismissing
 * it.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

/**
 * Keeps the one managed dialog on screen: the last one built here or shown by
 * QBU_DialogManagerV2. closeDialog closes it, whoever opened it.
 */
public class QBU_DialogMgr {
    private static QBU_DialogMgr sInstance = null;

    private Dialog mDialog = null;
    private Class<?> mDialogKind = null;
    private Context mContext = null;

    public interface OnDialogShowListener {
        void onDialogShow(Dialog dialog);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the fields of that
     * instance are not guarded by it.
     */
    public static synchronized QBU_DialogMgr getInstance() {
        if (sInstance == null) {
            sInstance = new QBU_DialogMgr();
        }
        return sInstance;
    }

    public Builder createDialog(Context context, Class<?> dialogKind) {
        return new Builder(context, dialogKind);
    }

    /**
     * @return the kind of the managed dialog when it is showing for this context, else null
     */
    public Class<?> isDialogShowing(Context context) {
        // The context is compared by identity. Another activity, or the application context of the
        // same activity, gets null even while the dialog is showing.
        if (mDialog != null && mDialog.isShowing() && mContext == context) {
            return mDialogKind;
        }
        return null;
    }

    public void closeDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        // All three fields are cleared even when the dialog was already hidden or dismiss threw,
        // so the record never outlives this call.
        mDialog = null;
        mDialogKind = null;
        mContext = null;
    }

    /**
     * Package-private, so only classes in this package set the record. It overwrites the previous
     * one without closing it.
     */
    void setDialog(Context context, Dialog dialog, Class<?> dialogKind) {
        mContext = context;
        mDialog = dialog;
        mDialogKind = dialogKind;
    }

    public class Builder {
        private final Context mBuilderContext;
        private final Class<?> mKind;
        private String mTitle = null;
        private String mMessage = null;
        private boolean mCancelable = true;
        private boolean mShowPositiveBtn = false;
        /**
         * The label defaults to the OK string, but the button appears only after
         * setShowPositiveBtn(true).
         */
        private int mPositiveBtnStringResId = R.string.ok;
        private DialogInterface.OnClickListener mPositiveBtnClickListener = null;

        Builder(Context context, Class<?> dialogKind) {
            mBuilderContext = context;
            mKind = dialogKind;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setPositiveBtnStringResId(int resId) {
            mPositiveBtnStringResId = resId;
            return this;
        }

        public Builder setPositiveBtnClickListener(DialogInterface.OnClickListener listener) {
            mPositiveBtnClickListener = listener;
            return this;
        }

        public Builder setShowPositiveBtn(boolean show) {
            mShowPositiveBtn = show;
            return this;
        }

        /**
         * Shows the dialog on the main thread and hands it to the listener once it is shown.
         */
        public void showAndGetDialog(final OnDialogShowListener listener) {
            QBU_DialogManagerV2.runOnMainThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(mBuilderContext)
                        .setTitle(mTitle)
                        .setMessage(mMessage)
                        .setCancelable(mCancelable);
                if (mShowPositiveBtn) {
                    builder.setPositiveButton(mPositiveBtnStringResId, mPositiveBtnClickListener);
                }
                // Through QBU_DialogManagerV2.show the dialog becomes the managed one under mKind.
                // The listener is called right after show returns, even if showing failed, since
                // that error is only logged.
                Dialog dialog = QBU_DialogManagerV2.show(mBuilderContext, builder.create(), mKind);
                if (listener != null) {
                    listener.onDialogShow(dialog);
                }
            });
        }
    }
}
