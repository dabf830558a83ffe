/*
 * Builds configured cloud API clients for the app. The companion picks API, account and storage
 * hosts from a numeric site and the device region, and it formats the device model name. Each
 * instance loads link info from app assets once and builds a fixed header map once. getApi then
 * reads the stored tokens for a user id on the IO dispatcher, or falls back to a public access
 * token. It passes the context, headers, link info and credentials to QnapCloudApiWrapper. Tokens
 * are read again on every getApi call.
 */
package com.zendavel.cloud

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo
import com.lanmetro.common.library.login.QCL_CloudUtil
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil
import com.lanmetro.common.library.util.QCL_VlinkInfoHelper
import com.lanmetro.debugtools.DebugLog
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_AnalyticsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.IntRange

class QnapCloud(context: Context) {
    companion object {
        private const val VLINK_HOST_PRODUCTION_SITE = "core2.api.myqnapcloud.com"
        private const val VLINK_HOST_PRODUCTION_SITE_CHINA = "core2.api.myqnapcloud.cn"
        private const val VLINK_HOST_QA_SITE = "qa-api-nr.api.dev-myqnapcloud.com"
        private const val VLINK_HOST_QA_SITE_CHINA = "core2.api.qa-nr.myqnapcloud.cn"
        private const val VLINK_HOST_DEV_SITE = "dev-api.dev-myqnapcloud.com"
        private const val VLINK_HOST_DEV_SITE_CHINA = "core2.api.dev.myqnapcloud.cn"
        private const val VLINK_HOST_ALPHA_SITE = "core2.api.alpha-myqnapcloud.com"
        private const val VLINK_HOST_ALPHA_SITE_CHINA = "core2.api.alpha.myqnapcloud.cn"

        private const val ACCOUNT_HOST_PRODUCTION_SITE = "auth.api.myqnapcloud.com"
        private const val ACCOUNT_HOST_PRODUCTION_SITE_CHINA = "auth.api.myqnapcloud.cn"
        private const val ACCOUNT_HOST_QA_SITE = "qa-auth-nr.api.dev-myqnapcloud.com"
        private const val ACCOUNT_HOST_QA_SITE_CHINA = "auth.api.qa-nr.myqnapcloud.cn"
        private const val ACCOUNT_HOST_ALPHA_SITE = "auth.api.alpha-myqnapcloud.com"
        private const val ACCOUNT_HOST_ALPHA_SITE_CHINA = "auth.api.alpha.myqnapcloud.cn"

        private const val VLINK_MY_DEVICE_LIST = "/v1.1/device?"
        private const val STORAGE_HOST_PRODUCTION_SITE = "q2.myqnapcloud.io"
        private const val STORAGE_HOST_ALPHA_SITE = "q2.alpha.myqnapcloud.io"

        const val VLINK_PORT = "443"

        const val STORAGE_ERROR_QUOTA_NOT_ENOUGH = "space_quota_not_enough"
        const val STORAGE_400_CLIENT_ERROR = 400
        const val STORAGE_404_RESOURCE_NOT_FOUND = 404

        private const val REQUEST_PROPERTY_APP_VER = "X-QNAP-APP-VER"
        private const val REQUEST_PROPERTY_APP_ID = "X-QNAP-APP-ID"
        private const val REQUEST_PROPERTY_FIRMWARE_VERSION = "X-QNAP-FIRMWARE"
        private const val REQUEST_PROPERTY_DEVICE_NAME = "X-QNAP-DEVICE-HOSTNAME"
        private const val REQUEST_PROPERTY_DEVICE_MODEL = "X-QNAP-MODEL"
        private const val REQUEST_PROPERTY_DEVICE_HARDWARE_ID = "X-QNAP-DIGEST"
        private const val REQUEST_PROPERTY_CHECKSUM = "X-QNAP-CHECK"
        private const val REQUEST_PROPERTY_TIMESTAMP = "X-QNAP-TIME"

        const val REQUEST_PROPERTY_BEARER = "Bearer "
        const val REQUEST_PROPERTY_AUTHORIZATIOIN = "Authorization"

        /**
         * Both ranges are inclusive, so 400..417 covers 18 status codes and 500..510 covers 11.
         */
        val CLOUD_4XX_ERROR_RANGE: IntRange = 400..417
        val CLOUD_5XX_ERROR_RANGE: IntRange = 500..510

        // Site 0 is the dev API host; the other sites resolve to the account (auth) hosts.
        fun getCloudDomain(context: Context, site: Int = 3): String {
            // The region check runs on every call, so the same site can give different hosts on
            // different devices. For example, site 3 outside China gives the production account
            // host. Any site outside 0..3, such as 4, throws instead of falling back.
            return when (site) {
                0 -> if (QCL_RegionUtil.isInChina(context)) VLINK_HOST_DEV_SITE_CHINA else VLINK_HOST_DEV_SITE
                1 -> if (QCL_RegionUtil.isInChina(context)) ACCOUNT_HOST_QA_SITE_CHINA else ACCOUNT_HOST_QA_SITE
                2 -> if (QCL_RegionUtil.isInChina(context)) ACCOUNT_HOST_ALPHA_SITE_CHINA else ACCOUNT_HOST_ALPHA_SITE
                3 -> if (QCL_RegionUtil.isInChina(context)) ACCOUNT_HOST_PRODUCTION_SITE_CHINA else ACCOUNT_HOST_PRODUCTION_SITE
                else -> throw IllegalArgumentException("You should create buildConfigField 'CLOUD_SERVER_SITE' in your gradle file.")
            }
        }

        /**
         * Only sites 2 and 3 resolve here, so sites 0 and 1, valid for getCloudDomain, throw. A
         * China region only logs an error, and the same host is still returned.
         */
        fun getStorageDomain(context: Context, site: Int = 3): String {
            if (QCL_RegionUtil.isInChina(context)) {
                DebugLog.logE("ChinaSite detected, Currently myQnapCloud doesn't support China site!")
            }
            return when (site) {
                2 -> STORAGE_HOST_ALPHA_SITE
                3 -> STORAGE_HOST_PRODUCTION_SITE
                else -> throw IllegalArgumentException("You should create buildConfigField 'CLOUD_SERVER_SITE' in your gradle file.")
            }
        }

        fun getDeviceModelName(): String {
            val manufacturer = Build.MANUFACTURER
            var model = Build.MODEL
            // The startsWith check is case-sensitive. Manufacturer "Google" with model "Pixel 7"
            // gives "Google Pixel 7". Manufacturer "samsung" with model "samsung X1" only
            // capitalises, giving "Samsung X1".
            if (model.startsWith(manufacturer)) {
                model = model.replaceFirstChar { it.titlecase() }
            } else {
                model = "${manufacturer.replaceFirstChar { it.titlecase() }} $model"
            }
            return model
        }
    }

