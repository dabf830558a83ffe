package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that fills the screen with the given view, under a toolbar with the title and a close
 * button unless the toolbar is switched off. The callback hears when it shows and when it goes.
 */
public class QBU_DialogFullScreenBase extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogShow(Dialog dialog);

        void onDialogDismiss();
    }

    private final String mTitle;
    private final android.view.View mContentView;
    private boolean mIsShowToolbar = true;
    private NoticeDialogListener mCallback = null;

    /**
     * The system's re-creation after the activity is recreated. The content view is not kept, so
     * the dialog goes at once, leaving any re-show to its owner.
     */
    public QBU_DialogFullScreenBase() {
        this(null, null);
    }

    public QBU_DialogFullScreenBase(String title, android.view.View contentView) {
        mTitle = title;
        mContentView = contentView;
    }

    public void setIsShowToolbar(boolean isShowToolbar) {
        mIsShowToolbar = isShowToolbar;
    }

    public void setCallback(NoticeDialogListener callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContentView == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (mIsShowToolbar) {
            Toolbar toolbar = new Toolbar(requireContext());
            toolbar.setTitle(mTitle);
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
            toolbar.setNavigationOnClickListener(v -> dismiss());
            root.addView(toolbar);
        }
        if (mContentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        root.addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(root);
        dialog.setOnShowListener(d -> {
            if (mCallback != null) {
                mCallback.onDialogShow(dialog);
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onDialogDismiss();
        }
    }
}
