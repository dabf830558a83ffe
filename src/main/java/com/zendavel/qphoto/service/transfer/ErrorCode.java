package com.zendavel.qphoto.service.transfer;

public enum ErrorCode
{
    SUCCESS, //success
    FAILED, //general error
    CANCELED, //canceled
    FAILED_INVALID_PARAM, //invalid parameter
    FAILED_SERVER_AUTHFAILED, //server or session verify error
    FAILED_NETWORK_CONNECTION_ERROR, //network connection error
    FAILED_NETWORK_SSLCERTIFICATE_ERROR,   //SSL certificate error
    FAILED_NETWORK_WEBSOCKET_CONNECT_ERROR,   //websocket connect error
    FAILED_NETWORK_WEBSOCKET_TOKEN_EXPIRE,    //websocket token expire
    FAILED_UPLOAD_PARA_ERROR,   //upload parameter error
    FAILED_UPLOAD_MERGE_JOB_CLOSED,   //merge upload job closed
    FAILED_SETTING_WIFI_ONLY,   //setting WI_FI to upload
    FAILED_EXCEPTIONTHROWN,
    FAILED_INSUFFICIENT_SPACE,
    NOT_SPECIFIC,
    FAILED_UPLOAD_FILE_NOT_FOUND    //upload file not found;
};
