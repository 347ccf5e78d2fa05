/*
 * Fetches server info with one blocking call through CloudService. The request sends the OTA
 * version header and a body with the encoded package name and a fixed SDK version. A body code of
 * 200 returns the payload. Any other body code, or an empty body, raises AccessTokenException. A
 * failed HTTP response raises ServerException with the HTTP status and message.
 */
package com.cloud.logservice.api

import com.cloud.sync.sdk.util.AppInfo
import com.cloud.sync.sdk.util.DeviceInfo
import com.cloud.sync.sdk.util.Logger

internal class ServerInfoService(
    private val cloudService: CloudService
) {

    companion object {
        private val endpoint = ApiType.ServerInfoApi
    }

    fun fetchServerInfo(): ServerInfo {
        Logger.info("ServerInfoService") { "request server info" }

        // execute() blocks the calling thread until the reply arrives.
        val response = cloudService.getCommonConfig(
            headers = buildHeaders(),
            body = buildRequest()
        ).execute()

        if (response.isSuccessful) {
            val body = response.body()
            if (null != body) {
                if (body.code != 200) {
                    // If errmsg is missing, toString() turns it into the text "null".
                    throw AccessTokenException(endpoint, body.code, body.msg.toString())
                }
                return body.data!!
            }
            throw AccessTokenException(
                endpoint, 0,
                "unknown exception: body is empty"
            )
        } else {
            throw ServerException(
                endpoint,
                response.code(),
                response.message()
            )
        }
    }

    private fun buildHeaders(): Map<String, String> {
        return mapOf(
            "OCLOUD-OTA-VERSION" to DeviceInfo.getOtaVersion()
        )
    }

    private fun buildRequest() = ServerInfoRequest(
        appId = AppInfo.encodedPackageName,
        sdkVersion = "3.0.0"
    )
}
