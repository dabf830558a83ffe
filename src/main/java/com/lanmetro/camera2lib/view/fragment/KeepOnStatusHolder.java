/*
 * Shows one message in a view group. showMessage replaces whatever is shown and makes the group
 * visible, and clearMessage empties and hides it. mMessage tracks the current text so callers can
 * ask whether anything is up, or whether a message is already showing, before they show it again.
 */
package com.lanmetro.camera2lib.view.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetro.camera2lib.R;

/**
 * A notice that stays on screen until it is cleared, such as an unstable upload connection.
 */
public class KeepOnStatusHolder {
    private final ViewGroup rootView;
    private final TextView messageText;
    private String mMessage = null;

    public KeepOnStatusHolder(ViewGroup rootView) {
        this.rootView = rootView;
        messageText = rootView.findViewById(R.id.keep_on_status_textView);
    }

    public void showMessage(String message) {
        mMessage = message;
        messageText.setText(message);
        rootView.setVisibility(View.VISIBLE);
    }

    public void clearMessage() {
        mMessage = null;
        messageText.setText("");
        rootView.setVisibility(View.GONE);
    }

    public boolean hasMessage() {
        return mMessage != null;
    }

    public boolean isSameMessage(String message) {
        // Returns false whenever nothing is shown; a null argument never matches a message.
        return mMessage != null && mMessage.equals(message);
    }
}
