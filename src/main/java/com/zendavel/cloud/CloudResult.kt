/*
 * Describes each outcome of a cloud call: a Success that carries data, or a failure for a bad
 * token, a 4xx or 5xx code, another code, or a thrown error.
 */
package com.zendavel.cloud

sealed class CloudResult<out R> {
    data class Success<out T>(val data: T) : CloudResult<T>()

    data class InvalidToken(val qid: String) : CloudResult<Nothing>()

    data class CloudHttp4xx(val httpCode: Int, val errorMsg: String? = null) : CloudResult<Nothing>()

    data class CloudHttp5xx(val httpCode: Int, val errorMsg: String? = null) : CloudResult<Nothing>()

    // Include CloudHttp3xx & others
    data class Error(val httpCode: Int, val errorMsg: String? = null) : CloudResult<Nothing>()

    data class Exception(val e: Throwable) : CloudResult<Nothing>()
}
