/*
 * Maps any response text to Success(true), without reading it, after an object is recovered.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object RecoverObjectSuccess : (String) -> CloudResult<Boolean> {
    override fun invoke(it: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
