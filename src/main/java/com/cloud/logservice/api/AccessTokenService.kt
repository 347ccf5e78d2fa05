/*
 * Gets an access token by generating a fresh AES key on the device, encrypting it with the
 * server's RSA public key, and posting it with device and app headers through CloudService. The
 * HTTP call is made with execute(), so it blocks the calling thread until the server answers or a
 * timeout fires. On success, the returned AccessToken pairs the server's token with the locally
 * generated key.
 */
package com.cloud.logservice.api

import android.os.Build
import com.cloud.logservice.util.AesKeyGenerator
import com.cloud.sync.sdk.util.AppInfo
import com.cloud.sync.sdk.util.DeviceInfo
import com.cloud.sync.sdk.util.Logger
import com.cloud.sync.sdk.util.RsaUtil

internal class AccessTokenService(
    private val cloudService: CloudService
) {
    companion object {
        private val apiType = ApiType.AccessTokenApi
    }

    fun requestAccessToken(serverPublicKey: String): AccessToken {
        Logger.info("AccessTokenService") { "request token: $serverPublicKey" }
        val localSecretKey = generateAesSecretKey()
        val headers = buildHeaders()
        val request = createTokenRequest(localSecretKey, serverPublicKey)
        // execute() is synchronous, and transport errors such as IOException propagate to the
        // caller uncaught.
        val retrofitResponse = cloudService.requestAccessToken(headers, request).execute()
        // A non-2xx HTTP status becomes ServerException, while a 2xx reply whose body code is not
        // 200 becomes AccessTokenException.
        if (!retrofitResponse.isSuccessful) {
            throw ServerException(apiType, retrofitResponse.code(), retrofitResponse.message())
        }
        retrofitResponse.body()?.apply {
            if (code != 200) {
                throw AccessTokenException(apiType, code, msg)
            }
            // The token uses localSecretKey, not the reply's aesSecretKey; data!! throws
            // NullPointerException if code is 200 but data is absent.
            val token = AccessToken(
                data!!.accessToken,
                localSecretKey
            )
            Logger.info("AccessTokenService") { "request token time: ${data!!.timestamp}" }
            return token
        }
        throw AccessTokenException(apiType, 0, "unknown exception: body is empty")
    }

    private fun generateAesSecretKey(): String {
        // aesKey 由 sdk 本地生成
        return AesKeyGenerator.generateKey()
    }

    private fun buildHeaders(): Map<String, String> {
        val imei = DeviceInfo.imei()
        return mapOf(
            "OCLOUD-IMEI" to if (imei.isNullOrEmpty()) "" else imei,
            "OCLOUD-MODEL" to Build.MODEL,
            "OCLOUD-VERSION" to AppInfo.versionCode.toString(),
            "OCLOUD-SDK-VERSION" to "3.0.0",
            "OCLOUD-APPID" to AppInfo.encodedPackageName
        )
    }

    private fun createTokenRequest(aesKey: String, pubKey: String): AccessTokenRequest {
        return AccessTokenRequest(
            AppInfo.encodedPackageName,
            "3.0.0",
            RsaUtil.encryptString(aesKey, pubKey)
        )
    }
}
