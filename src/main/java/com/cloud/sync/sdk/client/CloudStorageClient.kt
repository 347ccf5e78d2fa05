package com.cloud.sync.sdk.client

object CloudStorageClient {

    /**
     * initialize: Context, Host
     * secure: use `https` or `http`!
     * region: region mark, default is empty
     */
    fun initialize(options: SdkOptions) {
        // Options are passed to CloudStorageManager unchanged.
        CloudStorageManager.initialize(options)
    }

    /**
     * upload operation.
     */
    fun upload(fileRequest: FileRequest) {
        CloudStorageManager.upload(fileRequest)
    }

    /**
     * It still forwards to CloudStorageManager.cancelAll, so existing callers keep working.
     */
    @Deprecated(
        message = "The function has deprecated!",
        replaceWith = ReplaceWith("OCloudSyncAgent.cancelAllUpload()", "com.cloud.sdk.cloudstorage.common.OCloudSyncAgent")
    )
    fun cancelAllUpload() {
        CloudStorageManager.cancelAll()
    }
}
