/*
 * Mutable holder for the outcome of a sync task: a return code, an optional extra payload and an
 * optional exception. The three fields are set independently of one another.
 */
package com.zendavel.qphoto.qsync;

public class QsyncTaskResult {
    
    public enum ReturnCode
    {
        SUCCESS,
        UNKNOWN,
        FAILED,
        CANCELED,
        SKIPPED,
        INVALID_PARAMETER,
        AUTHENTICATION_FAILED,
        CONNECT_FAILED,
        SOURCE_FILE_DELETED,
        FAILED_WIFI_ONLY,
        FAILED_PERMISSION_DENIED,
        EXCEPTION_THROWN
    }
    
    /**
     * Stays UNKNOWN until setResult is called.
     */
    private ReturnCode mReturnCode = ReturnCode.UNKNOWN;
    private Object mExtraInfo = null;
    /**
     * setException does not change the return code; callers set EXCEPTION_THROWN themselves if
     * they want it.
     */
    private Exception mException = null;
    
 
    public ReturnCode getResult() {
        return mReturnCode;
    }

    public void setResult(ReturnCode errorCode) {
        this.mReturnCode = errorCode;
    }

    public Object getExtraInfo() {
        return mExtraInfo;
    }

    public void setExtraInfo(Object extraInfo) {
        this.mExtraInfo = extraInfo;
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception e) {
        this.mException = e;
    }
    
}
