/*
 * Reads one page of an object listing into a cloud layer that carries the response's cursor. The
 * layer is marked last when hasMore is false. Each object in the page is then stamped with the
 * current qid and with this parser's space id. A response whose data is null gives a null result,
 * not an empty layer.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudLayer
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.toCloudLayer
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal class GetObjectsResultParser(private val impl: QnapCloudStorageImpl, private val spaceId: String) :
    Function1<String, CloudResult<CloudLayer<CloudObject>>?> {
    override fun invoke(resultData: String): CloudResult<CloudLayer<CloudObject>>? =
        QCL_JacksonUtil.getJsonMapper()
            .readValue(resultData, CloudObjectListResponseType())
            .let { cloudObjectListResponse ->
                // The layer is the last one when the server reports no more entries
                cloudObjectListResponse.data?.toCloudLayer(cloudObjectListResponse.cursor, !cloudObjectListResponse.hasMore)?.apply {
                    // credentialCb is called once for each object in the page.
                    data.forEach {
                        it.qid = impl.credentialCb().qid
                        it.spaceId = spaceId
                    }
                }
            }
            ?.let { CloudResult.Success(it) }
}
