/*
 * Deletes one object by id with a DELETE to the storage domain on port 443, using the default
 * headers. It then passes the outcome through handleRequestResult with a mapper that turns any
 * returned body into success.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.requestDeleteObject(
    objectId: String,
    verId: String
): CloudResult<Boolean> {
    val cgiName = "/v1/object/$objectId?"
    val urlBuilder = StringBuilder("https://${QnapCloud.getStorageDomain(context)}:443${cgiName}")
    // The base URL already ends in '?', so ver_id is appended directly; with verId "v2" this gives
    // /v1/object/abc?ver_id=v2.
    if (verId.isNotEmpty()) {
        urlBuilder.append("ver_id=$verId")
    }
    val url = urlBuilder.toString()
    DebugLog.log("deleteObject url:$url")
    val headerMap = defaultHeaderMap()
    val result = ConnectUtil.request(
        url,
        headerMap,
        method = "DELETE"
    )
    return handleRequestResult(result, DeleteObjectResultMapper)
}
