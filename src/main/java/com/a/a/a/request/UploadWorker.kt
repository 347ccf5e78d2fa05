/*
 * Runs one background thread that takes file upload requests from a blocking queue and passes each
 * to an upload task. A semaphore caps how many requests are in flight: a permit is taken before a
 * request is dequeued and is returned only in finishRequest. finishRequest also drops the request
 * from the active list and calls its completion callback. Before uploading, a request is checked
 * for cancellation, network and an unexpired token, and the server config is fetched when the
 * token is missing or expired.
 */
package com.a.a.a.request

import android.text.TextUtils
import com.cloud.logservice.api.ApiException
import com.cloud.logservice.sdk.config.ApiClientHolder
import com.cloud.logservice.config.ServerConfig
import com.cloud.logservice.config.ServerConfigRepository
import com.cloud.logservice.body.UploadInfo
import com.cloud.sync.sdk.client.FileRequest as UploadRequest
import com.cloud.sync.sdk.client.UploadError
import com.cloud.sync.sdk.client.UploadStatusChecker
import com.cloud.sync.sdk.util.FileUtils
import com.cloud.sync.sdk.util.Logger
import com.cloud.sync.sdk.util.NetworkUtil
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * cancelAll and containsOf read the queue and the active list from whichever thread calls them;
 * the copy-on-write list lets those reads run while the worker adds and removes entries.
 */
