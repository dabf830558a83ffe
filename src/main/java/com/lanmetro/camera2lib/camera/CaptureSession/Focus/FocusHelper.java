/*
 * Base for focus state machines that holds the current state, the ignore flags and an optional
 * callback. Subclasses implement reset, doFocus and updateCaptureResult and report each step
 * through setStateChange, which stores the state before it notifies the callback.
 */
package com.lanmetro.camera2lib.camera.CaptureSession.Focus;

import android.hardware.camera2.CaptureResult;

import com.lanmetro.camera2lib.camera.Constants;

public abstract class FocusHelper {
    /**
     * Starts at 0; package-private so subclasses here read it directly.
     */
    int mFocusState = 0;
    protected boolean isFocusIgnore = false;
    protected boolean isExposureIgnore = false;
    /**
     * When null, steps are stored but not reported.
     */
    StateChangeCallback mCallback;

    public FocusHelper()
    {
    }

    public void setStateCallback(StateChangeCallback callback) {
        this.mCallback = callback;
    }

    public abstract void reset();

    public abstract void doFocus(boolean doExposure);

    public abstract void updateCaptureResult(CaptureResult result);

    public void setIgnoreFocusState(boolean ignoreFocus) {
        isFocusIgnore = ignoreFocus;
    }

    public void setIgnoreExposureState(boolean ignoreExposure) {
        isExposureIgnore = ignoreExposure;
    }

    /**
     * Notifies on every call, even when the state is unchanged.
     */
    protected void setStateChange(@Constants.FocusState int state) {
        this.mFocusState = state;
        if (mCallback != null) {
            mCallback.OnStateChange(this.mFocusState);
        }
    }

    /**
     * Called on the same thread that called reset, doFocus or updateCaptureResult.
     */
    public interface StateChangeCallback {
        public void OnStateChange(@Constants.FocusState int state);
    }
}
