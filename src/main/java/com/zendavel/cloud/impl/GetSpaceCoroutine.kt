/*
 * Fetches one space by id with an HTTPS request on port 443 of the storage domain, then parses the
 * JSON reply into a CloudSpace.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.module.kotlin.readValue
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudSpace
import com.zendavel.cloud.data.CloudStorageResponse
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.common.library.util.QCL_JacksonUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.getSpaceCoroutine(spaceId:String):CloudResult<CloudSpace?>? {
    val urlPath = "/v1/space/$spaceId"
    val url = "https://${QnapCloud.getStorageDomain(context)}:443$urlPath"
    DebugLog.log("getSpace url:$url")
    val requestResult = ConnectUtil.request(url, defaultHeaderMap())
    // The parser reads a CloudStorageResponse wrapper, and if its data is null the let block is
    // skipped, so the lambda returns null instead of a Success.
    return handleRequestResult(requestResult) { resultData: String ->
        QCL_JacksonUtil.getJsonMapper().readValue<CloudStorageResponse<CloudSpace>>(resultData).data?.let {
            // The qid comes from the credential callback when the reply is parsed, and overwrites
            // any value the JSON supplied.
            it.qid = credentialCb.invoke().qid
            CloudResult.Success(it)
        }
    }
}
