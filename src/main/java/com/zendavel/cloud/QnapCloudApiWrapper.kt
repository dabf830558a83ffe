/*
 * Combines three delegate implementations (credential, storage, common) into one object that
 * serves as every QnapCloudApi view, and coordinates checking and refreshing the access token.
 * Each delegate reads the current credential through a lambda, so once refreshToken swaps
 * credentialInto for a copy with a new access token, later delegate calls use that token.
 * verifyToken and ensureValidToken share one in-flight refresh through tokenRefreshDeferred,
 * guarded by refreshLock, so a caller joins an active refresh instead of starting another.
 * Progress and outcome are published as CloudState values on state. The rest of the API forwards
 * directly to a delegate.
 */
package com.zendavel.cloud

import android.content.Context
import android.util.Log
import com.zendavel.cloud.data.CloudObject
import com.zendavel.cloud.data.CloudObjectPath
import com.zendavel.cloud.data.CloudSort
import com.zendavel.cloud.data.CloudSpace
import com.zendavel.cloud.data.CloudSupportRegion
import com.zendavel.cloud.data.TokenInfo
import com.zendavel.cloud.impl.QnapCloudCommonApiImpl
import com.zendavel.cloud.impl.QnapCloudCredentialImpl
import com.zendavel.cloud.impl.QnapCloudStorageImpl
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo
import com.lanmetro.common.library.login.QCL_CloudUtil
import com.lanmetro.common.library.util.QCL_NetworkCheck
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * credentialInto is volatile because refreshToken replaces it while delegate lambdas and other
 * coroutines read it.
 */
