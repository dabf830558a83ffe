/*
 * Drives a focus-then-exposure capture sequence as a numbered state machine that camera results
 * feed. A run starts in doFocusProcess, which clears the cached AF, AE and flash states and enters
 * state 1. Each CaptureResult passed to updateCaptureResult may then move the state one step:
 * states 1 to 3 are judged by the AF state, and states 4 and 5 by the AE state. Every move goes
 * through setStateChange, which records the state in the base class and reports it to the
 * listener. On entering states 1 and 4, setStateChange also asks the listener to send the focus or
 * AE precapture trigger. Focus type 2 runs on to state 6, and any other type stops at state 3.
 */
package com.lanmetro.camera2lib.camera.CaptureSession.Focus;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

public class BaseFocusHelperV2 extends FocusHelperV2 {
    public final String TAG = "BaseFocusHelperV2";

    /**
     * These fields cache the per-result states, and -1 means none has been read since the last
     * start, so the first AF state read counts as a change because no AF state equals -1.
     */
    Integer mAfState = -1;
    Integer mAeState = -1;
    Integer mFlashState = -1;

    boolean AePreCaptureConfirm = false;

    private static final boolean SHOW_LOG = true;

    @Override
    public void updateCaptureResult(CaptureResult result) {
        boolean isAFStateChanged = false;
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

        // The change flag only decides whether the waiting states log the AF value.
        if (afState != mAfState) {
            mAfState = afState;
            isAFStateChanged = true;
        }

        mAeState = result.get(CaptureResult.CONTROL_AE_STATE);
        mFlashState = result.get(CaptureResult.FLASH_STATE);

        switch (mFocusState) {
            case 1: // WAITING_FOCUS_TRIGGER
                if (isAFStateChanged) {
                    Log("WAITING_FOCUS_TRIGGER CaptureState AF_STATE :" + mAfState);
                }
                // A missing AF state or an active scan means the trigger has been taken; without
                // AF support, any other value also moves on.
                if (mAfState == null) {
                    setStateChange(2);
                } else {
                    if (mAfState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                        setStateChange(2);
                    } else if (!isSupportAf) {
                        setStateChange(2);
                        Log("Af not supported, - WAITING_FOCUS_TRIGGER");
                    }
                }
                break;
            case 2: // WAITING_FOCUS_LOCK
                // Locked, not-focused-locked and passive-focused all end focusing, so a failed
                // focus still lets the sequence carry on; without AF support, the next result
                // moves on anyway.
                if (mAfState == null ||
                        CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == mAfState ||
                        CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == mAfState ||
                        CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == mAfState
                ) {
                    Log("FOCUS_LOCKED CaptureState AF_STATE :" + mAfState);
                    setStateChange(3);
                } else {
                    if (isAFStateChanged) {
                        Log("WAITING_FOCUS_LOCK CaptureState AF_STATE :" + mAfState);
                    }
                    if (!isSupportAf) {
                        Log("FOCUS_LOCKED in FocusIgnore");
                        setStateChange(3);
                    }
                }
                break;
            case 3: // FOCUS_LOCKED
                // focus type 2 continues with the AE precapture sequence
                if (mFocusType == 2) {
                    // The move happens on the result after the one that locked focus, not on that
                    // same result.
                    setStateChange(4);
                }
                break;
            case 4: // WAITING_AE_PRECAPTURE_TRIGGER
                Log("WAITING_AE_PRECAPTURE_TRIGGER CONTROL_AE_STATE :" + mAeState);
                // Either state shows AE has taken the precapture trigger.
                // A null AE state advances so the run cannot stall.
                if (mAeState == null || mAeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    setStateChange(5);
                } else if (mAeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                    setStateChange(5);
                }
                break;
            case 5: // WAITING_AE_CONVERGED
                if (mAeState == null) {
                    Log("WAITING_AE_CONVERGED CONTROL_AE_STATE : null");
                    setStateChange(6);
                } else if (mAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || mAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    Log("WAITING_AE_CONVERGED CONTROL_AE_STATE :" + mAeState);
                    setStateChange(6);
                }
                break;
        }
    }

    @Override
    protected void doFocusProcess(int controlAfTrigger) {
        // Clears the values cached from any earlier run before entering state 1.
        mAfState = -1;
        mAeState = -1;
        mFlashState = -1;
        setStateChange(1);

        callback().triggerFocusSequence();
    }

    @Override
    protected void setStateChange(int mState, boolean isFromStateCtrl) {
        super.setStateChange(mState, isFromStateCtrl);

        // Moves forced through StateCtrl are reported with a null StateCtrl, while moves the
        // helper makes itself hand the listener mStateCtrl so it can force a later state.
        if (isFromStateCtrl) {
            callback().OnStateChange(mFocusType,mState,null);
        } else {
            callback().OnStateChange(mFocusType,mState,mStateCtrl);
        }
        // Only entering states 1 and 4 sends a request to the camera; the other states just wait
        // for results.
        switch (mState) {
            case 1: // WAITING_FOCUS_TRIGGER
                callback().triggerFocusSequence();
                break;
            case 4: // WAITING_AE_PRECAPTURE_TRIGGER
                callback().triggerAePreCapture();
                break;
        }
    }

    protected void Log(String msg) {
        if (SHOW_LOG) {
            Log.i(TAG, msg);
        }
    }
}
