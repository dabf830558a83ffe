/*
 * Holds the int result codes for transfers, kept in two ranges: plain outcomes and updates run
 * from 0 to 7, and failure causes sit above 1024. Compare values with these names, not with
 * literals, because the gaps and order are set by hand.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ErrorCode {

    //page 1
    int _startValue = 0;
    int SUCCESS = _startValue +0;
    int FAILED = _startValue +1;
    int CANCELED =_startValue +2;
    int UPDATE_STATUS = _startValue +3;
    int UPDATE_DATABASE = _startValue +4;
    int SESSION_ACQUIRE_SUCCESS = _startValue +5;
    int REFRESH_LIST = _startValue +6;
    int FAILED_NETWORK_WEBSOCKET_TOKEN_EXPIRE = _startValue +7;

    /**
     * Sits outside both ranges, so it cannot collide with any success or failure code.
     */
    int NOT_SPECIFIC = -1;


    //page2
    int _errorCase = 1024;
    int FAILED_INVALID_PARAM = _errorCase +1;
    int FAILED_SERVER_AUTHFAILED =_errorCase +2;
    int FAILED_NO_NETWORK =_errorCase +3;
    int FAILED_NETWORK_CONNECTION_ERROR =_errorCase +4;
    int FAILED_NETWORK_SSLCERTIFICATE_ERROR =_errorCase +5;
    int FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR= _errorCase + 6;
    int FAILED_EXCEPTION_THROW = _errorCase + 11;
    int FAILED_INSUFFICIENT_SPACE =_errorCase +12;
    int FAILED_FILE_NOT_EXIST =_errorCase +13;
    int FAILED_NETWORK_CONNECT_USING_TUTK =_errorCase +14;
    int FAILED_USER_UPLOAD_QUOTA_EXCEED =_errorCase +15;
    int FAILED_SETTING_WIFI_ONLY =_errorCase +10;
    int FAILED_UPLOAD_MERGE_JOB_CLOSED =_errorCase +9;
    int FAILED_UPLOAD_PARA_ERROR =_errorCase +8;
    int FAILED_GROUP_TASK_IS_FINISHED = _errorCase + 16;
    int FAILED_NO_FILE_READ_WRITE_PERMISSION = _errorCase +17;
    int FAILED_FILE_LENGTH_EXCEED_STATION_LIMITATION = _errorCase +18;

}
