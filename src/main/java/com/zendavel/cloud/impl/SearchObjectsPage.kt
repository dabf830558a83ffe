/*
 * Runs a recursive keyword search under one parent in one space by delegating to getObjects with
 * isSearch set. The cursor, sort list and keywords are passed through unchanged. Each
 * CloudObject.Kind is sent as its value string.
 */
package com.zendavel.cloud.impl

import com.zendavel.cloud.CloudLayer
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudSort

internal suspend fun QnapCloudStorageImpl.searchObjectsPage(
    isRecycled:Boolean,
    kindList:List<CloudObject.Kind>,
    spaceId:String,
    parentId:String,
    cursor:String,
    orderbyList:List<CloudSort>,
    keywords:List<String>): CloudResult<CloudLayer<CloudObject>> {
    return getObjects(
        spaceId,
        parentId,
        cursor,
        sortList = orderbyList,
        isSearch = true,
        keywords = keywords,
        isRecursive = true,
        kindList = kindList.map()
        {
            it.value
        },
        // only recycled objects are searched when requested, otherwise no status filter
        statusList = mutableListOf<String>().apply()
        {
            // The list is mutable only while it is built; when isRecycled is false it reaches
            // getObjects empty.
            if(isRecycled)
                add(CloudObject.Status.Recycled.value)
        })
}
