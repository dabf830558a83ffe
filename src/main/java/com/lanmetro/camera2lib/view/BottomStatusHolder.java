/*
 * Shows one short status line at a time in a bottom container, either burst info or a mode-switch
 * notice, and hides it on a timer. Each show call first hides the other text view if it was up,
 * then records the new one in mDisplayType and mCurrentVisible, then restarts a single delayed
 * fade message. The Handler's callback calls hideCurrentVisible when that message arrives. The
 * holder must be built on a thread with a Looper, because the Handler binds to the constructing
 * thread's looper.
 */
package com.lanmetro.camera2lib.view;

import android.animation.LayoutTransition;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanmetro.camera2lib.R;

public class BottomStatusHolder {
    private static final int TYPE_BURST_INFO = 1;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_NOTIFY_MODE_SWITCH = 2;
    public TextView mBurstInfo = null;
    public TextView mModeChange = null;
    public TextView mCurrentVisible = null;
    /**
     * Records which text view is showing, so a repeated call of the same kind only updates the
     * text and the timer.
     */
    private int mDisplayType = TYPE_NONE;
    public ViewGroup rootView;

    private final int MSG_FADE = 10000;
    private final int FADE_TIME_MS = 3000;

    private Handler fadeHandler = null;

    public BottomStatusHolder(@NonNull ViewGroup rootView) {
        this.rootView = rootView;
        mBurstInfo = rootView.findViewById(R.id.mode_info_textView);
        mModeChange = rootView.findViewById(R.id.mode_switch_textView);
        // Only MSG_FADE triggers a hide, and every message is reported as handled.
        fadeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_FADE) {
                    hideCurrentVisible();
                }
                return true;
            }
        });
        setUpLayoutTransaction();
    }

    private void setUpLayoutTransaction() {
        LayoutTransition layoutTransition = new LayoutTransition();
        // Animates the layout changes of the other children when a text view turns VISIBLE or GONE
        // inside rootView.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        rootView.setLayoutTransition(layoutTransition);
    }

    private void startFadeCountDown(long timeSlot) {
        // Removing the pending fade first keeps at most one in the queue, so each show restarts
        // the countdown. A show at 0 s and another at 2 s hide the text at 5 s, not 3 s.
        fadeHandler.removeMessages(MSG_FADE);
        fadeHandler.sendEmptyMessageDelayed(MSG_FADE, timeSlot);
    }

    public void showModeSwitch(String msg, boolean isLegalMode) {
        if (mDisplayType != TYPE_NOTIFY_MODE_SWITCH) {
            hideCurrentVisible();
            mDisplayType = TYPE_NOTIFY_MODE_SWITCH;
            mModeChange.setVisibility(View.VISIBLE);
            mCurrentVisible = mModeChange;
        }
        mModeChange.setText(msg);
        mModeChange.setBackgroundResource(isLegalMode ? R.drawable.camera_mode_change_drawable_on : R.drawable.camera_mode_change_drawable_off);
        startFadeCountDown(FADE_TIME_MS);
    }

    public void showBurstInfo(String msg) {
        if (mDisplayType != TYPE_BURST_INFO) {
            hideCurrentVisible();
            mDisplayType = TYPE_BURST_INFO;
            mBurstInfo.setVisibility(View.VISIBLE);
            mCurrentVisible = mBurstInfo;
        }
        // msg must be non-null, because toCharArray is called on it.
        char[] chSequence = msg.toCharArray();
        mBurstInfo.setText("");
        mBurstInfo.setText(chSequence, 0, chSequence.length);
        startFadeCountDown(FADE_TIME_MS);
    }

    public void hideCurrentVisible() {
        if (mCurrentVisible != null) {
            mCurrentVisible.setVisibility(View.GONE);
        }
        mDisplayType = TYPE_NONE;
        // Cancelling the pending fade keeps an old timer from hiding a view that is shown later.
        fadeHandler.removeMessages(MSG_FADE);
    }

    /**
     * Hides after timeSlot milliseconds and replaces any countdown already pending.
     */
    public void clearMessage(long timeSlot) {
        startFadeCountDown(timeSlot);
    }

    public void clearMessage() {
        hideCurrentVisible();
        mDisplayType = TYPE_NONE;
    }

    /**
     * Recolours a background drawable in place, so its shape and corners stay. mutate() gives the
     * drawable its own state, so other drawables loaded from the same resource keep their colour.
     * Any other drawable type only logs a warning.
     */
    public static void setBackgroundColorAndRetainShape(int color, Drawable drawable) {
        if (drawable instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) drawable.mutate();
            shapeDrawable.getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) drawable.mutate();
            gradientDrawable.setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable.mutate();
            colorDrawable.setColor(color);

        } else {
            Log.w("BottomStatusHolder", "Not a valid background type");
        }
    }
}
