/*
 * Obtains OAuth access tokens from the cloud's /oauth/token endpoint, either with the
 * client-credentials grant or by exchanging a refresh token, using the app id and key held in
 * deviceInfo. Both methods build a URL-encoded form body, POST it through ConnectUtil on
 * Dispatchers.IO with the common headers, and read only access_token from a successful reply.
 * Failures map from RequestResult to CloudResult one for one. The one exception is that
 * refreshToken turns a 400 reply whose error is invalid_grant into InvalidToken for the qid from
 * credentialCb, which is the only use of that callback.
 */
package com.zendavel.cloud.impl

import android.content.Context
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.QnapCloudApi
import com.zendavel.cloud.util.ConnectUtil
import com.zendavel.cloud.util.RequestResult
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

internal class QnapCloudCredentialImpl(
    private val context: Context,
    private val deviceInfo: QCL_VlinkInfo,
    private val cloudCommonHeaderProperties: Map<String, String>,
    private val credentialCb: () -> QnapCloud.CredentialInfo,
) : QnapCloudApi.Credential {

    override suspend fun getPublicToken(): CloudResult<String> {
        return withContext(Dispatchers.IO) {
            val url = "https://"+ QnapCloud.getCloudDomain(context)+":443/oauth/token"
            // The form body is key=value pairs joined by "&", in map insertion order; values are URL-encoded.
            val parameter = mapOf(
                "client_id" to deviceInfo.mAppId,
                "client_secret" to deviceInfo.mAppKey,
                "grant_type" to "client_credentials"
            ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

            // No Authorization header is added; the client id and secret travel in the form body.
            val result = ConnectUtil.request(
                url,
                cloudCommonHeaderProperties,
                parameter,
                "POST"
            )

            return@withContext when (result) {
                is RequestResult.Success -> try {
                    val jsonObject = JSONObject(result.data)
                    // A reply without access_token throws and is returned as
                    // CloudResult.Exception; other fields in the reply are ignored.
                    CloudResult.Success(jsonObject.getString("access_token"))
                } catch (e: Exception) {
                    CloudResult.Exception(e)
                }
                is RequestResult.Error -> {
                    // The HTTP code and body text are passed through unchanged.
                    CloudResult.Error(result.httpCode, result.errorMsg)
                }
                is RequestResult.Exception -> {
                    CloudResult.Exception(result.exception)
                }
            }
        }
    }

    override suspend fun refreshToken(refreshToken: String): CloudResult<String> {
        return withContext(Dispatchers.IO) {
            val url = "https://"+ QnapCloud.getCloudDomain(context)+":443/oauth/token"
            // Same pairs as getPublicToken, with the refresh token added as a fourth pair; values are URL-encoded.
            val parameter = mapOf(
                "client_id" to deviceInfo.mAppId,
                "client_secret" to deviceInfo.mAppKey,
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken
            ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

            val result = ConnectUtil.request(
                url,
                cloudCommonHeaderProperties,
                parameter,
                "POST"
            )

            return@withContext when (result) {
                is RequestResult.Success -> try {
                    val jsonObject = JSONObject(result.data)
                    // The labelled return yields the same value the try expression would.
                    return@withContext CloudResult.Success(jsonObject.getString("access_token"))
                } catch (e: Exception) {
                    CloudResult.Exception(e)
                }
                is RequestResult.Error -> {
                    // Only a 400 response is read as an OAuth error body. A non-JSON body or a
                    // missing "error" keeps the raw HTTP error.
                    if(result.httpCode == 400){
                        try {
                            // Expects errorMsg to carry the response body, for example
                            // {"error":"invalid_grant"}.
                            val jsonObject = JSONObject(result.errorMsg)
                            val errorString = jsonObject.getString("error")
                            // The description is optional in the error body and is not used
                            jsonObject.optString("error_description")
                            // Only invalid_grant marks the refresh token as unusable; other OAuth
                            // errors such as invalid_client stay plain errors.
                            if(errorString =="invalid_grant"){
                                CloudResult.InvalidToken(credentialCb().qid)
                            }else{
                                CloudResult.Error(result.httpCode, result.errorMsg)
                            }
                        } catch (e: Exception) {
                            CloudResult.Error(result.httpCode, result.errorMsg)
                        }
                    }else{
                        // Any status other than 400, such as 401 or 500, is returned as is without
                        // reading the body.
                        CloudResult.Error(result.httpCode, result.errorMsg)
                    }
                }
                is RequestResult.Exception -> {
                    CloudResult.Exception(result.exception)
                }
            }
        }
    }
}
