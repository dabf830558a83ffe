/*
 * Reads a space update response as CloudStorageResponse<CloudSpace> and returns its data as
 * Success, or null when the response has no data.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.core.type.TypeReference
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudSpace
import com.zendavel.cloud.data.CloudStorageResponse
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal class UpdateSpaceResultParser(private val impl: QnapCloudStorageImpl):(String)->CloudResult<CloudSpace>? {
    override fun invoke(resultData: String): CloudResult<CloudSpace>? {

        val spaceResponse = QCL_JacksonUtil.getJsonMapper().readValue(
            resultData,
            object : TypeReference<CloudStorageResponse<CloudSpace>>() {})

        spaceResponse.data?.let()
        { data->
            data.qid = impl.credentialCb().qid
            return CloudResult.Success(data)
        }
        return null
    }
}
