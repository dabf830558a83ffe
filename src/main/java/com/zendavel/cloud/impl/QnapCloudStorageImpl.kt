/*
 * Implements the storage API as HTTPS calls against the domain returned by
 * QnapCloud.getStorageDomain. Each public method switches to Dispatchers.IO and builds a URL on
 * port 443 under /v1, plus a JSON body where the call needs one. It then sends the request through
 * ConnectUtil.request. Every request built here carries defaultHeaderMap, which adds a bearer
 * token read from credentialCb at call time. Most responses pass through handleRequestResult,
 * which hands a success body to a per-call parser and maps HTTP failures to InvalidToken, Error or
 * Exception; supportRegion uses toCloudResult instead. Several operations only switch dispatcher
 * and delegate to a matching *Impl helper.
 */
package com.zendavel.cloud.impl

import android.content.Context

import com.fasterxml.jackson.module.kotlin.readValue
import com.zendavel.cloud.CloudLayer
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.QnapCloudApi
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudObjectPath
import com.zendavel.cloud.data.CloudSort
import com.zendavel.cloud.data.CloudSpace
import com.zendavel.cloud.data.CloudStorageResponse
import com.zendavel.cloud.data.CloudSupportRegion
import com.zendavel.cloud.util.ConnectUtil
import com.zendavel.cloud.util.RequestResult
import com.zendavel.cloud.util.toCloudResult
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo
import com.lanmetro.common.library.util.QCL_JacksonUtil
import com.lanmetro.debugtools.DebugLog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * context is read here only to resolve the storage domain for each URL.
 * cloudCommonHeaderProperties is merged into the headers of every request. credentialCb is invoked
 * on every request for the access token, and again on a 401 for the qid, so a refreshed credential
 * is picked up without rebuilding this object.
 */
