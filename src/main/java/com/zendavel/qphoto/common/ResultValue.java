/*
 * Integer result codes kept as constants: zero means success, and each distinct negative value
 * names one kind of failure, from generic failure down to cancellation.
 */
package com.zendavel.qphoto.common;

public class ResultValue {

    public static final int S_OK                     =  0;
    public static final int E_FAILED                 = -1;
    public static final int E_NO_CONSTRUCT           = -2;
    public static final int E_PERMISSION_ERROR       = -3;
    public static final int E_CONNECTION_FAIL        = -4;
    public static final int E_NETWORK_DISCONNECTED   = -5;
    public static final int E_PARAMETER_INVALID      = -6;
    public static final int E_CANCELLED              = -7;

}
