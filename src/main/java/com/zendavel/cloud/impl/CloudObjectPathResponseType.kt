/*
 * Captures the full generic type so Jackson can read a storage response that wraps one object
 * path.
 */
package com.zendavel.cloud.impl

import com.fasterxml.jackson.core.type.TypeReference
import com.zendavel.cloud.data.CloudObjectPath
import com.zendavel.cloud.data.CloudStorageResponse

internal class CloudObjectPathResponseType : TypeReference<CloudStorageResponse<CloudObjectPath>>()
