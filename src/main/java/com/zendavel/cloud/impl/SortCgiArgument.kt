/*
 * Turns a CloudSort into the text of its CGI sort argument.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.data.CloudSort

internal object SortCgiArgument :  (CloudSort) -> CharSequence {
    override fun invoke(sort: CloudSort): CharSequence = sort.toCgiArgument()
}
