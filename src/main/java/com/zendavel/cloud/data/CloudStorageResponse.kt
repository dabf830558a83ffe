/*
 * Generic response wrapper; JSON "has_more" and "result" map to hasMore and data, while the
 * remaining text fields default to empty.
 */
package com.zendavel.cloud.data

import com.fasterxml.jackson.annotation.JsonProperty

data class CloudStorageResponse<T>(
    val code: String = "",
    val message: String = "",
    val errors: String = "",
    val cursor: String = "",
    @JsonProperty(value = "has_more")
    val hasMore: Boolean = false,
    @JsonProperty(value = "result")
    val data: T
)
