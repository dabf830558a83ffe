/*
 * Aborts an object's pending upload by sending an empty-bodied PUT to that object's abort_upload
 * endpoint on the storage domain.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.abortUploadRequest(objectId: String): CloudResult<Boolean> {
    val url = "https://${QnapCloud.getStorageDomain(context)}:443/v1/object/${objectId}/abort_upload"
    DebugLog.log("abortUpload url:$url")
    val headers = defaultHeaderMap()
    val result = ConnectUtil.request(url, headers, "", "PUT")
    // The lambda ignores the response text, so success carries only true.
    return handleRequestResult(result) { CloudResult.Success(true) }
}
