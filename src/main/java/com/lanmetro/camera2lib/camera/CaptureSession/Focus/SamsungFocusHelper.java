/*
 * Runs the same AF-then-AE state machine as the base helper but adds a pre-flash exposure stage
 * for focus type 2. A type 1 start enters state 1 directly. A type 2 start first enters 1024, then
 * waits for AE to take the precapture trigger (1025) and converge (1026), then returns to state 1
 * to focus. After focus locks, type 2 skips state 4 and goes straight to 5, whose entry sends a
 * second AE precapture trigger, and it ends at 6. As in the base helper, each result moves at most
 * one step and every move is reported to the listener.
 */
package com.lanmetro.camera2lib.camera.CaptureSession.Focus;

import android.hardware.camera2.CaptureResult;
import android.util.Log;

/**
 * 這邊主要處理 Focus 相關流程狀態處理，這裡先不處理相關指令操作
 */
public class SamsungFocusHelper extends FocusHelperV2 {

    /**
     * The pre-flash states use values well above the main states 0 to 6, so the two ranges never
     * overlap in the shared switch.
     */
    protected static final int PRE_FLASH_AE_WAITING_PRECAPTURE_TRIGGER = 1024;
    protected static final int PRE_FLASH_AE_WAITING_CONVERGED = 1025;
    protected static final int PRE_FLASH_CONVERGE = 1026;

    private static final boolean SHOW_LOG = true;
    public final String TAG = "SamsungFocusHelper";

    Integer mAfState = -1;
    Integer mAeState = -1;
    Integer mFlashState = -1;

    @Override
    public void updateCaptureResult(CaptureResult result) {
        boolean isAFStateChanged = false;
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

        // The change flag only gates the AF log lines, and the -1 set at each start makes the
        // first AF value read count as changed.
        if (afState != mAfState) {
            mAfState = afState;
            isAFStateChanged = true;
        }

        mAeState = result.get(CaptureResult.CONTROL_AE_STATE);
        mFlashState = result.get(CaptureResult.FLASH_STATE);


        switch (mFocusState) {
            // States 0 and 6 and any unknown value ignore results.
            default:
                break;
            case 1: // WAITING_FOCUS_TRIGGER
                if (isAFStateChanged) {
                    Log("WAITING_FOCUS_TRIGGER CaptureState AF_STATE :" + mAfState);
                }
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
                // focus type 2 goes on to wait for AE convergence
                if (mFocusType == 2) {
                    // Entering 5 fires triggerAePreCapture in setStateChange, so this path does
                    // not wait in state 4 for the trigger to be taken.
                    setStateChange(5);
                }
                break;
            case 4: // WAITING_AE_PRECAPTURE_TRIGGER
                Log("WAITING_AE_PRECAPTURE_TRIGGER CONTROL_AE_STATE :" + mAeState);
                if (mAeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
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
            case PRE_FLASH_AE_WAITING_PRECAPTURE_TRIGGER:
                // A null AE state advances too, so a result without an AE state cannot stall the
                // pre-flash stage.
                if (mAeState == null) {
                    Log("PRE_FLASH_AE_WAITING_PRECAPTURE_TRIGGER CONTROL_AE_STATE : null");
                    setStateChange(PRE_FLASH_AE_WAITING_CONVERGED);
                } else if (mAeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    setStateChange(PRE_FLASH_AE_WAITING_CONVERGED);
                } else if (mAeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                    setStateChange(PRE_FLASH_AE_WAITING_CONVERGED);
                }
                break;
            case PRE_FLASH_AE_WAITING_CONVERGED:
                // Converged or flash-required ends the pre-flash metering, and a null AE state
                // also moves on.
                if (mAeState == null) {
                    Log("PRE_FLASH_AE_WAITING_CONVERGED CONTROL_AE_STATE : null");
                    setStateChange(PRE_FLASH_CONVERGE);
                } else if (mAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || mAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    Log("PRE_FLASH_AE_WAITING_CONVERGED CONTROL_AE_STATE :" + mAeState);
                    setStateChange(PRE_FLASH_CONVERGE);
                }
                break;
            case PRE_FLASH_CONVERGE:
                Log("PRE_FLASH_CONVERGE CONTROL_AE_STATE :" + mAeState);
                // 1026 holds for one result and then re-enters state 1, whose entry sends the AF
                // trigger. For type 2 the trace is 1024, 1025, 1026, 1, 2, 3, 5, 6, one step per
                // result once the awaited AE or AF value appears.
                setStateChange(1);
                break;
        }
    }

    @Override
    protected void doFocusProcess(int controlAfTrigger) {
        mAfState = -1;
        mAeState = -1;
        mFlashState = -1;
        // Any other trigger value leaves the state unchanged, so no sequence starts and no
        // callback is sent.
        switch (controlAfTrigger) {
            case 1:
                setStateChange(1);
                break;
            case 2:
                // run the pre-flash AE sequence before focusing
                setStateChange(PRE_FLASH_AE_WAITING_PRECAPTURE_TRIGGER);
                break;
        }

    }

    @Override
    protected void setStateChange(int mState, boolean isFromStateCtrl) {
        super.setStateChange(mState, isFromStateCtrl);
        // As in the base helper, moves forced through StateCtrl are reported with a null
        // StateCtrl.
        if (isFromStateCtrl) {
            callback().OnStateChange(mFocusType, mState, null);
        } else {
            callback().OnStateChange(mFocusType, mState, mStateCtrl);
        }
        switch (mState) {
            case 1: // WAITING_FOCUS_TRIGGER
                callback().triggerFocusSequence();
                break;
            // State 5 sends the AE precapture trigger here because this helper reaches it straight
            // from state 3 without passing through state 4.
            case 5: // WAITING_AE_CONVERGED
            case PRE_FLASH_AE_WAITING_PRECAPTURE_TRIGGER:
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
