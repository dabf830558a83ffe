/*
 * Holds one task's outcome: a ReturnCode, an optional extra-info object, an exception and a public
 * FileItem, each replaced through its setter. TUTKaddr is a loopback address constant.
 */
package com.zendavel.qphoto.service;

import com.zendavel.qphoto.common.component.FileItem;

public class QphotoTaskResult {
	public static final String TUTKaddr = "127.0.0.1";

	/** if no error than return SUCCESS, otherwise any other ErrorCode. */
	public enum ReturnCode {
		SUCCESS,
		UNKNOWN,
		FAILED,
		CANCELED,
		SKIPPED,
		INVALIDPARAM,
		AUTHFAILED,
		CONNECTFAILED,
		EXCEPTIONTHROWN,
		INSUFFICIENTSPACE,
		FAILED_WIFI_ONLY,
		FAILED_PERMISSION_DENIED,
		FAILED_SSLCERTIFICATE,
	}

	/**
	 * Starts as UNKNOWN, so a result whose setError was never called does not read as SUCCESS.
	 */
	private ReturnCode mReturnCode = ReturnCode.UNKNOWN;
	private Object mExtraInfo = null;
	private Exception mException = null;
	public FileItem mFileItem = null;

	public ReturnCode getError() {
		return mReturnCode;
	}


	public void setError(ReturnCode mReturnCode) {
		this.mReturnCode = mReturnCode;
        }


	public Object getExtraInfo() {
		return mExtraInfo;
	}
	public void setExtraInfo(Object info) {
		mExtraInfo = info;
	}

	public Exception getException() {
		return mException;
	}
	public void setException(Exception ex) {
		mException = ex;
	}
}
