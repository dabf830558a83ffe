package com.lanmetro.camera2lib.camera;

/**
 * Work to run once QCamera2.checkModeStartRecordState allows a capture to start. For video the
 * check also finds the login method of the NAS connection and hands it in before the run.
 */
public abstract class CheckRecordStateRunnable implements Runnable {
    private int mLoginMethod = -1;

    public void setLoginMethod(int loginMethod) {
        mLoginMethod = loginMethod;
    }

    /**
     * -1 when the check did not look the login method up.
     */
    public int getLoginMethod() {
        return mLoginMethod;
    }
}
