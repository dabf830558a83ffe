/*
 * Fetches one object by id with a GET to the storage domain. It can target a version and ask for
 * version details. The body is parsed into a cloud object tagged with the current qid and with the
 * given space id.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.requestGetObject(objectId: String, verId: String, isShowVer: Boolean, spaceId: String): CloudResult<CloudObject> {
    val cgiName = "/v1/object/$objectId?"
    val urlBuilder = StringBuilder("https://${QnapCloud.getStorageDomain(context)}:443${cgiName}")
    // Each option is prefixed with '&' after the '?'. With verId "v2" and isShowVer true, the
    // query is ?&ver_id=v2&show_ver=true.
    if (verId.isNotEmpty()) {
        urlBuilder.append("&ver_id=$verId")
    }
    if (isShowVer) {
        urlBuilder.append("&show_ver=true")
    }
    val url = urlBuilder.toString()
    DebugLog.log("getObject url:$url")
    val headerMap = defaultHeaderMap()
    val result = ConnectUtil.request(
        url,
        headerMap
    )
    return handleRequestResult(result, GetObjectResultParser(this, spaceId))
}
