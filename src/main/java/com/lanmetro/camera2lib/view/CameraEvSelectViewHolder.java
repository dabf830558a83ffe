/*
 * Maps the camera's exposure compensation range onto a SeekBar that starts at 0. setEvParameter
 * must run before show, so that progress p stands for step p + evLower and step times evStep gives
 * the EV on screen. Only moves made by the user reach the listener, so the reset in show is never
 * reported as a change.
 */
package com.lanmetro.camera2lib.view;

import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetro.camera2lib.R;

import java.util.Locale;

/**
 * Exposure compensation selector: a bar over the compensation steps of the camera, shown with
 * its value in EV. Each step the user picks goes to the listener.
 */
public class CameraEvSelectViewHolder implements SeekBar.OnSeekBarChangeListener {
    public interface EvStepChangeListener {
        void OnEvChange(int evStep);
    }

    private final ViewGroup rootView;
    private final SeekBar evSeekBar;
    private final TextView evValueText;
    private int evLower = 0;
    private Rational evStep = null;
    private EvStepChangeListener mListener;

    public CameraEvSelectViewHolder(ViewGroup rootView) {
        this.rootView = rootView;
        evSeekBar = rootView.findViewById(R.id.camera_ev_seekbar);
        evValueText = rootView.findViewById(R.id.camera_ev_value_textView);
        evSeekBar.setOnSeekBarChangeListener(this);
    }

    public void setEvParameter(int evLower, int evUpper, Rational evStep) {
        this.evLower = evLower;
        this.evStep = evStep;
        // For a range of -12..12 the bar runs 0..24, and progress 12 is step 0.
        evSeekBar.setMax(evUpper - evLower);
    }

    /**
     * Shows the selector at step 0, where a new focus leaves the exposure.
     */
    public void show(EvStepChangeListener listener) {
        mListener = listener;
        // Progress -evLower is step 0. This call is not from the user, so onProgressChanged
        // returns before telling the listener.
        evSeekBar.setProgress(-evLower);
        showValue(0);
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    private void showValue(int step) {
        // Without a step size from setEvParameter, the raw step is shown as EV. With a step of
        // 1/3, step 2 reads "+0.7 EV".
        float ev = evStep != null ? step * evStep.floatValue() : step;
        evValueText.setText(String.format(Locale.US, "%+.1f EV", ev));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        // Turns the bar position back into a signed step, e.g. progress 0 with evLower -12 gives
        // step -12.
        int step = progress + evLower;
        showValue(step);
        if (mListener != null) {
            mListener.OnEvChange(step);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
