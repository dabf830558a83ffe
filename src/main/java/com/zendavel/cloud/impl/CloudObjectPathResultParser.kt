/*
 * Turns a JSON response body into a path result. The path type reference keeps the generic element
 * type, so the inner data is read as an object path and not as a plain map.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObjectPath
import com.zendavel.cloud.data.CloudStorageResponse
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal object CloudObjectPathResultParser : (String) -> CloudResult<CloudObjectPath>? {
    /**
     * A response whose data is null gives null, not a failure; malformed JSON makes readValue
     * throw.
     */
    override fun invoke(resultData: String): CloudResult<CloudObjectPath>? =
        QCL_JacksonUtil.getJsonMapper()
            .readValue<CloudStorageResponse<CloudObjectPath>>(resultData, CloudObjectPathResponseType())
            .data
            ?.let { CloudResult.Success(it) }
}
