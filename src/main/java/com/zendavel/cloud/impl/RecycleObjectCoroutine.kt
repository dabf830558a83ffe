/*
 * Moves one object into the recycle bin by sending a PUT to its recycle path on the storage
 * domain.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.recycleObjectCoroutine(objectId:String):CloudResult<Boolean?> {
    val urlPath = "/v1/object/$objectId/recycle"
    val url = "https://${QnapCloud.getStorageDomain(context)}:443$urlPath"
    DebugLog.log("recycleObjects url:$url")
    // The empty string and PUT go to ConnectUtil.request, and any reply body is mapped by
    // RecycleObjectSuccess.
    val requestResult = ConnectUtil.request(url, defaultHeaderMap(), "", "PUT")
    return handleRequestResult(requestResult, RecycleObjectSuccess)
}
