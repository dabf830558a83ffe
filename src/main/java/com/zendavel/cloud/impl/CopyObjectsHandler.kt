/*
 * Result handler that ignores its string input and always returns Success(true).
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object CopyObjectsHandler: (String) -> CloudResult<Boolean> {
    override fun invoke(it: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
