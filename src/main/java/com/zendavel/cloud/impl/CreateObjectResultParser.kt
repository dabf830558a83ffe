/*
 * Reads an object-creation response into one cloud object and wraps it as a success. A null data
 * field gives a null result instead.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObject
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal class CreateObjectResultParser(private val impl: QnapCloudStorageImpl, private val spaceId: String) : (String) -> CloudResult<CloudObject>? {
    override fun invoke(resultData: String): CloudResult<CloudObject>? =
        QCL_JacksonUtil.getJsonMapper()
            .readValue(resultData, CloudObjectResponseType())
            .data
            ?.apply {
                // The qid and space id overwrite whatever the JSON held. The credential callback
                // is read on each parse.
                qid = impl.credentialCb().qid
                this.spaceId = this@CreateObjectResultParser.spaceId
            }
            ?.let { CloudResult.Success(it) }
}
