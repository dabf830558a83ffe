/*
 * Helpers that read data out of a result and map a failed request into a result.
 */
package com.zendavel.cloud

import com.zendavel.cloud.util.RequestResult

fun <T> CloudResult<T>.getDataOrNull(): T? = when (this) {
    is CloudResult.Success -> this.data
    else -> null
}

/**
 * The code is checked against the 4xx range first, then the 5xx range; a code in neither falls
 * through to the generic Error, with the same message kept.
 */
internal fun RequestResult.Error.toCloudResult(): CloudResult<*> =
    when (this.httpCode) {
        in (QnapCloud.CLOUD_4XX_ERROR_RANGE) ->
            CloudResult.CloudHttp4xx(
                httpCode = this.httpCode,
                errorMsg = this.errorMsg
            )

        in (QnapCloud.CLOUD_5XX_ERROR_RANGE) ->
            CloudResult.CloudHttp5xx(
                httpCode = this.httpCode,
                errorMsg = this.errorMsg
            )

        else ->
            CloudResult.Error(
                httpCode = this.httpCode,
                errorMsg = this.errorMsg
            )
    }
