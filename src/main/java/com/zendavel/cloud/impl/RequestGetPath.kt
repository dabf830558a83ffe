/*
 * Looks up an object's path with a GET to /v1/object/{id}/path on the storage domain and parses
 * the body into an object path result.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudObjectPath
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.requestGetPath(objectId: String): CloudResult<CloudObjectPath> {
    val cgiName = "/v1/object/$objectId/path"
    val url = "https://" + QnapCloud.getStorageDomain(context) + ":443" + cgiName
    DebugLog.log("recoverObject url:$url")
    val headerMap = defaultHeaderMap()
    // The empty string is passed positionally before the method, and the method is given
    // explicitly as GET.
    val result = ConnectUtil.request(
        url,
        headerMap,
        "",
        "GET"
    )
    return handleRequestResult(result, CloudObjectPathResultParser)
}
