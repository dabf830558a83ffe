package com.zendavel.qdk.qtshttp.exception;

/**
 * The mail service of the NAS is disabled, so no two-step emergency mail can be sent.
 */
public class QtsHttp2StepMailFailedServiceDisabledException extends QtsHttpException {
}
