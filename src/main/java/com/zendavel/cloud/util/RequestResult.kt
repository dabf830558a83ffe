/*
 * Holds the outcome of ConnectUtil.request: a 200 body, a status with its error body, or a
 * throwable.
 */
package com.zendavel.cloud.util

sealed class RequestResult {
    data class Success(val data: String): RequestResult()
    data class Error(val httpCode: Int = -1, val errorMsg: String? = null): RequestResult()
    data class Exception(val exception: Throwable): RequestResult()
}
