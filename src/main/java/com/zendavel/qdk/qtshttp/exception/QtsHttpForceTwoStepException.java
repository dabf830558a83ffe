package com.zendavel.qdk.qtshttp.exception;

/**
 * The account must set up two-step verification before it can log in.
 */
public class QtsHttpForceTwoStepException extends QtsHttpException {
}
