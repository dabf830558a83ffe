package com.lanmetro.common.library.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * Picks up a verification code that the user copies in an authenticator app while the login
 * screen is in the background: the clipboard is read when the screen pauses and again when it
 * resumes, and a new six-digit code found on resume counts as a change.
 */
public class QCL_GoogleAuthenticatorAutoPasteUtil {
    private final ClipboardManager mClipboard;
    private CharSequence mTextOnPause = null;
    private CharSequence mTextOnResume = null;

    private QCL_GoogleAuthenticatorAutoPasteUtil(Context context) {
        mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static QCL_GoogleAuthenticatorAutoPasteUtil build(FragmentActivity activity) {
        return new QCL_GoogleAuthenticatorAutoPasteUtil(activity);
    }

    public void activityOnPause() {
        mTextOnPause = readClipboard();
    }

    public void activityOnResume() {
        mTextOnResume = readClipboard();
    }

    public boolean isClipboardChanged() {
        return mTextOnResume != null && mTextOnResume.toString().trim().matches("\\d{6}")
                && (mTextOnPause == null || !mTextOnResume.toString().equals(mTextOnPause.toString()));
    }

    /** The code read on resume, without surrounding spaces. */
    public CharSequence getClipboardText() {
        return mTextOnResume == null ? "" : mTextOnResume.toString().trim();
    }

    private CharSequence readClipboard() {
        if (mClipboard == null || !mClipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = mClipboard.getPrimaryClip();
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
    }
}
