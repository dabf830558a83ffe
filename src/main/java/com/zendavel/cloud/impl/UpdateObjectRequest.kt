/*
 * Sends a PATCH to the storage object endpoint that can change an object's name, parent, MIME type
 * or metadata. The JSON body is built only from the arguments that are non-empty. The reply goes,
 * with an UpdateObjectResultParser bound to spaceId, to handleRequestResult, whose value is
 * returned.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun QnapCloudStorageImpl.updateObjectRequest(objectId:String, newName:String, toParentId:String, mimeType:String,  metaDataMap:Map<String, String>, spaceId:String): CloudResult<CloudObject>? {
    var retVal : CloudResult<CloudObject>? = null
    val path = "/v1/object/$objectId"
    val url =
        "https://" + QnapCloud.getStorageDomain(context) + ":443" + path

    // Each empty argument is left out of the body; for example, newName "a" with every other
    // argument empty gives {"name":"a"}.
    val postJson = JSONObject()
    if (newName.isNotEmpty())
        postJson.put("name", newName)

    if (toParentId.isNotEmpty())
        postJson.put("parent_id", toParentId)

    if (mimeType.isNotEmpty())
        postJson.put("mime_type", mimeType)

    if(metaDataMap.isNotEmpty())
        // Each map entry is turned into a {"key", "value"} JSON object, as CloudObject.Metadata reads it, before being wrapped in the JSON array.
        postJson.put("metadata", JSONArray(metaDataMap.map { JSONObject(mapOf("key" to it.key, "value" to it.value)) }))

    val postData = postJson.toString()
    DebugLog.log("patchObject url:$url")

    // Map plus lets the right side win, so this Content-Type replaces any same-named entry from
    // defaultHeaderMap.
    val headerMap  = defaultHeaderMap() + mapOf("Content-Type" to "application/json")
    val connectResult = ConnectUtil.request(url, headerMap, postData, "PATCH")
    retVal = handleRequestResult(connectResult, UpdateObjectResultParser(this, spaceId))

    return retVal
}
