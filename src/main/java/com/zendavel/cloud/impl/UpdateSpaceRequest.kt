/*
 * Renames a space with a PATCH to its storage endpoint, then hands the reply and an
 * UpdateSpaceResultParser to handleRequestResult.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudSpace
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog
import org.json.JSONObject

internal suspend fun QnapCloudStorageImpl.updateSpaceRequest(spaceId:String, newName:String): CloudResult<CloudSpace>? {
    var retVal : CloudResult<CloudSpace>? = null
    val path = "/v1/space/$spaceId"
    val url =
        "https://" + QnapCloud.getStorageDomain(context) + ":443" + path

    // Name is the only field that can be sent; an empty newName leaves the body as {}, which is
    // still sent.
    val postJson = JSONObject()
    if (newName.isNotEmpty())
        postJson.put("name", newName)

    val postData = postJson.toString()
    DebugLog.log("patchObject url:$url")

    // Content-Type is merged over defaultHeaderMap and replaces any entry with the same name.
    val headerMap  = defaultHeaderMap() + mapOf("Content-Type" to "application/json")
    val connectResult = ConnectUtil.request(url, headerMap, postData, "PATCH")
    retVal = handleRequestResult(connectResult, UpdateSpaceResultParser(this))

    return retVal
}
