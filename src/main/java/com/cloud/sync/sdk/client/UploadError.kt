/*
 * Represents a failed upload as an UploadInfo. It is built either from a code and message alone or
 * by wrapping an earlier result.
 */
package com.cloud.sync.sdk.client

import com.cloud.logservice.body.UploadInfo

class UploadError : UploadInfo {

    /**
     * No transfer took place, so every transfer field is empty or zero and rapidUpload is -1.
     */
    constructor(errorCode: Int, message: String) : super(
        errorCode = errorCode,
        headerMap = mutableMapOf(),
        flowProgress = null,
        uploadId = "",
        objectKey = "",
        bucketName = "",
        fileSize = 0,
        completeTime = 0,
        rapidUpload = -1,
        errorMsg = message
    )

    /**
     * Keeps all of info's fields except the code, which is replaced, and prefixes the old code to
     * the message. For example, code 5 with message "timeout" becomes "[5] timeout".
     */
    constructor(errorCode: Int, info: UploadInfo) : super(
        errorCode = errorCode,
        headerMap = info.headerMap,
        flowProgress = info.flowProgress,
        uploadId = info.uploadId,
        objectKey = info.objectKey,
        bucketName = info.bucketName,
        fileSize = info.fileSize,
        completeTime = info.completeTime,
        rapidUpload = info.rapidUpload,
        errorMsg = "[${info.errorCode}] ${info.errorMsg}"
    )
}
