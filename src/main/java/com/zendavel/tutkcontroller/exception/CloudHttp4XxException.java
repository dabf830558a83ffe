package com.zendavel.tutkcontroller.exception;

/**
 * The cloud service answered 4xx with an empty body.
 */
public class CloudHttp4XxException extends Exception {
}
