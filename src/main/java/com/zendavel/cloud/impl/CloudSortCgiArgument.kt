/*
 * Adapts a sort option to its CGI argument text, so it can be passed where a function is expected.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.data.CloudSort

internal object CloudSortCgiArgument : (CloudSort) -> CharSequence {
    override fun invoke(it: CloudSort): CharSequence {
        return it.toCgiArgument()
    }
}