internal class UploadWorker(
        private val requestQueue: BlockingQueue<UploadRequest>,
        // 服务端配置仓库
        private val configRepo: ServerConfigRepository,
        maxConcurrent: Int = 1
) : Thread("UploadWorker") {

    companion object {
        private const val TAG = "UploadWorker"
    }

    private val stopped: AtomicBoolean = AtomicBoolean(false)

    // 并发控制：同一时间最多处理 maxConcurrent 个请求
    private val permits = Semaphore(maxConcurrent)

    private val activeRequests: MutableList<UploadRequest> = CopyOnWriteArrayList()

    override fun run() {
        Logger.info(TAG) { "start" }

        // 更新 API
        ApiClientHolder.cloudApi = configRepo.cloudApi

        while (!stopped.get()) {
            try {
                // 等待直到有文件上传请求
                val uploadReq = loadNextRequest()
                if (uploadReq.isCancelled) {
                    failRequest(uploadReq, -116, "User cancel the upload request")
                    continue
                }

                // 检查网络情况
                if (!NetworkUtil.isNetworkConnected()) {
                    failRequest(uploadReq, -103, "Network not connected")
                    continue
                }

                // token 有效则直接上传，否则先更新服务端配置
                val config = configRepo.getCurrentConfig()
                // Uploads directly only when a config exists and its token is present and
                // unexpired; a null config or a null token both go to updateServerConfig.
                if (config?.accessToken?.let {
                            // 检查 token 是否过期
                            !it.isExpired()
                        } == true) {
                    doUpload(uploadReq, config, false)
                } else {
                    updateServerConfig(config, uploadReq, false)
                }
            } catch (e: InterruptedException) {
                // The interrupt is swallowed, so the loop ends only when the stopped flag is true.
                Logger.info(TAG) { "InterruptedException" }
            }
        }
    }

    fun cancelAll() {
        requestQueue.forEach { it.cancel() }
        activeRequests.forEach { it.cancel() }
    }

    fun containsOf(filePath: String): Boolean {
        requestQueue.forEach {
            if (!TextUtils.isEmpty(it.filePath) && it.filePath == filePath) {
                return true
            }
        }
        activeRequests.forEach {
            if (!TextUtils.isEmpty(it.filePath) && it.filePath == filePath) {
                return true
            }
        }
        return false
    }


    /**
     * Blocks first for a permit, then for a queued request. Each request returned here holds one
     * permit, which must go back through finishRequest exactly once or later acquire calls block.
     */
    private fun loadNextRequest(): UploadRequest {
        // 等待并发信号
        permits.acquire()

        // 等待上传请求
        val uploadReq = try {
            requestQueue.take()
        } catch (e: InterruptedException) {
            // no request was taken, so the permit goes back
            permits.release()
            throw e
        }
        activeRequests.add(uploadReq)
        return uploadReq
    }

    private fun finishRequest(uploadReq: UploadRequest, code: Int, msg: String, uploadInfo: UploadInfo) {
        activeRequests.remove(uploadReq)
        permits.release()
        uploadReq.callback?.onComplete(uploadReq, code, msg, uploadInfo)

        Logger.warn(TAG) { "update result=$code, msg=$msg, responseCode=${uploadInfo.errorCode} file=${FileUtils.maskPath(uploadReq.filePath)}" }
    }

    private fun failRequest(uploadReq: UploadRequest, errCode: Int, errMsg: String) {
        val uploadInfo = UploadError(errCode, errMsg)
        // 结果码 2 表示失败
        finishRequest(uploadReq, 2, errMsg, uploadInfo)
    }

    private fun doUpload(uploadReq: UploadRequest, oldConfig: ServerConfig, isRetryToken: Boolean) {
        val file = File(uploadReq.filePath)

        //### 上传文件，回调和检查接口
        val uploadCallback = object : BaseUploadRequest.Callback {
            override fun onComplete(uploadInfo: UploadInfo) {
                // 结果码 1 表示成功
                finishRequest(uploadReq, 1, "", uploadInfo)
            }

            override fun onProgress(progress: Double) {
                uploadReq.progressListener?.onProgress(uploadReq.filePath, progress)
            }

            // Counts 0 through 4 pass the check, so a request gets at most five config refreshes;
            // a sixth token or server-info error, or any other error type, finishes it as failed.
            override fun onError(errorType: BaseUploadRequest.ErrorType, errorInfo: UploadInfo) {
                // 最多重试 5 次
                if (uploadReq.getRetryCount() < 5 && errorType == BaseUploadRequest.ErrorType.TOKEN_EXPIRED) {
                    uploadReq.incrementRetryCount()
                    updateServerConfig(oldConfig, uploadReq, true)
                } else if (uploadReq.getRetryCount() < 5 && errorType == BaseUploadRequest.ErrorType.SERVER_INFO_EXPIRED) {
                    uploadReq.incrementRetryCount()
                    // Passing null makes fetchConfig run without the old server info, unlike the
                    // token case, which keeps oldConfig's serverInfo.
                    updateServerConfig(null, uploadReq, true)
                } else {
                    finishRequest(uploadReq, 2, errorInfo.errorMsg
                            ?: "unknown reason", errorInfo)
                }
            }

        }

        val uploadStatusChecker = object : UploadStatusChecker {
            override fun canContinue(): Boolean {
                if (uploadReq.isCancelled) {
                    return false
                }
                // A cancelled request stops the task; otherwise the request's own checker decides,
                // and without one the upload goes on.
                return uploadReq.statusChecker?.canContinue() ?: true
            }
        }

        //### 开始上传
        val uploadTask = if (file.length() > UploadConfig.instance.chunkSizeIn512KiB * (512 * 1024L)) {
            // Files strictly larger than chunkSizeIn512KiB × 524288 bytes use the resumable task;
            // with a setting of 4 the limit is 2097152 bytes, and a file of exactly that size
            // takes the small-file path.
            ResumeAliFileUploadTask(file, oldConfig, uploadCallback, uploadStatusChecker, isRetryToken)
        } else {
            SmallFileUploadTask(file, oldConfig, uploadCallback, uploadStatusChecker, isRetryToken)
        }
        uploadTask.run()
    }

    /**
     * Also catches anything doUpload throws, turning it into failure code -104; since doUpload's
     * error callback can call back here, refresh and upload alternate until success or the retry
     * limit.
     */
    private fun updateServerConfig(oldConfig: ServerConfig?, uploadReq: UploadRequest, isRetryToken: Boolean) {
        Logger.info(TAG) { "update sever config. old $oldConfig" }
        try {
            // request new token here. should be within the try ... catch block
            doUpload(uploadReq, configRepo.fetchConfig(oldConfig?.serverInfo), isRetryToken)
        } catch (e: ApiException) {
            failRequest(uploadReq, -104, "request server config failed. ${e.errorCode}: ${e.message}")
        } catch (e: Exception) {
            failRequest(uploadReq, -104, "request server config exception: ${e.message}")
        }
    }
}
