/*
 * Ignores the response text and always reports Success(true) for a move.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudResult

internal object MoveObjectsSuccess : (String) -> CloudResult<Boolean> {
    override fun invoke(it: String): CloudResult<Boolean> {
        return CloudResult.Success(true)
    }
}
