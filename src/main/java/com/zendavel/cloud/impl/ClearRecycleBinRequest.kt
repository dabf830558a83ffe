/*
 * Empties a space's recycle bin by sending an empty-bodied DELETE to that space's recycle_bin
 * endpoint on the storage domain.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.util.ConnectUtil
import com.lanmetro.debugtools.DebugLog

internal suspend fun QnapCloudStorageImpl.clearRecycleBinRequest(spaceId: String): CloudResult<Boolean> {
    val url = "https://${QnapCloud.getStorageDomain(context)}:443/v1/space/${spaceId}/recycle_bin"
    DebugLog.log("clearRecycleBin url:$url")
    val headers = defaultHeaderMap()
    val result = ConnectUtil.request(url, headers, "", "DELETE")
    // Whatever text is handed to the lambda is ignored, so success yields just true.
    return handleRequestResult(result) { CloudResult.Success(true) }
}
