/*
 * Lists the recycled objects of a space by handing the query to getObjects, recursively, with kind
 * enums turned into raw values.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudLayer
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudSort

/**
 * The status filter holds only the Recycled value, so live objects are excluded, while cursor,
 * offset and sort order pass through unchanged.
 */
internal suspend fun QnapCloudStorageImpl.getRecycleBinCoroutine(kindList:List<CloudObject.Kind>, spaceId:String, cursor:String, offset:Int, sortList:List<CloudSort>):CloudResult<CloudLayer<CloudObject>?> = getObjects(spaceId, cursor = cursor, offset = offset, sortList = sortList, recursive = true, kindList = kindList.map{ it.value}, statusList = listOf(CloudObject.Status.Recycled.value))
