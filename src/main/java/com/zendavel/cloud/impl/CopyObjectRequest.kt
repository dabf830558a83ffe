/*
 * Copies an object under a new name into a target parent and space by POSTing a JSON body to the
 * object's copy endpoint. It then parses the returned CloudObject and stamps it with the current
 * credential's qid and the target space id.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.module.kotlin.readValue
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudStorageResponse
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.common.library.util.QCL_JacksonUtil
import com.lanmetro.debugtools.DebugLog
import org.json.JSONObject

internal suspend fun QnapCloudStorageImpl.copyObjectRequest(objectId: String, newName: String, toParentId: String, toSpaceId: String): CloudResult<CloudObject>? {
    val url = "https://${QnapCloud.getStorageDomain(context)}:443/v1/object/${objectId}/copy"
    val param = JSONObject().apply {
        put("name", newName)
        put("parent_id", toParentId)
        put("space_id", toSpaceId)
    }.toString()

    DebugLog.log("copyObject url:$url")
    val headers = defaultHeaderMap() + mapOf("Content-Type" to "application/json")
    val result = ConnectUtil.request(url, headers, param, "POST")
    return handleRequestResult(result) { result ->
        QCL_JacksonUtil.getJsonMapper().readValue<CloudStorageResponse<CloudObject>>(result).data?.let {
            // Both fields are set locally after parsing, overwriting whatever the parsed data
            // held: qid from the current credentialCb result, spaceId from the requested target.
            it.qid = credentialCb().qid
            it.spaceId = toSpaceId
            CloudResult.Success(it)
        }
    }
}
