/*
 * Returns Success(true) for any response text once an object is recycled.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object RecycleObjectSuccess : (String) -> CloudResult<Boolean> {
    override fun invoke(it: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
