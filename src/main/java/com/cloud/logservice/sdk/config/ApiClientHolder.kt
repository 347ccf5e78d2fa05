package com.cloud.logservice.sdk.config

import com.cloud.logservice.api.DeleteCacheFileService

/**
 * The API client that the running upload worker uses.
 */
internal object ApiClientHolder {
    /**
     * Volatile so a client set on one thread is seen by the upload worker thread without locking.
     */
    @Volatile
    var cloudApi: DeleteCacheFileService? = null
}
