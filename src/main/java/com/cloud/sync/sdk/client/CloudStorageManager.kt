package com.cloud.sync.sdk.client

import com.a.a.a.request.UploadWorker
import com.cloud.logservice.api.CloudApiClient
import com.cloud.logservice.config.BreakPointCache
import com.cloud.logservice.config.ServerConfigRepository
import com.cloud.sync.sdk.util.AppInfo
import com.cloud.sync.sdk.util.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

internal object CloudStorageManager {

    lateinit var sdkOptions: SdkOptions
        private set

    /**
     * Unbounded, so put never blocks the caller.
     */
    private val requestQueue: BlockingQueue<FileRequest> = LinkedBlockingQueue()

    /**
     * Made once, on the first initialize or upload.
     */
    private val configRepo by lazy { ServerConfigRepository(CloudApiClient.cloudService) }

    /**
     * One worker serves every upload; it starts with the first initialize.
     */
    private val worker by lazy { UploadWorker(requestQueue, configRepo).apply { start() } }

    /**
     * Each call keeps the new options; the worker and its config repository are made once.
     */
    fun initialize(options: SdkOptions) {
        // Later calls replace the options that UploadConfig.instance and DeviceInfo read.
        sdkOptions = options
        Logger.setEnabled(options.logEnabled)
        Logger.setLogCallback(options.logger)
        AppInfo.loadPackageInfo(options.context)
        // the first call starts the worker
        worker
        // 清理过期的断点记录
        BreakPointCache.deleteExpiredBreakPoints(configRepo.cloudApi)
    }

    /**
     * An invalid request, or one for a file already queued or uploading, fails at once through
     * its callback.
     */
    fun upload(request: FileRequest) {
        // Validity is checked first: an invalid request for a file already uploading still gets
        // -101.
        val error = when {
            !request.isValid() -> UploadError(-101, "invalid upload request")
            worker.containsOf(request.filePath) -> UploadError(-102, "file is already uploading")
            else -> null
        }
        if (error == null) {
            // Returns at once; the worker takes the request in queue order.
            requestQueue.put(request)
        } else {
            Logger.warn("CloudStorageManager") { "upload refused: ${error.errorMsg}" }
            // Result 2 marks failure; the callback runs on the caller's thread before upload
            // returns.
            request.callback?.onComplete(request, 2, error.errorMsg, error)
        }
    }

    fun cancelAll() {
        // Reading worker starts it if initialize has not run yet.
        worker.cancelAll()
    }
}
