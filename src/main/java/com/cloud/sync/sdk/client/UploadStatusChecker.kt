package com.cloud.sync.sdk.client

/**
 * FileRequest.isValid rejects a request that has no checker.
 */
interface UploadStatusChecker {
    fun isCancelled(): Boolean
}