class QnapCloudStorageImpl(
    private val context: Context,
    private val cloudCommonHeaderProperties: Map<String, String>,
    private val deviceInfo: QCL_VlinkInfo,
    private val credentialCb: () -> QnapCloud.CredentialInfo
) : QnapCloudApi.Storage {

    /**
     * Sends a request to supported_regions with only the default headers and no body. Unlike the
     * other calls, the outcome is converted by toCloudResult using the current credential rather
     * than by handleRequestResult. A successful body is wrapped in CloudSupportRegion as is.
     */
    override suspend fun supportRegion(): CloudResult<CloudSupportRegion> =
        withContext(Dispatchers.IO) {
            val urlString = StringBuilder().apply {
                append(
                    "https://${QnapCloud.getStorageDomain(context)}:443/v1/vendor/supported_regions"
                )

            }.toString()

            val headerMap = defaultHeaderMap()
            val requestResult = ConnectUtil.request(urlString.toString(), headerMap)
            DebugLog.log("supportRegion $requestResult")
            requestResult.toCloudResult(
                credentialCb()
            ) {
                CloudResult.Success(CloudSupportRegion(it))
            }
        }

    /**
     * Lists one folder layer by mapping each Kind to its string value and calling getObjects. The
     * page size is left at the default limit of 100, and all boolean flags stay false.
     */
    override suspend fun getObjectLayer(
        spaceId: String,
        parentId: String,
        cursor: String,
        offset: Int,
        sortList: List<CloudSort>,
        kindList: List<CloudObject.Kind>
    ): CloudResult<CloudLayer<CloudObject>> = withContext(Dispatchers.IO) {
        val fileStatus = CloudObject().status
        val kindsStringList = kindList.map {
            it.value
        }
        getObjects(
            spaceId,
            parentId,
            cursor,
            offset,
            sortList = sortList,
            kinds = kindsStringList
        )
    }

    /**
     * Only moves the search onto the IO dispatcher; the query itself is built by
     * searchObjectsImpl.
     */
    override suspend fun searchObjects(
        spaceId: String,
        keywords: List<String>,
        parentId: String,
        cursor: String,
        offset: Int,
        isRecycled: Boolean,
        sortList: List<CloudSort>,
        kindList: List<CloudObject.Kind>
    ): CloudResult<CloudLayer<CloudObject>> = withContext(Dispatchers.IO) {
        searchObjectsImpl(isRecycled, kindList, spaceId, parentId, cursor, sortList, keywords)
    }

    /**
     * Builds the object listing query string. space_id always comes first, and each optional
     * filter is appended only when set or non-empty, so defaults add nothing to the URL. Example:
     * spaceId "s1", parentId "p", kinds ["file"], empty cursor, offset 0 and limit 100 give
     * .../v1/object?space_id=s1&parent_id=p&kinds=file&offset=0&limit=100.
     */
    private suspend fun getObjects(
        spaceId: String,
        parentId: String = "",
        cursor: String = "",
        offset: Int = 0,
        limit: Int = 100,
        sortList: List<CloudSort> = emptyList(),
        isAllParents: Boolean = false,
        isRecursive: Boolean = false,
        names: List<String> = emptyList(),
        isMatchPartial: Boolean = false,
        kinds: List<String> = emptyList(),
        status: List<String> = emptyList(),
        showVer: Boolean = false,
        showSharingInfo: Boolean = false
    ): CloudResult<CloudLayer<CloudObject>> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object?"
            )
            append("space_id=$spaceId")
            if (parentId.isNotEmpty()) {
                append("&parent_id=$parentId")
            }
            if (isAllParents) {
                append("&all_parents=true")
            }
            if (isRecursive) {
                append("&recursive=true")
            }
            if (isMatchPartial) {
                append("&match_partial=true")
            }
            if (showVer) {
                append("&show_ver=true")
            }
            if (showSharingInfo) {
                append("&show_sharing_info=true")
            }

            // Each CloudSort is turned into its query token by objectSortArgument, and the tokens
            // are joined with commas.
            if (sortList.isNotEmpty()) {
                append("&sort=${sortList.joinToString(",", transform = objectSortArgument)}")
            }
            if (names.isNotEmpty()) {
                append("&names=${names.joinToString(",")}")
            }
            if (kinds.isNotEmpty()) {
                append("&kinds=${kinds.joinToString(",")}")
            }
            if (status.isNotEmpty()) {
                append("&status=${status.joinToString(",")}")
            }
            // Paging is either cursor-based or offset-based, never both. A non-empty cursor
            // suppresses offset and limit entirely, so a caller continuing from a cursor cannot
            // change the page size.
            if (cursor.isNotEmpty()) {
                append("&cursor=$cursor")
            } else {
                append("&offset=$offset")
                append("&limit=$limit")
            }
        }.toString()

        DebugLog.log("getObjects url:$urlString")
        val headerMap = defaultHeaderMap()
        val requestResult = ConnectUtil.request(urlString, headerMap)

        // The parser receives this instance and spaceId so it can build objects tied to the
        // requested space.
        requestResult.handleRequestResult<CloudLayer<CloudObject>>(getObjectsSuccess(this@QnapCloudStorageImpl, spaceId))
    }

    override suspend fun updateSpace(spaceId: String, newName: String): CloudResult<CloudSpace> =
        withContext(Dispatchers.IO) {
            updateSpaceImpl(spaceId, newName)
        }

    /**
     * Lists spaces one page at a time, with the same cursor-or-offset paging rule as getObjects.
     */
    override suspend fun getSpaceLayer(
        cursor: String,
        offset: Int,
        limit: Int,
        sortList: List<CloudSort>
    ): CloudResult<CloudLayer<CloudSpace>> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/space?"
            )

            // Sorts whose toCgiArgument() is empty are dropped before joining. If every sort is
            // empty, no sort parameter is sent at all.
            val requestSortList = sortList.toMutableList().apply {
                removeIf {
                    it.toCgiArgument().isEmpty()
                }
            }

            if (cursor.isNotEmpty()) {
                append("&cursor=$cursor")
            } else {
                append("&offset=$offset")
                append("&limit=$limit")
            }
            if (requestSortList.isNotEmpty()) {
                append("&sort=${requestSortList.joinToString(",", transform = spaceSortArgument)}")
            }
        }.toString()
        DebugLog.log("getSpaceLayer url:$urlString")
        val headerMap = defaultHeaderMap()
        val requestResult = ConnectUtil.request(urlString, headerMap)

        // The parser receives this instance so the spaces it builds can refer back to this
        // storage.
        requestResult.handleRequestResult(spaceLayerSuccess(this@QnapCloudStorageImpl))
    }


    override suspend fun getSpace(spaceId: String): CloudResult<CloudSpace> =
        withContext(Dispatchers.IO) {
            getSpaceImpl(spaceId)
        }

    /**
     * getObjectImpl takes its arguments in a different order from this method (verId and isShowVer
     * before spaceId). Keep the order in step if either signature changes.
     */
    override suspend fun getObject(
        objectId: String,
        spaceId: String,
        verId: String,
        isShowVer: Boolean
    ): CloudResult<CloudObject> = withContext(Dispatchers.IO) {
        getObjectImpl(
            objectId,
            verId,
            isShowVer,
            spaceId
        )
    }

    override suspend fun getPath(objectId: String): CloudResult<CloudObjectPath> =
        withContext(Dispatchers.IO) {
            getPathImpl(objectId)
        }

    /**
     * Passes kindList first to getRecycleBinImpl, which differs from this method's own parameter
     * order.
     */
    override suspend fun getRecycleBin(
        spaceId: String,
        cursor: String,
        offset: Int,
        sortList: List<CloudSort>,
        kindList: List<CloudObject.Kind>
    ): CloudResult<CloudLayer<CloudObject>> = withContext(Dispatchers.IO) {
        getRecycleBinImpl(kindList, spaceId, cursor, offset, sortList)
    }

    /**
     * Creates a file or folder record with a POST to /v1/object. The object's parent, name and
     * kind travel in the JSON body rather than the query string.
     */
    override suspend fun createObject(
        spaceId: String,
        parentId: String,
        name: String,
        kind: CloudObject.Kind,
        size: Long,
        mime: String,
        modifiedDate: Long,
        isMultiPart: Boolean,
        multiPartSize: Long
    ): CloudResult<CloudObject> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object"
            )
        }.toString()

        val jsonBody = JSONObject().apply {
            put("name", String(name.toByteArray(), Charsets.UTF_8))
            put("space_id", spaceId)
            put("kind", kind.value)
            // parent_id and mime_type are omitted when empty, leaving the server to apply its own
            // defaults.
            if (parentId.isNotEmpty()) {
                put("parent_id", parentId)
            }
            if (mime.isNotEmpty()) {
                put("mime_type", mime)
            }

            // A negative modifiedDate means no client time is sent, while 0 is sent as the epoch.
            // The text is formatted in the device's default time zone, with its offset written in
            // the form +08:00.
            if (modifiedDate >= 0) {
                put(
                    "client_modified_time", SimpleDateFormat(
                        "yyy-MM-dd'T'HH:mm:ssXXX",
                        Locale.US
                    ).format(Date(modifiedDate))
                )
            }

            // A negative size is treated as unknown and left out; 0 is sent.
            if (size >= 0) {
                put("size", size)
            }

            // Multipart is requested only when both conditions hold. For example, isMultiPart true
            // with multiPartSize 0 produces an ordinary single-part create.
            if (isMultiPart && multiPartSize > 0) {
                put("multipart", true)
                put("multipart_size", multiPartSize)
            }
        }.toString()

        DebugLog.log("createObject url: $urlString")
        // On Map plus, the right-hand entries win on duplicate keys, so these headers replace any
        // same-named entries from the common properties.
        val headerMap = defaultHeaderMap() + mapOf(
            "Content-Type" to "application/json; charset=UTF-8",
            "Accept" to "application/json, text/plain, */*",
            "Accept-Encoding" to "gzip, deflate, br, zstd",
            "Accept-Language" to "zh-TW,zh;q=0.9,en-US;q=0.8,en;q=0.7",
        )
        val requestResult = ConnectUtil.request(urlString, headerMap, jsonBody, "POST")


        requestResult.handleRequestResult(createObjectSuccess(this@QnapCloudStorageImpl, spaceId))
    }

    override suspend fun updateObject(
        objectId: String,
        spaceId: String,
        newName: String,
        toParentId: String,
        mimeType: String,
        metaData: Map<String, String>
    ): CloudResult<CloudObject> = withContext(Dispatchers.IO) {
        updateObjectImpl(objectId, newName, toParentId, mimeType, metaData, spaceId)
    }

    /**
     * Copies several objects in one POST to /v1/object/copy. space_id names the source space,
     * while to_parent_id and to_space_id name the destination.
     */
    override suspend fun copyObjects(
        objectIdList: List<String>,
        fromSpaceId: String,
        toParentId: String,
        toSpaceId: String
    ): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object/copy"
            )

        }.toString()

        val jsonBody = JSONObject().apply {
            put("object_ids", JSONArray(objectIdList))
            put("space_id", fromSpaceId)
            put("to_parent_id", toParentId)
            put("to_space_id", toSpaceId)
        }.toString()

        DebugLog.log("copyObjects url:$urlString")
        val headerMap = defaultHeaderMap() + mapOf(
            "Content-Type" to "application/json",
        )
        val requestResult = ConnectUtil.request(urlString, headerMap, jsonBody, "POST")

        requestResult.handleRequestResult { copyObjectsSuccess(it) }
    }

    override suspend fun copyObject(
        objectId: String,
        newName: String,
        toParentId: String,
        toSpaceId: String
    ): CloudResult<CloudObject> = withContext(Dispatchers.IO) {
        copyObjectImpl(objectId, newName, toParentId, toSpaceId)
    }

    /**
     * Moves several objects with a PATCH on /v1/object. The new parent goes inside a nested data
     * object, and space_id carries the destination space.
     */
    override suspend fun moveObjects(
        objectIdList: List<String>,
        toParentId: String,
        toSpaceId: String
    ): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object"
            )

        }.toString()

        val jsonBody = JSONObject().apply {
            put("data", JSONObject().apply {
                put("parent_id", toParentId)
            })
            put("object_ids", JSONArray(objectIdList))
            put("space_id", toSpaceId)
        }.toString()

        DebugLog.log("patchObjects url:$urlString")
        val headerMap = defaultHeaderMap() + mapOf(
            "Content-Type" to "application/json",
        )
        val requestResult = ConnectUtil.request(urlString, headerMap, jsonBody, "PATCH")

        requestResult.handleRequestResult { moveObjectsSuccess(it) }
    }

    /**
     * Deletes several objects with a DELETE whose ids are passed as a comma-joined query
     * parameter, and no body is sent.
     */
    override suspend fun deleteObjects(spaceId: String, objectIdList: List<String>): CloudResult<Boolean> = withContext(Dispatchers.IO){
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object?")
            append("space_id=$spaceId")
            // An empty list returns an Exception result before any network call. The
            // return@withContext inside the inline apply exits the whole call, so the URL is never
            // finished.
            if (objectIdList.isNotEmpty()) {
                append("&object_ids=${objectIdList.joinToString(",")}")
            } else {
                return@withContext CloudResult.Exception(IllegalArgumentException("objectIdList must not be empty"))
            }
        }.toString()

        DebugLog.log("deleteObjects url:$urlString")
        val headerMap = defaultHeaderMap()
        val requestResult = ConnectUtil.request(urlString, headerMap, method = "DELETE")

        requestResult.handleRequestResult { deleteObjectsSuccess(it) }
    }

    /**
     * Moves several objects of one space to the recycle bin with a PUT carrying the ids and
     * space_id.
     */
    override suspend fun recycleObjects(objectIdList: List<String>, spaceId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object/recycle"
            )
        }.toString()

        val jsonBody = JSONObject().apply {
            put("object_ids", JSONArray(objectIdList))
            put("space_id", spaceId)
        }.toString()

        DebugLog.log("recycleObjects url:$urlString")
        val headerMap = defaultHeaderMap() + mapOf(
            "Content-Type" to "application/json",
        )
        val requestResult = ConnectUtil.request(urlString, headerMap, jsonBody, "PUT")

        requestResult.handleRequestResult { recycleObjectsSuccess(it) }
    }

    override suspend fun recycleObject(objectId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        recycleObjectImpl(objectId)
    }

    override suspend fun deleteObject(objectId: String, verId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        deleteObjectImpl(objectId, verId)
    }

    /**
     * Restores several recycled objects of one space with a PUT to /v1/object/recover, using the
     * same body shape as recycleObjects.
     */
    override suspend fun recoverObjects(objectIdList: List<String>, spaceId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        val urlString = StringBuilder().apply {
            append(
                "https://${QnapCloud.getStorageDomain(context)}:443/v1/object/recover"
            )
        }.toString()

        val jsonBody = JSONObject().apply {
            put("object_ids", JSONArray(objectIdList))
            put("space_id", spaceId)
        }.toString()

        DebugLog.log("recoverObjects url:$urlString")

        val headerMap = defaultHeaderMap() + mapOf(
            "Content-Type" to "application/json",
        )
        val requestResult = ConnectUtil.request(urlString, headerMap, jsonBody, "PUT")

        requestResult.handleRequestResult { recoverObjectsSuccess(it) }
    }

    override suspend fun recoverObject(objectId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        recoverObjectImpl(objectId)
    }

    /**
     * Like the other thin wrappers, only moves the named helper onto the IO dispatcher.
     */
    override suspend fun clearRecycleBin(spaceId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        clearRecycleBinImpl(spaceId)
    }

    override suspend fun completeUpload(objectId: String, uploadId: String, etagList: List<String>): CloudResult<CloudObject> = withContext(Dispatchers.IO) {
        completeUploadImpl(objectId, uploadId, etagList)
    }

    override suspend fun abortUpload(objectId: String): CloudResult<Boolean> = withContext(Dispatchers.IO) {
        abortUploadImpl(objectId)
    }

    /**
     * Converts a transport result into a CloudResult. Only a success body reaches onSuccess. If
     * the parser returns null, the outcome is an Exception instead of a null result.
     */
    private fun <T> RequestResult.handleRequestResult(onSuccess: (String) -> CloudResult<T>?): CloudResult<T> {
        when (this) {
            is RequestResult.Success -> {
                return onSuccess(this.data) ?: run {
                    DebugLog.log("Request success but no data")
                    CloudResult.Exception(Exception("getPath request success but no data"))
                }
            }

            is RequestResult.Error -> {
                // The error body is parsed as CloudStorageResponse inside runCatching, so
                // malformed or missing JSON becomes a failed Result rather than a thrown error. A
                // null errorMsg is parsed as empty text.
                val cloudStorageResponse = runCatching {
                    QCL_JacksonUtil.getJsonMapper().readValue<CloudStorageResponse>(this.errorMsg ?: "")
                }
                DebugLog.log("error response: $cloudStorageResponse")
                return when (this.httpCode) {
                    // 401 is tested before the range branches, so an expired token always yields
                    // InvalidToken with the current qid, whatever the body says.
                    401 -> {
                        CloudResult.InvalidToken(
                            credentialCb().qid
                        )
                    }

                    in (QnapCloud.CLOUD_4XX_ERROR_RANGE),
                    in (QnapCloud.CLOUD_5XX_ERROR_RANGE),
                        -> {
                        // The server's own error code is taken from the parsed body. If parsing
                        // failed, the non-local return inside getOrElse exits the whole function
                        // with an Exception that wraps the parse failure.
                        CloudResult.Error(this@handleRequestResult.httpCode, cloudStorageResponse.getOrElse {
                            return CloudResult.Exception(Exception("Unreadable error response:$this", it))
                        }.code)
                    }

                    else -> {
                        // Any status outside 401 and the two error ranges is reported as an
                        // Exception that carries the whole RequestResult text.
                        CloudResult.Exception(Exception("Unexpected error:$this"))
                    }
                }

            }

            is RequestResult.Exception -> {
                // Transport-level failures pass through with their original exception.
                return CloudResult.Exception(this.exception)
            }
        }

    }

    /**
     * @return Map<String, String>
     * "Authorization" to "Bearer ${credentialCb().accessToken}",
     */
    private fun defaultHeaderMap(): Map<String, String> {
        // Authorization is added last, so it replaces any Authorization entry in the common
        // properties. The token is read anew from credentialCb on every call.
        return cloudCommonHeaderProperties + mapOf(
            "Authorization" to "Bearer ${credentialCb().accessToken}",
        )
    }

}
