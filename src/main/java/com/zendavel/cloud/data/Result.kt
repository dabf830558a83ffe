/*
 * Holds region flags and names, each defaulting to false or empty when absent.
 */
package com.zendavel.cloud.data

data class Result(
    val is_default: Boolean = false,
    val is_preview: Boolean = false,
    val region: String = "",
    val region_category: String = "",
)
