/*
 * Captures the full generic type so Jackson can read a storage response that wraps one cloud
 * object.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.core.type.TypeReference
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudStorageResponse

internal class CloudObjectResponseType : TypeReference<CloudStorageResponse<CloudObject>>()
