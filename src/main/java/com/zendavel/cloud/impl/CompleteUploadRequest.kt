/*
 * Finishes a multipart upload. It builds a JSON body pairing each uploaded part's etag with its
 * part number, PUTs it to the object's complete_upload endpoint, and parses the reply into a
 * CloudObject. The lambda yields null when the parsed response has no data.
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
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun QnapCloudStorageImpl.completeUploadRequest(objectId: String, uploadId: String, etagList : List<String>): CloudResult<CloudObject>? {
    val url = "https://${QnapCloud.getStorageDomain(context)}:443/v1/object/${objectId}/complete_upload"
    DebugLog.log("completeUpload url:$url")

    var param = ""
    // With an empty uploadId or no etags the body stays an empty string, so the PUT goes out
    // without any multipart_to_complete section.
    if(uploadId.isNotEmpty() && etagList.isNotEmpty()){
        param = JSONObject().apply {
            put("multipart_to_complete", JSONObject().apply {
                put("completed_parts", JSONArray().apply {
                    // Part numbers come from list position, so etagList must be in part order:
                    // etags [a, b] become part_num 1 and 2.
                    etagList.forEachIndexed { index, etag ->
                        put(JSONObject().apply {
                            put("etag", etag)
                            // part numbers are 1-based
                            put("part_num", (index + 1))
                        })
                    }
                })
                put("upload_id", uploadId)
            })
        }.toString()

    }

    val headers = defaultHeaderMap() + mapOf("Content-Type" to "application/json")
    val result = ConnectUtil.request(url, headers, param, "PUT")
    return handleRequestResult(result) { result ->
        QCL_JacksonUtil.getJsonMapper().readValue<CloudStorageResponse<CloudObject>>(result).data?.let { CloudResult.Success(it) }
    }
}
