/*
 * Deserializes a response string into a CloudSupportRegion with the shared Jackson mapper; a JSON
 * null gives null, and malformed JSON throws.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.core.type.TypeReference
import com.zendavel.cloud.data.CloudSupportRegion
import com.lanmetro.common.library.util.QCL_JacksonUtil

internal object SupportRegionParser : (String) -> CloudSupportRegion? {
    override fun invoke(resultData: String): CloudSupportRegion? {
        return QCL_JacksonUtil.getJsonMapper().readValue(
            resultData,
            object : TypeReference<CloudSupportRegion?>() {})
    }
}
