/*
 * Parses a JSON list of spaces into a CloudLayer wrapped in Success, setting the storage's current
 * qid on every space.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.module.kotlin.readValue
import com.zendavel.cloud.CloudLayer
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudSpace
import com.zendavel.cloud.data.CloudStorageResponse
import com.zendavel.cloud.toCloudLayer
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal class SpaceLayerResponseParser(val storage:QnapCloudStorageImpl): (String) -> CloudResult<CloudLayer<CloudSpace>?>? {
    override fun invoke(resultData: String): CloudResult<CloudLayer<CloudSpace>?>? {
        val response =  QCL_JacksonUtil.getJsonMapper().readValue<CloudStorageResponse<List<CloudSpace>>>(resultData)
        // The layer is marked as the last page when hasMore is false, and a null data list gives
        // null rather than a Success.
        return  response.data?.toCloudLayer(response.cursor, !response.hasMore)?.let {
            // The credential callback is called once for each space, so an empty list never calls
            // it.
            it.data.forEach { it.qid = storage.credentialCb.invoke().qid }
            CloudResult.Success(it)
        }
    }
}
