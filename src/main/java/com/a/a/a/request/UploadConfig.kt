package com.a.a.a.request

import com.cloud.sync.sdk.client.CloudStorageManager
import com.cloud.sync.sdk.client.SdkOptions

/**
 * The request settings, read from the options the SDK was initialized with.
 */
internal class UploadConfig private constructor(options: SdkOptions) {

    /**
     * `secure` picks https or http, followed by host and base path.
     */
    val baseUrl: String = (if (options.secure) "https://" else "http://") + options.host + options.basePath

    /**
     * Follows logEnabled, so debug output and SDK logging are switched together.
     */
    val isDebug: Boolean = options.logEnabled

    /**
     * Part size in units of 512 KiB.
     */
    val chunkSizeIn512KiB: Int = 2

    companion object {
        /**
         * Built anew on each read, so it always reflects the options of the latest initialize and
         * throws if initialize never ran.
         */
        val instance: UploadConfig
            get() = UploadConfig(CloudStorageManager.sdkOptions)
    }
}
