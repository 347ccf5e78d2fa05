/*
 * Receives progress for one transfer, identified by its transfer ID.
 */
package com.cloud.sync.sdk.client

interface ProgressListener {
    fun onProgress(transferId: String, percent: Double)
}