internal class QnapCloudApiWrapper(
    private val context: Context,
    private val cloudCommonHeaderProperties: Map<String, String>,
    private val deviceInfo: QCL_VlinkInfo,
    @Volatile
    private var credentialInto: QnapCloud.CredentialInfo
) : QnapCloudApi.Credential, QnapCloudApi.Storage, QnapCloudApi.Common, QnapCloudApi.AllWithoutCredential, QnapCloudApi.All {

    /**
     * The lambda reads the field on every call, so the delegate never keeps a stale credential.
     * This delegate takes deviceInfo before the header map, the reverse of the other two.
     */
    private val credentialDelegate = QnapCloudCredentialImpl(context, deviceInfo, cloudCommonHeaderProperties) { this.credentialInto }
    private val storageDelegate = QnapCloudStorageImpl(context, cloudCommonHeaderProperties, deviceInfo) { this.credentialInto }
    private val commonDelegate = QnapCloudCommonApiImpl(context, cloudCommonHeaderProperties, deviceInfo) { this.credentialInto }

    /**
     * These three properties return the wrapper itself, so a caller holding any sub-API view
     * reaches the same delegates and token state.
     */
    override val credential: QnapCloudApiWrapper = this
    override val common: QnapCloudApiWrapper = this
    override val storage: QnapCloudApiWrapper = this

    /**
     * The state starts as Valid for the constructor's qid without any network check; only
     * verifyToken or ensureValidToken later replace it.
     */
    private val _state = MutableStateFlow<CloudState>(CloudState.Valid(credentialInto.qid))
    val state: StateFlow<CloudState> = _state

    /**
     * Holds the refresh that is currently running, or null when none is running; each starter
     * clears it on completion so the next caller launches a fresh one.
     */
    @Volatile
    private var tokenRefreshDeferred: Deferred<out CloudState>? = null
    private val refreshLock = ReentrantReadWriteLock()

    /**
     * Holds the verification started by verifyToken; ensureValidToken joins it when it is active
     * instead of starting a refresh.
     */
    @Volatile
    private var tokenVerifyDeferred: Deferred<out CloudState>? = null
    private val verifyLock = ReentrantLock()
    /**
     * Reads through the current credential, so it follows any credential replacement.
     */
    val qid: String
        get() = credentialInto.qid

    suspend fun verifyToken(): Deferred<out CloudState> = withContext(Dispatchers.IO){
        _state.value

        // A running refresh already produces the final state, so joining it avoids a second verify
        // and refresh round trip.
        val existingRefresh = refreshLock.read {
            tokenRefreshDeferred?.takeIf { it.isActive }
        }
        // isActive is checked again because the refresh may have finished between the read lock
        // and this check.
        if (existingRefresh != null && existingRefresh.isActive) {
            // 已有刷新 token 請求進行中，直接返回它
            return@withContext existingRefresh
        }

        // The lock is held only while launching and registering the coroutine, not while it runs,
        // so the lock is never held across a suspension point.
        verifyLock.withLock {
            // Because this async is a child of the withContext scope, verifyToken returns only
            // after it finishes, and callers on this path receive a completed Deferred.
            val newVerifyDeferred = async  {
                _state.value = CloudState.Verifying(qid)

                val verifyResult = verifyTokenInternal()
                // Valid, NoNetwork and Error are final; only InvalidToken goes on to a refresh.
                if (verifyResult !is CloudState.InvalidToken) {
                    _state.value = verifyResult
                    return@async verifyResult
                }

                // 2. 再次檢查是否已有刷新中的 Deferred；若沒有，在同一把鎖內啟動並註冊新刷新 (3, 4)
                val (alreadyRefreshing, newRefreshDeferred) = refreshLock.write {
                    // Checking and registering under one write lock keeps a concurrent
                    // ensureValidToken from starting a second refresh between the check and the
                    // assignment.
                    val active = tokenRefreshDeferred?.takeIf { it.isActive }
                    // The pair holds the active refresh twice when one exists; otherwise it holds
                    // null and a new refresh launched as a child of this coroutine, so cancelling
                    // the verification also cancels that refresh.
                    if (active != null) active to active
                    else null to async { refreshToken() }.also { tokenRefreshDeferred = it }
                }
                // A refresh owned by another caller is awaited and its result returned, and this
                // path attaches no cleanup because the owner does.
                if (alreadyRefreshing != null) {
                    val refreshResult = alreadyRefreshing.await()
                    if (refreshResult != null) {
                        _state.value = refreshResult
                        return@async refreshResult
                    }
                }


                // 5. 掛上完成行為 (完成後清除)
                newRefreshDeferred.invokeOnCompletion { throwable ->
                    if (throwable is CancellationException) {
                        // Cancellation of the refresh turns the state into Error unless it is
                        // already Error, so observers are not left at Verifying.
                        if (_state.value !is CloudState.Error) {
                            _state.value = CloudState.Error(qid)
                        }
                    }
                    // Clearing the slot lets the next InvalidToken start a new refresh instead of
                    // joining a finished one.
                    refreshLock.write {
                        tokenRefreshDeferred = null
                    }
                }

                // 6. 等待刷新完成
                val finalResult = newRefreshDeferred.await()
                // The refresh result becomes the state, for example Valid with a timestamp or
                // InvalidToken when the refresh token is rejected.
                _state.value = finalResult
                return@async finalResult
            }
            // The coroutine is registered while verifyLock is held, and the completion handler
            // below clears it under the same lock.
            tokenVerifyDeferred = newVerifyDeferred
            newVerifyDeferred.invokeOnCompletion{ throwable ->
                if (throwable != null) {
                    // Any failure or cancellation of the verification, including one thrown by
                    // refreshToken, turns the state into Error.
                    _state.value = CloudState.Error(qid)
                }
                verifyLock.withLock {
                    tokenVerifyDeferred = null
                }
            }
            return@withContext newVerifyDeferred
        }
    }

    internal suspend fun verifyTokenInternal(): CloudState {
        // Without a network, no request is sent and NoNetwork is returned, so a missing connection
        // is never reported as a bad token.
        if (!QCL_NetworkCheck.isNetworkAvailable(context)) {
            return CloudState.NoNetwork(qid)
        }
        // Private credentials are probed with supportRegion and public ones with tokenInfo; only
        // the outcome type matters and the data is discarded.
        val tokenResult = if (!credentialInto.isPublic){
            supportRegion()
        } else {
            tokenInfo()
        }
        // Any result that is neither Success nor InvalidToken, such as an exception result, maps
        // to Error.
        val state = when(tokenResult) {
            is CloudResult.Success<*> -> {
                CloudState.Valid(qid)
            }
            is CloudResult.InvalidToken -> {
                CloudState.InvalidToken(qid)
            }
            else -> {
                CloudState.Error(qid)
            }
        }
        return state
    }

    internal suspend fun refreshToken(): CloudState {
        if (!QCL_NetworkCheck.isNetworkAvailable(context)) {
            return CloudState.NoNetwork(qid)
        }
        // Private credentials are renewed with the stored refresh token; public credentials
        // request a new public token.
        val tokenResult = if (!credentialInto.isPublic){
            credential.refreshToken(credentialInto.refreshToken)
        } else {
            credential.getPublicToken()
        }
        val state = when(tokenResult) {
            is CloudResult.Success<*> -> {
                // A successful result must carry the new access token as a String; any other type
                // makes this cast throw.
                val newAccessToken = tokenResult.data as String
                // The token is persisted before the in-memory credential is replaced, public
                // tokens through setPublicAccessToken and private ones stored with the qid and the
                // unchanged refresh token.
                if (credentialInto.isPublic){
                    QCL_CloudUtil.setPublicAccessToken(context, newAccessToken)
                } else {
                    QCL_CloudUtil.updateQidInfoIntoDB(context, credentialInto.qid , newAccessToken, credentialInto.refreshToken)
                }
                // copy keeps every other field, including the refresh token, and swaps only the
                // access token that the delegate lambdas read.
                credentialInto = credentialInto.copy(accessToken = newAccessToken)
                CloudState.Valid(qid, System.currentTimeMillis())
            }
            is CloudResult.InvalidToken -> {
                CloudState.InvalidToken(qid)
            }
            is CloudResult.Exception<*> -> {
                CloudState.Error(qid)
            }
            else -> {
                CloudState.Error(qid)
            }
        }
        return state
    }

    suspend fun <T> ensureValidToken(call: suspend (QnapCloudApi.AllWithoutCredential) -> CloudResult<T>): CloudResult<T> = withContext(Dispatchers.IO){
        // The call is made first with the current token; a refresh happens only if the call itself
        // returns InvalidToken.
        var result = call(this@QnapCloudApiWrapper)
        if (result !is CloudResult.InvalidToken) {
            return@withContext result
        }

        // An active verification is awaited instead of starting a refresh, because it refreshes on
        // its own when it finds the token invalid.
        val existing =   refreshLock.read {
            tokenVerifyDeferred?.takeIf { it.isActive }
        }

        val newRefreshDeferred = if (existing != null) {
            // 已有驗證進行中
            existing
        } else {
            _state.value = CloudState.Verifying(qid)
            // started records whether this caller launched the refresh, so only the launcher
            // attaches the cleanup handler.
            var started = false
            // An active refresh is joined; otherwise a new one is started and published under the
            // same lock, so verifyToken callers can join this refresh rather than starting their
            // own.
            val d = refreshLock.write {
                tokenRefreshDeferred?.takeIf { it.isActive } ?: async {
                    refreshToken()
                }.also {
                    tokenRefreshDeferred = it
                    started = true
                }
            }

            // 確保 complete 時清除
            if (started) d.invokeOnCompletion { throwable ->
                Log.i("HKTEST", "ensureValidToken, onComplete $throwable")
                if (throwable is CancellationException) {
                    if (_state.value !is CloudState.Error) {
                        _state.value = CloudState.Error(qid)
                    }
                }
                refreshLock.write {
                    tokenRefreshDeferred = null
                }
            }
            d
        }

        val refreshResult = newRefreshDeferred.await()
        // When the refresh does not produce Valid, the first InvalidToken result is returned and
        // the call is not repeated; for example, a refresh ending in NoNetwork yields the original
        // InvalidToken.
        if (refreshResult !is CloudState.Valid) {
            return@withContext result
        }
        // The call is retried exactly once; if it returns InvalidToken again, that result is
        // passed back without another refresh.
        return@withContext call(this@QnapCloudApiWrapper)
    }

    /**
     * Each override from here to the end forwards its arguments unchanged to one delegate and
     * returns the delegate's result as is.
     */
    override suspend fun abortUpload(objectId: String): CloudResult<Boolean> {
        return storageDelegate.abortUpload(objectId)
    }

    override suspend fun clearRecycleBin(spaceId: String): CloudResult<Boolean> {
        return storageDelegate.clearRecycleBin(spaceId)
    }

    override suspend fun completeUpload(objectId: String, uploadId: String, etagList: List<String>): CloudResult<CloudObject> {
        return storageDelegate.completeUpload(objectId, uploadId, etagList)
    }

    override suspend fun copyObject(objectId: String, newName: String, toParentId: String, toSpaceId: String): CloudResult<CloudObject> {
        return storageDelegate.copyObject(objectId, newName, toParentId, toSpaceId)
    }

    override suspend fun copyObjects(objectIdList: List<String>, fromSpaceId: String, toParentId: String, toSpaceId: String): CloudResult<Boolean> {
        return storageDelegate.copyObjects(objectIdList, fromSpaceId, toParentId, toSpaceId)
    }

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
    ): CloudResult<CloudObject> {
        // The multipart flag and part size pass straight through; splitting the upload into parts
        // is handled by the storage delegate.
        return storageDelegate.createObject(spaceId, parentId, name, kind, size, mime, modifiedDate, isMultiPart, multiPartSize)
    }

    override suspend fun deleteObject(objectId: String, verId: String): CloudResult<Boolean> {
        return storageDelegate.deleteObject(objectId, verId)
    }

    override suspend fun deleteObjects(spaceId: String, objectIdList: List<String>): CloudResult<Boolean> {
        return storageDelegate.deleteObjects(spaceId, objectIdList)
    }

    override suspend fun getObject(objectId: String, spaceId: String, verId: String, isShowVer: Boolean): CloudResult<CloudObject> {
        return storageDelegate.getObject(objectId, spaceId, verId, isShowVer)
    }

    override suspend fun getObjectLayer(spaceId: String, parentId: String, cursor: String, offset: Int, sortList: List<CloudSort>, kindList: List<CloudObject.Kind>
    ): CloudResult<CloudLayer<CloudObject>> {
        return storageDelegate.getObjectLayer(spaceId, parentId, cursor, offset, sortList, kindList)
    }

    override suspend fun getPath(objectId: String): CloudResult<CloudObjectPath> {
        return storageDelegate.getPath(objectId)
    }

    /**
     * refreshToken() calls this through credential when the credential is public.
     */
    override suspend fun getPublicToken(): CloudResult<String> {
        return credentialDelegate.getPublicToken()
    }

    override suspend fun getRecycleBin(spaceId: String, cursor: String, offset: Int, sortList: List<CloudSort>, kindList: List<CloudObject.Kind>
    ): CloudResult<CloudLayer<CloudObject>> {
        return storageDelegate.getRecycleBin(spaceId, cursor, offset, sortList, kindList)
    }

    override suspend fun getSpace(spaceId: String): CloudResult<CloudSpace> {
        return storageDelegate.getSpace(spaceId)
    }

    override suspend fun getSpaceLayer(cursor: String, offset: Int, limit: Int, sortList: List<CloudSort>
    ): CloudResult<CloudLayer<CloudSpace>> {
        return storageDelegate.getSpaceLayer(cursor, offset, limit, sortList)
    }

    override suspend fun moveObjects(objectIdList: List<String>, toParentId: String, toSpaceId: String
    ): CloudResult<Boolean> {
        return storageDelegate.moveObjects(objectIdList, toParentId, toSpaceId)
    }

    /**
     * The device list queries go to the common delegate, not the storage delegate.
     */
    override suspend fun myDevices(): CloudResult<List<CloudDeviceInfo>>  {
        return commonDelegate.myDevices()
    }

    override suspend fun organizationDevices(): CloudResult<List<CloudDeviceInfo>>  {
        return commonDelegate.organizationDevices()
    }

    override suspend fun recoverObject(objectId: String): CloudResult<Boolean>  {
        return storageDelegate.recoverObject(objectId)
    }

    override suspend fun recoverObjects(objectIdList: List<String>, spaceId: String): CloudResult<Boolean>  {
        return storageDelegate.recoverObjects(objectIdList, spaceId)
    }

    override suspend fun recycleObject(objectId: String): CloudResult<Boolean>  {
        return storageDelegate.recycleObject(objectId)
    }

    override suspend fun recycleObjects(objectIdList: List<String>, spaceId: String): CloudResult<Boolean>  {
        return storageDelegate.recycleObjects(objectIdList, spaceId)
    }

    /**
     * refreshToken() calls this for private credentials and casts the success data to String as
     * the new access token.
     */
    override suspend fun refreshToken(refreshToken: String): CloudResult<String>  {
        return credentialDelegate.refreshToken(refreshToken)
    }

    override suspend fun searchObjects(spaceId: String, keywords: List<String>, parentId: String, cursor: String, offset: Int, isRecycled: Boolean,
                                                sortList: List<CloudSort>, kindList: List<CloudObject.Kind>
    ): CloudResult<CloudLayer<CloudObject>> {
        return storageDelegate.searchObjects(spaceId, keywords, parentId, cursor, offset, isRecycled, sortList, kindList)
    }

    override suspend fun sharedDevices(): CloudResult<List<CloudDeviceInfo>> {
        return commonDelegate.sharedDevices()
    }

    /**
     * verifyTokenInternal uses this as the validity probe for private credentials.
     */
    override suspend fun supportRegion(): CloudResult<CloudSupportRegion> {
        return storageDelegate.supportRegion()
    }

    /**
     * verifyTokenInternal uses this as the validity probe for public credentials.
     */
    override suspend fun tokenInfo(): CloudResult<TokenInfo> {
        return commonDelegate.tokenInfo()
    }

    override suspend fun updateObject(objectId: String, spaceId: String, newName: String, toParentId: String, mimeType: String, metaData: Map<String, String>
    ): CloudResult<CloudObject> {
        return storageDelegate.updateObject(objectId, spaceId, newName, toParentId, mimeType, metaData)
    }

    override suspend fun updateSpace(spaceId: String, newName: String): CloudResult<CloudSpace> {
        return storageDelegate.updateSpace(spaceId, newName)
    }
}
