/*
 * Fetches the signed-in user's account details from the cloud with the current access token and
 * turns the reply into a CloudResult<TokenInfo>. tokenInfo picks both the endpoint and the
 * matching parser from deviceInfo.mFetchQidInfoVerion, sends the request on Dispatchers.IO through
 * ConnectUtil, then hands the body to parseTokenInfoJson or parseV1_2MeInfoJson. credentialCb is
 * read at call time, so each request carries whatever token and qid it supplies then. Transport
 * errors pass through as their CloudResult counterparts, and parse failures inside the success
 * branch become CloudResult.Exception.
 */
package com.zendavel.cloud.impl

import android.content.Context
import com.zendavel.cloud.CloudResult
import com.zendavel.cloud.QnapCloud
import com.zendavel.cloud.QnapCloudApi
import com.zendavel.cloud.data.TokenInfo
import com.zendavel.cloud.toCloudResult
import com.zendavel.cloud.util.ConnectUtil
import com.zendavel.cloud.util.RequestResult
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo
import com.lanmetro.debugtools.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class QnapCloudCommonApiImpl internal constructor(
    private val context: Context,
    private val cloudCommonHeaderProperties: Map<String, String>,
    private val deviceInfo: QCL_VlinkInfo,
    private val credentialCb: () -> QnapCloud.CredentialInfo,
) : QnapCloudApi.Common {
    override suspend fun tokenInfo(): CloudResult<TokenInfo> {
        return withContext(Dispatchers.IO) {
            val cloudEndPoint = if (deviceInfo.mFetchQidInfoVerion >= 2) "/v1.2/me" else "/oauth/tokeninfo"
            val url = "https://"+ QnapCloud.getCloudDomain(context)+":443$cloudEndPoint"
            val headers = mutableMapOf<String, String>().apply {
                putAll(cloudCommonHeaderProperties)
                // Added after the common headers, so it replaces any Authorization entry they
                // hold.
                put("Authorization", "Bearer ${credentialCb().accessToken}")
            }
            when(val result = ConnectUtil.request(
                url,
                headers)
            ){
                is RequestResult.Success ->{
                    try {
                        DebugLog.log(result.data)
                        // This is the same version test as the endpoint choice, so each reply goes
                        // to the parser for its own format.
                        if(deviceInfo.mFetchQidInfoVerion<2){
                            val tokenInfo = parseTokenInfoJson(result.data)
                            // A reply without user_id parses to an empty qid, which is reported as
                            // an error with code 200 even though the HTTP call succeeded.
                            if (tokenInfo.qid.isNotEmpty()) {
                                CloudResult.Success(tokenInfo)
                            } else {
                                CloudResult.Error(200,"Error unhandled")
                            }
                        }else{
                            val (errorCode, tokenInfo) = parseV1_2MeInfoJson(result.data)
                            if(errorCode==0) {
                                CloudResult.Success(tokenInfo!!)
                            }else {
                                // The reply code 1013_001 is mapped to InvalidToken for the qid
                                // the callback returns now; any other nonzero code becomes a
                                // generic error.
                                if (errorCode == 1013_001) {
                                    //invalid credential
                                    CloudResult.InvalidToken(credentialCb().qid)
                                } else {
                                    CloudResult.Error(200,"Error unhandled")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Catches JSONException from missing required keys such as user,
                        // display_name or code.
                        CloudResult.Exception(e)
                    }
                }
                is RequestResult.Error -> {
                    result.toCloudResult()
                }
                is RequestResult.Exception -> {
                    CloudResult.Exception(result.exception)
                }
            }
        }
    }

    override suspend fun myDevices(): CloudResult<out List<CloudDeviceInfo>> {
        TODO("Not yet implemented")
    }

    override suspend fun sharedDevices(): CloudResult<out List<CloudDeviceInfo>> {
        TODO("Not yet implemented")
    }

    override suspend fun organizationDevices(): CloudResult<out List<CloudDeviceInfo>> {
        TODO("Not yet implemented")
    }

    /**
     * Parses the older reply shape, where user details sit in a "user" object and user_id sits at
     * the top level. user and display_name are required and throw if absent; email, phone and
     * user_id fall back to empty.
     */
    private fun parseTokenInfoJson(jsonString: String): TokenInfo {
        val jsonObject = JSONObject(jsonString)
        val userObject = jsonObject.getJSONObject("user")

        val emailList = if (userObject.has("email")) listOf(userObject.getString("email")) else listOf()
        val phoneList = if (userObject.has("phone")) listOf(userObject.getString("phone")) else listOf()
        val displayName = userObject.getString("display_name")
        val userId = if (jsonObject.has("user_id")) jsonObject.getString("user_id") else ""

        // Account name prefers the email, then user_id. For example,
        // {"user":{"email":"a@b","display_name":"A"},"user_id":"u1"} gives "a@b", and the same
        // reply without email gives "u1".
        val accountName = when {
            emailList.isNotEmpty() -> emailList.first()
            userId.isNotEmpty() -> userId
            else -> ""
        }

        return TokenInfo(
            accountName = accountName,
            displayName = displayName,
            emails = emailList,
            phones = phoneList,
            qid = userId
        )
    }

    /**
     * Returns the reply code with a TokenInfo only when the code is 0 and result.user_id is
     * non-empty. Every other case pairs the code with null, so callers must check the code before
     * using the info.
     */
    private fun parseV1_2MeInfoJson(jsonString: String): Pair<Int, TokenInfo?> {
        val jsonObject = JSONObject(jsonString)
        val errorCode=jsonObject.getInt("code")
        val emailList = ArrayList<String>()
        val phoneList = ArrayList<String>()
        var displayName=""
        var userId=""
        var site=""

        if(errorCode==0) {
            val resultObject = jsonObject.getJSONObject("result")
            // Parse emails
            if (resultObject.has("emails")) {
                // The value is read with getString and parsed again, which accepts either a JSON
                // array or a string holding array text.
                val emailsArray = JSONArray(resultObject.getString("emails"))
                for (i in 0 until emailsArray.length()) {
                    val emailObject = emailsArray.getJSONObject(i)
                    val email =
                        if (emailObject.has("email")) emailObject.getString("email") else ""
                    // Entries lacking the key still add an empty string, keeping list positions in
                    // step with the reply array.
                    emailList.add(email)
                }
            }

            // Parse phones
            if (resultObject.has("phones")) {
                val phonesArray = JSONArray(resultObject.getString("phones"))
                for (i in 0 until phonesArray.length()) {
                    val phoneObject = phonesArray.getJSONObject(i)
                    val phone =
                        if (phoneObject.has("number")) phoneObject.getString("number") else ""
                    phoneList.add(phone)
                }
            }
            displayName = if (resultObject.has("display_name")) resultObject.getString("display_name") else ""
            userId = if (resultObject.has("user_id")) resultObject.getString("user_id") else ""
            site = if (resultObject.has("site")) resultObject.getString("site") else ""
            if(userId.isEmpty()){
                return Pair(errorCode, null)
            }
        }else{
            return Pair(errorCode, null)
        }

        // Unlike the older parser, account name is always user_id here, and site is filled in.
        return Pair(errorCode, TokenInfo(
            accountName = userId,
            displayName = displayName,
            emails = emailList,
            phones = phoneList,
            qid = userId,
            site = site
        ))
    }
}
