/*
 * Shared base for the focus helpers that holds the current state, focus type and AF support flag.
 * It routes every state move through setStateChange, so subclasses can add notifications and
 * camera triggers. startFocusProcess must be called before results are fed, because it sets the
 * focus type that subclasses read.
 */
package com.lanmetro.camera2lib.camera.CaptureSession.Focus;

import android.hardware.camera2.CaptureResult;

public abstract class FocusHelperV2 {

    protected int mFocusState = 0;
    protected int mFocusType;
    protected boolean isSupportAf = false;

    public void startFocusProcess(int controlAfTrigger) {
        // Stored before doFocusProcess, so notifications sent while starting already carry the new
        // type.
        this.mFocusType = controlAfTrigger;
        doFocusProcess(controlAfTrigger);
    }

    public void reset(){
        // Goes through the overridable method, so subclasses also report state 0 to the listener.
        setStateChange(0);
    }

    public void setAFSupportState(boolean b) {
        isSupportAf = b;
    }

    public interface Callback {

        void OnStateChange(int mFocusType, int mState, StateCtrl mStateCtrl);

        void triggerFocusSequence();

        void triggerAePreCapture();
    }

    public interface StateCtrl {
        void setState(int mState);
    }

    private Callback mCallback;

    public void setStateChangeLisetner(Callback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * Handed to the listener with each notification; calls made through it set the state with
     * isFromStateCtrl true.
     */
    protected StateCtrl mStateCtrl = new StateCtrl() {
        @Override
        public void setState(int mState) {
            setStateChange(mState,true);
        }
    };

    protected void setStateChange(int mState) {
        setStateChange(mState,false);
    }

    protected void setStateChange(int mState, boolean isFromStateCtrl) {
        mFocusState = mState;
    }

    private Callback mDummyCallback = new Callback() {
        @Override
        public void OnStateChange(int mFocusType, int mState, StateCtrl mStateCtrl) {

        }

        @Override
        public void triggerFocusSequence() {

        }

        @Override
        public void triggerAePreCapture() {

        }
    };

    /**
     * Falls back to a no-op listener, so subclasses can call back without null checks before a
     * listener is set.
     */
    protected Callback callback() {
        if (mCallback != null) {
            return mCallback;
        }
        return mDummyCallback;
    }

    public abstract void updateCaptureResult(CaptureResult result);

    protected abstract void doFocusProcess(int controlAfTrigger);
}
