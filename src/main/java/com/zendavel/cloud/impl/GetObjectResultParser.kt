/*
 * Reads a single-object response into a cloud object and wraps it as a success, or returns null
 * when data is null. The object is then stamped with the qid from the credential callback and with
 * the space id given to this parser.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObject
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal class GetObjectResultParser(private val impl: QnapCloudStorageImpl, private val spaceId: String) :
    Function1<String, CloudResult<CloudObject>?> {
    override fun invoke(resultData: String): CloudResult<CloudObject>? =
        QCL_JacksonUtil.getJsonMapper()
            .readValue(resultData, CloudObjectResponseType())
            .data
            ?.apply {
                qid = impl.credentialCb().qid
                // The labelled this is needed because the object and the parser both have a
                // spaceId.
                this@apply.spaceId = this@GetObjectResultParser.spaceId
            }
            ?.let { CloudResult.Success(it) }
}
