package com.cloud.logservice.sdk.http

import com.cloud.logservice.config.ServerConfig
import com.cloud.sync.sdk.util.AppInfo

internal object RequestHeaders {
    private const val ACCESS_TOKEN = "OCLOUD-ACCESS-TOKEN"

    /**
     * Adds the access token and the app id to the given map and returns that same map, so headers
     * put into it later are sent too.
     */
    fun buildHeaders(
        headers: MutableMap<String, String>,
        filePath: String,
        serverConfig: ServerConfig
    ): MutableMap<String, String> {
        // Replaces any value already under this name in the map.
        headers[ACCESS_TOKEN] = serverConfig.accessToken.accessToken
        headers["OCLOUD-APPID"] = AppInfo.encodedPackageName
        return headers
    }
}
