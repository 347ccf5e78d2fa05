/*
 * Runs one file upload as a Runnable. run first asks the status checker, then validates the file,
 * then hands off to the subclass's doUpload. Subclasses use the progressListener, pathSource and
 * continueChecker built in init. They report back through onProgress, onComplete and onError,
 * which forward to the Callback. onError replaces any error with a cancel error once the status
 * checker no longer allows uploading.
 */
package com.a.a.a.request

import com.cloud.sync.sdk.client.UploadError
import com.cloud.sync.sdk.client.UploadStatusChecker
import com.cloud.logservice.config.ServerConfig
import com.a.a.a.callback.ContinueChecker
import com.a.a.a.callback.ProgressListener
import com.cloud.logservice.body.UploadInfo
import com.upload.sdk.core.model.source.PathSource
import com.cloud.sync.sdk.util.FileUtils
import com.cloud.sync.sdk.util.Logger
import java.io.File

internal abstract class BaseUploadRequest(
    val file: File,
    protected val serverConfig: ServerConfig,
    protected val isRetryToken: Boolean,
    private val callback: Callback,
    private val checkUploadStatus: UploadStatusChecker
) : Runnable {

    interface Callback {
        fun onProgress(progress: Double)
        fun onComplete(uploadInfo: UploadInfo)
        fun onError(errorType: ErrorType, errorInfo: UploadInfo)
    }

    protected val progressListener: ProgressListener
    protected val pathSource: PathSource
    protected val continueChecker: ContinueChecker

    init {
        this.progressListener = object : ProgressListener {
            override fun onProgress(uploaded: Long, total: Long) {
                // Divides by the file's length rather than total, then caps at 0.99. For example,
                // 1048576 of 1048576 gives 0.99, so this listener never reports 1.0.
                var progress = uploaded.toDouble() / file.length().toDouble()
                if (progress > 0.99) progress = 0.99
                onProgress(progress)
            }
        }
        this.pathSource = PathSource(file.absolutePath)
        this.continueChecker = object : ContinueChecker {
            override fun shouldStop(): Boolean {
                // Returns true when the status check fails, so the body stops writing.
                return !isUploadAllowed()
            }
        }
    }

    /**
     * A getter, so the key is re-read from the current access token on each access.
     */
    protected val aesSecretKey: String
        get() = serverConfig.accessToken.aesSecretKey

    /**
     * Computed in Long because of 512L. A multiplier of 4 gives 2097152.
     */
    val chunkSize: Long
        get() = 512L * 1024 * UploadConfig.instance.chunkSizeIn512KiB

    override fun run() {
        Logger.verbose("BaseUploadRequest") { "upload file start. size=${file.length()} ${FileUtils.maskPath(file.absolutePath)} " }
        // The status is checked before the file is touched, so a stopped upload fails here without
        // validation.
        if (!isUploadAllowed()) {
            onError(ErrorType.CHECK_STATUE_EXCEPTION, UploadError(-228, "Check upload status: false"))
            return
        }
        // Checks run in order: exists, is a regular file, non-zero length. The first failure
        // decides the error.
        val error = validateFile(file)
        if (error != null) {
            onError(ErrorType.FILE_READ_EXCEPTION, error)
        } else {
            doUpload()
        }
    }

    protected abstract fun doUpload()

    protected open fun onComplete(info: UploadInfo) {
        Logger.info("BaseUploadRequest") { "upload complete. filePath=${FileUtils.maskPath(file.absolutePath)}" }
        callback.onComplete(info)
    }

    protected fun onProgress(progress: Double) {
        callback.onProgress(progress)
    }

    protected open fun onError(type: ErrorType, errorInfo: UploadInfo) {
        Logger.warn("BaseUploadRequest") { "upload failed. Exception type=$type, filePath=${FileUtils.maskPath(file.absolutePath)}" }
        // Re-checks the status at error time. If uploading is no longer allowed, the type and
        // error become CHECK_STATUE_EXCEPTION with -116. For example, the -228 error from run
        // normally surfaces as -116 unless the status changes in between.
        if (!isUploadAllowed()) {
            callback.onError(ErrorType.CHECK_STATUE_EXCEPTION, UploadError(-116, "user cancel"))
        } else {
            callback.onError(type, errorInfo)
        }
    }

    private fun isUploadAllowed(): Boolean {
        // The single gate shared by run, continueChecker and onError.
        return checkUploadStatus.canContinue()
    }

    private fun validateFile(file: File): UploadError? {
        if (!file.exists()) return UploadError(-114, "file not exist")
        if (!file.isFile) return UploadError(-113, "not support upload dir")
        // Reached only for an existing regular file, so a zero length here means an empty file.
        if (file.length() <= 0) return UploadError(-115, "file size is zero")
        return null
    }

    /**
     * Plain concatenation with no separator added, so path must supply any slash that baseUrl
     * lacks.
     */
    protected fun resolveUrl(path: String): String {
        return UploadConfig.instance.baseUrl + path
    }

    /**
     * Categories passed to Callback.onError alongside the UploadInfo detail.
     */
    enum class ErrorType {
        CHECK_STATUE_EXCEPTION,
        TOKEN_EXPIRED,
        SERVER_INFO_EXPIRED,
        FILE_READ_EXCEPTION,
        ENCODE_FILE_EXCEPTION,
        BIG_FILE_INIT_EXCEPTION,
        OTHER_EXCEPTION
    }
}
