package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * State of a login confirmed another way than by password: the NAS's session id for it, the code
 * or QR code to show, the security question, the seconds left, and the outcome (authPass 1
 * passed, above 1 denied; errorCode 1 timed out).
 */
public class QBW_SecurityLoginInfo {
    private int mVerifyType = 0;
    private String mSessionId = "";
    private String mVerifyCode = "";
    private String mQuestion = "";
    private byte[] mQrCodeBytes = null;
    private int mRemain = 0;
    private int mAuthPass = 0;
    private int mErrorCode = 0;

    public void setVerifyType(int verifyType) {
        mVerifyType = verifyType;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getVerifyCode() {
        return mVerifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public byte[] getQrCodeBytes() {
        return mQrCodeBytes;
    }

    public void setQrCodeBytes(byte[] qrCodeBytes) {
        mQrCodeBytes = qrCodeBytes;
    }

    public int getRemain() {
        return mRemain;
    }

    public int getAuthPass() {
        return mAuthPass;
    }

    public void setAuthPass(int authPass) {
        mAuthPass = authPass;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
}
