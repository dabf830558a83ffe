package com.zendavel.qdk.qtshttp.exception;

/**
 * The password was right but the account asks for a second step. Lost phone is 1 when the
 * emergency code goes by mail and 2 when a security question is asked.
 */
public class QtsHttpNeedTwoStepException extends QtsHttpException {
    private int mLostPhone = 0;
    private int mEmergencyTryCount = 0;
    private int mEmergencyTryLimit = 0;

    public int getLostPhone() {
        return mLostPhone;
    }

    public void setLostPhone(int lostPhone) {
        mLostPhone = lostPhone;
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public void setEmergencyTryCount(int emergencyTryCount) {
        mEmergencyTryCount = emergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public void setEmergencyTryLimit(int emergencyTryLimit) {
        mEmergencyTryLimit = emergencyTryLimit;
    }
}
