/*
 * Runs an autofocus sequence as a small state machine, with an optional exposure step, fed by
 * camera capture results. doFocus clears the cached states and enters state 1. Each later
 * updateCaptureResult call reads the AF, AE and flash states and may move mFocusState on through
 * 2, 3 and 4 to 5, reporting every step through the inherited setStateChange. reset returns to
 * state 0, where incoming results change nothing. The ignore flags set on FocusHelper let a
 * stalled AF or AE state be skipped.
 */
package com.lanmetro.camera2lib.camera.CaptureSession.Focus;

import android.hardware.camera2.CaptureResult;

public class DefaultFocusHelper extends FocusHelper {
    public final String TAG = "DefaultFocusHelper";
    private static final boolean SHOW_LOG = true;
    /**
     * Last states read from a result; -1 means none has been read since doFocus.
     */
    Integer mAfState = -1;
    Integer mAeState = -1;
    Integer mFlashState = -1;

    /**
     * Whether state 3 goes on to exposure; it is cleared when state 4 is entered.
     */
    boolean doExposure = false;
    /**
     * Set once AE has been seen metering, or on the first null or ignored AE result; state 4 only
     * leaves for 5 while this is set, and leaving clears it.
     */
    boolean AePreCaptureConfirm = false;
    public DefaultFocusHelper()
    {

    }

    @Override
    public void reset() {
        // No switch case matches 0, so results are ignored until doFocus.
        setStateChange(0);
    }

    @Override
    public void doFocus(boolean doExposure) {
        // Clears the cached states so values from an earlier sequence are not reused in this one.
        mAfState = -1;
        mAeState = -1;
        mFlashState = -1;
        this.doExposure = doExposure;
        setStateChange(1);
    }

    @Override
    public void updateCaptureResult(CaptureResult result) {
        boolean changed = false;

        Integer afStateNow = null;
        // May be null when the result carries no AF state; later cases treat null as nothing to
        // wait for.
        afStateNow = result.get(CaptureResult.CONTROL_AF_STATE);
        // The changed flag only decides whether states 1 and 2 log.
        if (afStateNow != mAfState) {
            mAfState = afStateNow;
            changed = true;
        }
        // latest exposure state
        Integer aeStateNow = result.get(CaptureResult.CONTROL_AE_STATE);
        mAeState = aeStateNow;

        // latest flash state
        Integer flashStateNow = result.get(CaptureResult.FLASH_STATE);
        mFlashState = flashStateNow;

        // Each result moves at most one state, so AF results ACTIVE_SCAN then FOCUSED_LOCKED take
        // two calls to go from 1 to 3.
        switch (mFocusState) {
            case 1: {
                if(changed)
                    Log("WAITING_FOCUS_TRIGGER CaptureState AF_STATE :"+mAfState);

                if(mAfState==null){
                    setStateChange(2);
                } else if (mAfState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                    setStateChange(2);
                } else if (isFocusIgnore) {
                    setStateChange(2);
                    Log("WAITING_FOCUS_TRIGGER in FocusIgnore ");
                }
                break;
            }
            case 2: {
                // Either lock state or PASSIVE_FOCUSED ends the wait; any other AF state keeps
                // waiting unless focus is ignored.
                if (mAfState == null) {
                    Log("FOCUS_LOCKED CaptureState AF_STATE :"+mAfState);
                    setStateChange(3);
                } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == mAfState ||
                        CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == mAfState ||
                        CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == mAfState ) {
                    Log("FOCUS_LOCKED CaptureState AF_STATE :"+mAfState);
                    setStateChange(3);
                } else {
                    if(changed)
                        Log("WAITING_FOCUS_LOCK CaptureState AF_STATE :"+mAfState);
                    if (isFocusIgnore) {
                        Log("FOCUS_LOCKED in FocusIgnore");
                        setStateChange(3);
                    }
                }
                break;
            }
            case 3: {
                // Without exposure the sequence rests at 3; with it, the first result after
                // locking moves to 4.
                if(doExposure) {
                    setStateChange(4);
                    doExposure = false;
                }
                break;
            }
            case 4: {

                // Example: two null AE results in a row; the first sets the confirm flag and the
                // second moves to 5.
                if (null == mAeState || isExposureIgnore) {
                    Log("WAITING_AE_PRECAPTURE CONTROL_AE_STATE : null");

                    if(AePreCaptureConfirm )
                    {
                        AePreCaptureConfirm = false;
                        setStateChange(5);
                    } else {
                        AePreCaptureConfirm=true;
                    }

                } else if ((mAeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                        || mAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) && AePreCaptureConfirm) {
                    Log("WAITING_AE_PRECAPTURE CONTROL_AE_STATE :"+mAeState);
                    if(AePreCaptureConfirm )
                    {
                        AePreCaptureConfirm = false;
                        setStateChange(5);
                    }

                }else if(mAeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        mAeState == CaptureResult.CONTROL_AE_STATE_SEARCHING
                ){
                    // Metering is running, so the next CONVERGED or FLASH_REQUIRED result may end
                    // the wait.
                    Log("STATE_WAITING_PRECAPTURE CONTROL_AE_STATE :"+mAeState);
                    AePreCaptureConfirm=true;
                }  // otherwise keep waiting
                break;
            }

            // States 0 and 5 ignore results until doFocus or reset.
            default:
        }
    }

    private void Log(String msg)
    {
        // A compile-time constant, so logging is set at build time.
        if(SHOW_LOG) {
            android.util.Log.i(TAG, msg);
        }
    }
}
