package com.lanmetro.camera2lib.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetro.camera2lib.R;

/**
 * The status line under the top bar. It shows one message at a time, each from a slot (1 auto
 * burst, 2 auto timelapse), and stays until cleared.
 */
public class TopStatusHolder {
    private final ViewGroup rootView;
    private final TextView statusText;
    private int mSlot = 0;

    public TopStatusHolder(ViewGroup rootView) {
        this.rootView = rootView;
        statusText = rootView.findViewById(R.id.top_status_textView);
    }

    public void showMessage(String message, int slot) {
        mSlot = slot;
        statusText.setText(message);
        rootView.setVisibility(View.VISIBLE);
    }

    public void clearMessage() {
        mSlot = 0;
        statusText.setText("");
        rootView.setVisibility(View.GONE);
    }

    public boolean isShow(int slot) {
        return mSlot == slot && rootView.getVisibility() == View.VISIBLE;
    }
}
