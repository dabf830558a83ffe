package com.zendavel.tutkcontroller.exception;

/**
 * The cloud service kept answering 5xx after its retries.
 */
public class CloudHttp5XxException extends Exception {
}