    /**
     * An empty qid marks credentials from the public token path. Only accessToken is required, and
     * refreshToken stays empty in that case.
     */
    data class CredentialInfo(val qid: String = "", val accessToken: String, val refreshToken: String = "") {
        val isPublic: Boolean
            get() = qid.isEmpty()
    }

    private val context = context

    /**
     * The asset is loaded on first access, either from the header map or from getApi. Later
     * accesses reuse the same object.
     */
    private val deviceInfo: QCL_VlinkInfo by lazy {
        QCL_VlinkInfoHelper.loadDataFromAsset(context)
    }

    /**
     * Built on first getApi call and then fixed for the life of this instance. A changed app
     * version or device id is only picked up by a new QnapCloud.
     */
    private val cloudCommonHeaderProperties: Map<String, String> by lazy {
        buildMap {
            put(
                REQUEST_PROPERTY_APP_VER,
                if (Build.VERSION.SDK_INT >= 33) context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName
                else context.packageManager.getPackageInfo(context.packageName, 0).versionName
            )
            put(REQUEST_PROPERTY_APP_ID, deviceInfo.mAppId)
            put(REQUEST_PROPERTY_FIRMWARE_VERSION, Build.VERSION.RELEASE)
            put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCA_AnalyticsHelper.getEncodeAndroidId(context))
            put(REQUEST_PROPERTY_DEVICE_MODEL, getDeviceModelName())
        }
    }

    /**
     * Each call builds a new wrapper with freshly read credentials. Callers should call this again
     * after tokens change in the database, rather than keep an old wrapper.
     */
    suspend fun getApi(qid: String = ""): QnapCloudApiWrapper {
        val credentialInfo = getCredentialInfo(qid)
        return QnapCloudApiWrapper(context, cloudCommonHeaderProperties, deviceInfo, credentialInfo)
    }

    private suspend fun getCredentialInfo(qid: String): CredentialInfo {
        // Runs the database lookup and the public-token call on the IO dispatcher, off the
        // caller's thread.
        return withContext(Dispatchers.IO) {
            val cloudInfo = QCL_CloudUtil.getQidInfoByUserIDFromDB(context, qid)
            // When the lookup returns null, the credentials fall back to a public token with an
            // empty qid. isPublic is then true even if a non-empty qid was requested.
            if (cloudInfo != null) {
                // Tokens are read from the "access_token" and "refresh_token" values of the stored
                // record.
                val accessToken = cloudInfo.getAsString("access_token")
                val refreshToken = cloudInfo.getAsString("refresh_token")
                CredentialInfo(qid, accessToken, refreshToken)
            } else {
                CredentialInfo(accessToken = QCL_CloudUtil.getPublicAccessToken(context))
            }
        }
    }
}
