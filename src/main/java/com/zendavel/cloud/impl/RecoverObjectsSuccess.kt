/*
 * Turns any response text into Success(true) when objects are recovered, ignoring its content.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object RecoverObjectsSuccess : (String) -> CloudResult<Boolean> {

    override fun invoke(it: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
