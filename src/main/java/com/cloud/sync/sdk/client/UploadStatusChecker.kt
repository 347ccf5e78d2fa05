package com.cloud.sync.sdk.client

/**
 * FileRequest.isValid rejects a request that has no checker. True lets the upload go on.
 */
interface UploadStatusChecker {
    fun canContinue(): Boolean
}
