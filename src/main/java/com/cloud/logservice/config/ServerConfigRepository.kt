package com.cloud.logservice.config

import com.cloud.logservice.api.AccessTokenException
import com.cloud.logservice.api.AccessTokenService
import com.cloud.logservice.api.ApiType
import com.cloud.logservice.api.CloudService
import com.cloud.logservice.api.DeleteCacheFileService
import com.cloud.logservice.api.ServerInfo
import com.cloud.logservice.api.ServerInfoService
import com.cloud.sync.sdk.util.Logger
import java.util.concurrent.atomic.AtomicReference

internal class ServerConfigRepository(private val cloudService: CloudService) {
    /**
     * Holds the config from storage at start, or null, until saveConfig keeps a fetched one.
     */
    private val currentConfig: AtomicReference<ServerConfig?> = createConfigRef()

    val cloudApi by lazy { DeleteCacheFileService(cloudService) }

    private val configApi by lazy { AccessTokenService(cloudService) }

    private val serverInfoApi by lazy { ServerInfoService(cloudService) }

    fun getCurrentConfig(): ServerConfig? = currentConfig.get()

    /**
     * @param serverInfo get from outside; fetched from the server info api when null
     * @param retryOnConfigDisabled whether code 222 may drop the server info and try once more
     */
    fun fetchConfig(serverInfo: ServerInfo?, retryOnConfigDisabled: Boolean = true): ServerConfig {
        val newServerInfo = serverInfo ?: serverInfoApi.fetchServerInfo()

        if (!newServerInfo.isValid()) {
            // Code 0 marks the failure as local: the server info was invalid before any token
            // request.
            throw AccessTokenException(ApiType.ServerInfoApi, 0, "server info is unavailable")
        }

        val token = try {
            configApi.requestAccessToken(newServerInfo.appPk)
        } catch (e: AccessTokenException) {
            // Code 222 makes it drop the given server info and retry once with info fetched from
            // the server info api; a second 222 is thrown.
            if (e.errorCode == CODE_CONFIG_DISABLED && retryOnConfigDisabled) {
                return fetchConfig(null, false)
            } else {
                throw e
            }
        }
        val config = ServerConfig(token, newServerInfo)
        // Saves before logging and returning, so the held reference and storage both have the
        // config the caller gets.
        saveConfig(config)
        Logger.verbose(TAG) { "new $config" }
        return config
    }

    private fun saveConfig(config: ServerConfig) {
        currentConfig.getAndSet(config)
        BreakPointCache.saveServerConfig(config)
    }

    private fun createConfigRef(): AtomicReference<ServerConfig?> {
        return AtomicReference(BreakPointCache.loadServerConfig())
    }

    companion object {
        const val CODE_CONFIG_DISABLED = 222
        private const val TAG = "ServerConfigRepository"
    }
}
