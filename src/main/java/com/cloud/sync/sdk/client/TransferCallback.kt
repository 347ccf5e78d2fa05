package com.cloud.sync.sdk.client

import com.cloud.logservice.body.UploadInfo

/**
 * Receives the failed request together with the upload state at failure.
 */
interface TransferCallback {
    fun onError(fileRequest: FileRequest, errorCode: Int, errorMsg: String, uploadInfo: UploadInfo)
}
