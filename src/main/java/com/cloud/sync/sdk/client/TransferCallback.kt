package com.cloud.sync.sdk.client

import com.cloud.logservice.body.UploadInfo

/**
 * Receives the finished request together with the upload state: result 1 is success, 2 failure.
 */
interface TransferCallback {
    fun onComplete(fileRequest: FileRequest, result: Int, msg: String, uploadInfo: UploadInfo)
}
