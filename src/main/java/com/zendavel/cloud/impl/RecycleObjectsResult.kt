/*
 * Maps any response string to CloudResult.Success(true) without reading its contents.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object RecycleObjectsResult : (String) -> CloudResult<Boolean>  {
    override fun invoke(resultData: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
