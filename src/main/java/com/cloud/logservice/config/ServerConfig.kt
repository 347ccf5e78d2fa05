/*
 * Holds an access token together with server info as one value.
 */
package com.cloud.logservice.config

import com.cloud.logservice.api.AccessToken
import com.cloud.logservice.api.ServerInfo

internal data class ServerConfig(
    val accessToken: AccessToken,
    val serverInfo: ServerInfo
)
