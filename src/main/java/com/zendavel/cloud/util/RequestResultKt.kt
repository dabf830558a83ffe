/*
 * Maps a RequestResult to the CloudResult the cloud layer returns. An Error body is parsed as a
 * JSON CloudStorageResponse. A 401 then becomes InvalidToken for the credential's qid, a 4xx or
 * 5xx with a parsed body becomes Error carrying the response code, and anything else becomes
 * Exception. On Success, the body goes to onSuccess, and a null from it is also reported as an
 * Exception.
 */
@file:JvmName("RequestResultKt")

package com.zendavel.cloud.util

import com.fasterxml.jackson.core.type.TypeReference
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudStorageResponse
import com.lanmetro.common.library.util.QCL_JacksonUtil
import com.lanmetro.debugtools.DebugLog
import java.net.HttpURLConnection

inline fun <T> RequestResult.toCloudResult(credentialCb: QnapCloud.CredentialInfo, onSuccess: (data: String) -> T?): CloudResult<T> =
    when (this){
        is RequestResult.Error -> {
            // A parse failure here leaves errorResp null; it does not propagate to the caller.
            val errorResp = try {
                // A null errorMsg is read as an empty string, which Jackson rejects with no
                // content to map, so errorResp becomes null.
                QCL_JacksonUtil.getJsonMapper().readValue(this.errorMsg ?: "", object: TypeReference<CloudStorageResponse>(){})
            } catch (e: Exception) {
                DebugLog.log("error response not parsed: $e")
                null
            }
            DebugLog.log("error response: $errorResp")
            // 401 is matched before the range branches, so it always maps to InvalidToken.
            when(this.httpCode){
                HttpURLConnection.HTTP_UNAUTHORIZED ->{
                    CloudResult.InvalidToken(credentialCb.qid)
                }
                in QnapCloud.CLOUD_4XX_ERROR_RANGE, in QnapCloud.CLOUD_5XX_ERROR_RANGE -> {
                    if (errorResp != null) CloudResult.Error(this.httpCode, errorResp.code)
                    else CloudResult.Exception(Exception("Unexpected error:$this"))
                }
                else -> CloudResult.Exception(Exception("Unexpected error:$this"))
            }
        }
        is RequestResult.Exception -> CloudResult.Exception(this.exception)
        is RequestResult.Success -> {
            // onSuccess decides how the raw body is decoded, and returning null marks the reply as
            // unusable.
            val result = onSuccess.invoke(this.data)
            if (result != null){
                CloudResult.Success(result)
            } else {
                DebugLog.log("Request success but no data")
                CloudResult.Exception(Exception("getPath request success but no data"))
            }
        }
    }
