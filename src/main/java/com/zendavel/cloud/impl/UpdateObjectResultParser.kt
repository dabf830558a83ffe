/*
 * Reads a PATCH object response as CloudStorageResponse<CloudObject> with the shared Jackson
 * mapper and wraps its data in Success.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.core.type.TypeReference
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudStorageResponse
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal class UpdateObjectResultParser(private val impl: QnapCloudStorageImpl, private val spaceId:String):(String)->CloudResult<CloudObject>? {
    override fun invoke(resultData: String): CloudResult<CloudObject>? {

        val objectResponse = QCL_JacksonUtil.getJsonMapper().readValue(
            resultData,
            object : TypeReference<CloudStorageResponse<CloudObject>>() {})

        // qid is overwritten from impl.credentialCb() at parse time, and spaceId from the
        // constructor. A response with null data yields null instead of Success.
        objectResponse.data?.let()
        { data->
            data.qid = impl.credentialCb().qid
            data.spaceId = spaceId
            return CloudResult.Success(data)
        }
        return null
    }
}
