/*
 * Maps any bulk-delete response body to success(true); the body is never read.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object DeleteObjectsResultMapper : (String) -> CloudResult<Boolean> {
    override fun invoke(it: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
